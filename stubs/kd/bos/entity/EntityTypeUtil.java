// Stand-in for the host platform's entity type helper: the filterable columns of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;

public class EntityTypeUtil {
    /** One map per field: fieldName, caption, type (text/number/time/boolean/basedata), entityId. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyHead) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (EntityType et : type.getAllEntities().values()) {
            if (onlyHead && et != type) {
                continue;
            }
            String prefix = et == type ? "" : et.getName() + ".";
            for (IDataEntityProperty p : et.getProperties()) {
                if (!(p instanceof DynamicProperty) || p.getPropertyType() == null) {
                    continue;
                }
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("fieldName", prefix + p.getName());
                c.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
                c.put("entityId", p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : et.getName());
                c.put("type", typeOf(p));
                if (!(p instanceof DynamicComplexProperty) || p instanceof BasedataProp) {
                    cols.add(c);
                }
            }
        }
        return cols;
    }

    private static String typeOf(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return "basedata";
        }
        if (p instanceof BooleanProp) {
            return "boolean";
        }
        if (p instanceof DecimalProp || Number.class.isAssignableFrom(p.getPropertyType())) {
            return "number";
        }
        return Date.class.isAssignableFrom(p.getPropertyType()) ? "time" : "text";
    }
}
