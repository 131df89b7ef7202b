// Stand-in for the host platform's TreeEntryGrid: an entry grid shown as a tree; records collapse state.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid() {
    }

    public TreeEntryGrid(String key) { super(key); }

    public void setCollapse(boolean collapse) { properties.put("collapse", collapse); }
    public void collapse(int[] rows) { properties.put("collapsedRows", rows); }
}
