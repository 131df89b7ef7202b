// Stand-in for the host platform's ORM: entity queries and saves on the one in-memory store (see EntityStore).
package kd.bos.orm;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** Makes a type (e.g. a query entity) known under a name for later queries. */
    public void setDataEntityType(String name, DynamicObjectType type) {
        EntityStore.registerType(name, type);
    }

    /** Full objects of the entity (entries and references loaded). */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType t = EntityStore.type(entity);
        return new DynamicObjectCollection(t, null, EntityStore.load(t, filters, orderBy, 0));
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return query(entity, null, filters, null);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectType t = EntityStore.type(entity);
        List<DynamicObject> r = EntityStore.load(t, filters, null, 1);
        return r.isEmpty() ? null : r.get(0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryDataSet(EntityStore.type(entity), fields, filters, orderBy, top, lang());
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null, -1);
    }

    public DynamicObject newDynamicObject(String entity) {
        return EntityStore.newObject(EntityStore.type(entity));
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
        return EntityStore.delete(EntityStore.type(entity), filters);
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
