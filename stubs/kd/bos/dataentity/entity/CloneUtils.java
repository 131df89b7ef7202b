// Stand-in for the host platform's data object copier.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored here; the platform's copier then copies only stored
        // properties.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return clone(null, dataEntity);
    }

    /** Copy of a DynamicObject; entries are copied row by row, references stay shared. */
    public Object clone(IDataEntityType type, Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject c = src.copy(false, type instanceof DynamicObjectType ? (DynamicObjectType) type : src.getDynamicObjectType());
        if (clearPrimaryKeyValue) {
            c.setPkValue(null);
        }
        return c;
    }
}
