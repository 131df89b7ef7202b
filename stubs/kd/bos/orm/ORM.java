// Stand-in for the host platform's ORM: entity queries and saves on the one in-memory store (see EntityStore).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    private String lang() {
        return hint.getLang() == null ? null : hint.getLang().name();
    }

    private final java.util.Map<String, DynamicObjectType> types = new java.util.HashMap<>();

    /** Makes a type (e.g. a query entity) known under a name for this ORM's later queries. */
    public void setDataEntityType(String name, DynamicObjectType type) {
        types.put(name.toLowerCase(), type);
    }

    /** The type set on this ORM for the name; a query entity without a table of its own reads the stored entity's rows. */
    private DynamicObjectType type(String entity) {
        DynamicObjectType t = types.get(entity.toLowerCase());
        return t == null || t.getAlias() == null ? EntityStore.type(entity) : t;
    }

    /**
     * Full objects of the entity (entries and references loaded). A filter on an entry's fields selects
     * entry rows, as a flat query does: each object keeps the rows the filters accept, and objects with
     * no such row are left out.
     */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType t = type(entity);
        String entry = filteredEntry(t, filters);
        if (entry == null) {
            return new DynamicObjectCollection(t, null, EntityStore.load(t, filters, orderBy, 0));
        }
        List<DynamicObject> r = new ArrayList<>();
        for (DynamicObject o : EntityStore.load(t, null, orderBy, 0)) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
            List<DynamicObject> kept = new ArrayList<>();
            for (DynamicObject c : rows) {
                if (QFilter.testAll(filters, path -> EntityStore.read(o, path, c))) kept.add(c);
            }
            rows.clear();
            rows.addAll(kept);
            if (!kept.isEmpty()) r.add(o);
        }
        return new DynamicObjectCollection(t, null, r);
    }

    /** The entry of the entity whose fields a filter names, or null. */
    private static String filteredEntry(DynamicObjectType t, QFilter[] filters) {
        if (filters == null) return null;
        for (QFilter f : filters) {
            for (String prop : f == null ? new ArrayList<String>() : f.getProperties()) {
                IDataEntityProperty p = t.getProperty(EntityStore.resolve(t, prop).split("\\.")[0]);
                if (p instanceof DynamicCollectionProperty) return p.getName();
            }
        }
        return null;
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return query(entity, null, filters, null);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectType t = type(entity);
        List<DynamicObject> r = EntityStore.load(t, filters, null, 1);
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * algoKey is ignored in this stub; the rows come from the in-memory store whatever key is
     * passed.
     */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryDataSet(type(entity), fields, filters, orderBy, top, lang());
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null, -1);
    }

    public DynamicObject newDynamicObject(String entity) {
        return EntityStore.newObject(type(entity));
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }

    public Object[] save(DynamicObject[] objs) {
        return EntityStore.save(objs);
    }

    public Object save(DynamicObject obj) {
        return EntityStore.save(new DynamicObject[]{obj})[0];
    }

    public int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(type(entity), filters);
    }

    /** Query hints; only the language of multilingual texts is used. */
    public static class ORMHint {
        private Lang lang;

        public Lang getLang() {
            return lang;
        }

        public void setLang(Lang lang) {
            this.lang = lang;
        }
    }
}
