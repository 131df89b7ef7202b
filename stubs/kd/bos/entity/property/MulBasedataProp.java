// Stand-in for the host platform's multi-select reference property: rows each holding a reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.find(baseEntityId);
    }
}
