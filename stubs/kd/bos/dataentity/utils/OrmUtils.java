// Stand-in for the host platform's ORM helpers: copies of data objects, types of classes.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    private static final Map<Class<?>, DynamicObjectType> CLASS_TYPES = new ConcurrentHashMap<>();

    /** Copy of a DynamicObject: entries copied row by row, references shared. */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject c = ((DynamicObject) dataEntity).copy(false);
        if (clearPrimaryKeyValue) {
            c.setPkValue(null);
        }
        return c;
    }

    /** A type named after the class (the stand-in keeps no metadata of plain classes). */
    public static DynamicObjectType getDataEntityType(Class<?> cls) {
        return CLASS_TYPES.computeIfAbsent(cls, k -> new DynamicObjectType(k.getSimpleName()));
    }
}
