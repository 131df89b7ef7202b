// Stand-in for the host platform's query service: flat rows keyed by the selected fields, read from the one store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static String lang() {
        Lang l = Lang.get();
        return l == null ? null : l.name();
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(EntityStore.type(entity), fields, filters, orderBy, top, lang());
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection r = query(entity, fields, filters, null, 1);
        return r.isEmpty() ? null : r.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryDataSet(EntityStore.type(entity), fields, filters, orderBy, top, lang());
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(EntityStore.type(entity), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        DynamicObjectType t = EntityStore.type(entity);
        return !EntityStore.loadByIds(t, new Object[]{pk}).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> r = new ArrayList<>();
        for (DynamicObject o : EntityStore.load(EntityStore.type(entity), filters, orderBy, top)) r.add(o.getPkValue());
        return r;
    }
}
