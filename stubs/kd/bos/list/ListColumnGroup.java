// Stand-in for the host platform's list column group: a header over several list columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListColumnGroup extends Control {
    private List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }

    public void addItem(Control item) {
        items.add(item);
        if (item instanceof ListColumn) {
            ((ListColumn) item).setParent(this);
        }
    }
}
