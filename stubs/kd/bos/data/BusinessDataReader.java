// Stand-in for the host platform's business data reader: full objects of a given type from the one store.
package kd.bos.data;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> r = EntityStore.loadByIds(type, new Object[]{pk});
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * loadRefs is ignored in this stub; the platform's reader uses it to decide whether referenced
     * data is loaded.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadRefs) {
        return EntityStore.loadByIds(type, pks).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }
}
