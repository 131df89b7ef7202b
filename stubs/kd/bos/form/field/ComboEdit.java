// Stand-in for the host platform's ComboEdit: a drop-down; records its items and the selected item.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private ComboItem selected;

    public ComboEdit() {
    }

    public ComboEdit(String key) { super(key); }

    public void setComboItems(List<ComboItem> items) { comboItems = items == null ? new ArrayList<>() : items; }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void selectedStore(ComboItem item) { selected = item; }
    public ComboItem getSelectedStore() { return selected; }
}
