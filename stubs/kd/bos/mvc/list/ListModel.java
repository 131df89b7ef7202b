// Stand-in for the host platform's list model: the list's entity type.
package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ListModel {
    private String entityId;
    private MainEntityType dataEntityType;

    public ListModel() {
    }

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setDataEntityType(MainEntityType dataEntityType) { this.dataEntityType = dataEntityType; }

    public MainEntityType getDataEntityType() {
        if (dataEntityType == null && entityId != null) {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        }
        return dataEntityType;
    }
}
