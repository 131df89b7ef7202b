// Stand-in for the host platform's Container: a panel; records controls deleted from it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<String> deleted = new ArrayList<>();
    private final List<Control> added = new ArrayList<>();

    public Container() {
    }

    public Container(String key) { super(key); }

    public void deleteControls(String... keys) { deleted.addAll(Arrays.asList(keys)); }
    public void addControls(List<? extends Control> list) { for (Control c : list) { added.add(c); if (view instanceof kd.bos.form.AbstractFormView) ((kd.bos.form.AbstractFormView) view).addControl(c); } }
    public List<Control> getAddedControls() { return added; }
    public List<String> getDeletedControls() { return deleted; }
}
