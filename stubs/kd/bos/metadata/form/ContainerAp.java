// Stand-in for the host platform's container control metadata: holds its child controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() { return items; }

    public void addItem(ControlAp<?> item) { items.add(item); }
}
