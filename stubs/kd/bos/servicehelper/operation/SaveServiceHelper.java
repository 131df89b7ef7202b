// Stand-in for the host platform's save helper: writes the objects to the store through ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return ORM.create().save(objs);
    }

    public static void update(DynamicObject obj) {
        ORM.create().save(obj);
    }

    public static void update(DynamicObject[] objs) {
        ORM.create().save(objs);
    }
}
