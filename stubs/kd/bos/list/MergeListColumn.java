// Stand-in for the host platform's merged list column: one cell made of several list columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class MergeListColumn extends ListColumn {
    private List<Control> items = new ArrayList<>();

    public List<Control> getItems() { return items; }
    public void setItems(List<Control> items) { this.items = items; }
}
