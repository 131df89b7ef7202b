// Stand-in for the host platform's bill type query: the bos_billtype rows of a form, from the one store.
package kd.bos.basedata.query;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BillTypeQueryHelper {
    public static DynamicObjectCollection queryAllBillType(String formId, String fields) {
        DynamicObjectType t = EntityStore.type("bos_billtype");
        return new DynamicObjectCollection(t, null, EntityStore.load(t, new QFilter("billformid", "=", formId).toArray(), null, -1));
    }
}
