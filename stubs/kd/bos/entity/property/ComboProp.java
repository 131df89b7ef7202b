// Stand-in for the host platform's combo field property: value -> item caption.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class ComboProp extends FieldProp {
    private final Map<String, LocaleString> comboItems = new LinkedHashMap<>();

    public ComboProp() {
        propertyType = String.class;
    }

    public Map<String, LocaleString> getComboItems() {
        return comboItems;
    }

    public void addItem(String value, LocaleString caption) {
        comboItems.put(value, caption);
    }

    /** Caption of the item holding value; the value itself when no item holds it. */
    public String getItemByName(String value) {
        LocaleString caption = comboItems.get(value);
        return caption == null ? value : caption.getLocaleValue();
    }
}
