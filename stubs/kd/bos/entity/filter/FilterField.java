// Stand-in for the host platform's filter field: a field name resolved against an entity type.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    /** The field's property, or null when the entity has no such field ("a.b" resolves to "a"). */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        IDataEntityProperty prop = entityType.getProperty(fieldName);
        if (prop == null && fieldName.contains(".")) {
            prop = entityType.getProperty(fieldName.substring(0, fieldName.indexOf('.')));
        }
        return prop == null ? null : new FilterField(fieldName, prop);
    }

    public String getFieldName() { return fieldName; }
    public IDataEntityProperty getFieldProp() { return fieldProp; }
}
