// Stand-in for the host platform's data entity base: primary key and type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
