// Stand-in for the host platform's list grid: holds the list's columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    private List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }
    public void setItems(List<Control> items) { this.items = items; }
}
