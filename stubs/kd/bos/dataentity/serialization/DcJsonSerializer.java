// Stand-in for the host platform's data-object JSON serializer: values by property name, entries as arrays, references as objects.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public String serializeToString(Object obj, Object option) {
        return JSON.toJSONString(toMap((DynamicObject) obj));
    }

    private Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            String name = p == null ? e.getKey() : p.getName();
            if (binder.isOnlyDbProperty() && p != null && p.isDbIgnore()) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v);
            } else if (v instanceof ILocaleString && !localeValueFull) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            m.put(name, v);
        }
        return m;
    }

    public Object deserializeFromString(String json, Object option) {
        return json == null ? null : fromMap(JSON.parseObject(json), binder.getType());
    }

    private static DynamicObject fromMap(JSONObject m, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            DynamicProperty p = type == null ? null : type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty && v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (List<?>) v) {
                    rows.add(fromMap((JSONObject) row, ((DynamicCollectionProperty) p).getItemType()));
                }
                continue;
            }
            if (p instanceof DynamicComplexProperty && v instanceof JSONObject) {
                v = fromMap((JSONObject) v, ((DynamicComplexProperty) p).getComplexType());
            } else if (v instanceof JSONObject && (p == null || ILocaleString.class.isAssignableFrom(p.getPropertyType())
                    || p.getPropertyType() == String.class)) {
                LocaleString ls = new LocaleString();
                ((JSONObject) v).forEach((k, x) -> ls.put(k, x == null ? null : x.toString()));
                v = ls;
            } else if (p != null && v != null && p.getPropertyType() != null && p.getPropertyType() != Object.class) {
                v = TypeUtils.castToJavaBean(v, p.getPropertyType());
            }
            obj.set(p == null ? e.getKey() : p.getName(), v);
        }
        return obj;
    }
}
