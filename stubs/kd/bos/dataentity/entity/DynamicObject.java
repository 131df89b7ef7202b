// Stand-in for the host platform's data object: values by property name (case-insensitive), dotted paths, entries.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements JSONAware {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("PlainObject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("PlainObject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Names of the values held (lower case). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return name != null && (values.containsKey(key(name)) || type.getProperty(name) != null);
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty pk0 = type.getPrimaryKey();
        set(pk0 == null ? "id" : pk0.getName(), pk);
    }

    /** Value by name; "a.b" reads through reference a, "a_id" gives a's id. */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(k, c);
            return c;
        }
        if (p != null) {
            return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return head != null && "id".equalsIgnoreCase(name.substring(dot + 1)) ? head : null;
        }
        if (k.endsWith("_id") && k.length() > 3) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // A name that is neither held nor declared, and is not a dotted path or an "_id" form,
        // gives null in this stub, whereas the platform's DynamicObject throws when asked for a
        // property its type does not declare.
        return null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (!values.containsKey(k) && type.getProperty(name) == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(k, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty prop) {
        return getString(prop.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty prop) {
        return getLong(prop.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty prop) {
        return getInt(prop.getName());
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty prop) {
        return getBigDecimal(prop.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public boolean getBoolean(IDataEntityProperty prop) {
        return getBoolean(prop.getName());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public Date getDate(IDataEntityProperty prop) {
        return getDate(prop.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return getDynamicObject(prop.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(null, this);
        if (v == null) {
            values.put(key(name), c);
        }
        return c;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return getDynamicObjectCollection(prop.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            LocaleString ls = new LocaleString();
            ((Map<?, ?>) v).forEach((a, b) -> ls.put(String.valueOf(a), b == null ? null : b.toString()));
            return ls;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    public LocaleString getLocaleString(IDataEntityProperty prop) {
        return getLocaleString(prop.getName());
    }

    /** JSON of the values held (entries as arrays, references as objects). */
    @Override
    public String toJSONString() {
        return JSON.toJSONString(values);
    }

    public DynamicObject copy(boolean deepRefs) {
        return copy(deepRefs, type);
    }

    /** Copy as an object of the given type; deep copies entries and, when asked, referenced objects. */
    public DynamicObject copy(boolean deepRefs, DynamicObjectType asType) {
        DynamicObject c = new DynamicObject(asType);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    dst.add(row.copy(deepRefs));
                }
                v = dst;
            } else if (deepRefs && v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy(true);
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "DynamicObject" : type.getName()) + values;
    }
}
