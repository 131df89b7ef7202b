// Stand-in for the host platform's base data service: the filter that limits base data to what an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Rows whose use org, else create org, is the given org; no org field: every row ("1 = 1"). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        DynamicObjectType t = EntityStore.type(entity);
        for (String p : new String[]{"useorg", "createorg", "org"}) {
            if (t.getProperty(p) != null) return new QFilter(p + ".id", "=", orgId);
        }
        return new QFilter("1", "=", 1);
    }
}
