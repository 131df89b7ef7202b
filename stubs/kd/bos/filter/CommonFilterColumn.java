// Stand-in for the host platform's common filter column: a filter-container column with type, combo items, must-input.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private String type;
    private boolean mustInput;
    private boolean entityField = true;
    private String defaultValue;
    private List<ComboItem> comboItems = new ArrayList<>();

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public boolean isEntityField() { return entityField; }
    public void setEntityField(boolean entityField) { this.entityField = entityField; }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
    public String getDefaultValue() { return defaultValue; }

    /** Sets the single default value; it is also the column's default value list. */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        List<Object> values = new ArrayList<>();
        if (defaultValue != null) {
            values.add(defaultValue);
        }
        setDefaultValues(values);
    }
}
