// Stand-in for the host platform's entity type (head or entry): a DynamicObjectType with a table alias.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String localeTable;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Table holding the multilingual (mltext) values per language, or null (schema key "localeTable"). */
    public String getLocaleTable() {
        return localeTable;
    }

    public void setLocaleTable(String localeTable) {
        this.localeTable = localeTable;
    }
}
