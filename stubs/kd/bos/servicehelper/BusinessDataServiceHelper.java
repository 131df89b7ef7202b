// Stand-in for the host platform's business data service: full entity objects (entries, references) from the one store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Every variant ignores its fields argument and returns complete objects, and the FromCache
 * variants read the store afresh on each call with no cache; the host loads only the selected
 * properties and serves the FromCache variants from its cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return EntityStore.newObject(EntityStore.type(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.load(EntityStore.type(entity), filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, -1);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.loadByIds(type, pks).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityStore.type(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    /** Like the host: a missing object is an error. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> r = EntityStore.loadByIds(type, new Object[]{pk});
        if (r.isEmpty()) throw new IllegalStateException("data not found: " + type.getName() + " " + pk);
        return r.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> r = EntityStore.load(EntityStore.type(entity), filters, null, 1);
        return r.isEmpty() ? null : r.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        List<DynamicObject> r = EntityStore.loadByIds(EntityStore.type(entity), new Object[]{pk});
        return r.isEmpty() ? null : r.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, EntityStore.type(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(EntityStore.loadByIds(type, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(EntityStore.load(EntityStore.type(entity), filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(EntityStore.load(EntityStore.type(entity), filters, orderBy, -1));
    }

    static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> r = new PkMap();
        for (DynamicObject o : objs) r.put(o.getPkValue(), o);
        return r;
    }

    /** Keyed by primary key; a key given as text or number finds the same object. */
    static class PkMap extends LinkedHashMap<Object, DynamicObject> {
        @Override
        public DynamicObject get(Object key) {
            DynamicObject v = super.get(key);
            if (v == null && key != null) {
                for (Map.Entry<Object, DynamicObject> e : entrySet()) {
                    if (QFilter.eq(e.getKey(), key)) return e.getValue();
                }
            }
            return v;
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null || super.containsKey(key);
        }
    }
}
