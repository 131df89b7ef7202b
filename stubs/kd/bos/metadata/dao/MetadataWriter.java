// Stand-in for the host platform's metadata writer: saves metadata into the MetadataDao registry and, for a form,
// its form-metadata row (bos_formmeta) that lists, lookups and pickers read.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetadataWriter {
    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    /** Registers each metadata and writes a form's row; answers {success: true} or {success: false, message}. */
    public Map<String, Object> save(boolean publish, AbstractMetadata[] metas) {
        Map<String, Object> result = new HashMap<>();
        for (AbstractMetadata m : metas) {
            if (m.getId() == null || m.getKey() == null) {
                result.put("success", false);
                result.put("message", "metadata needs an id and a number");
                return result;
            }
        }
        for (AbstractMetadata m : metas) {
            if (m.getModelType() == null) {
                m.setModelType(modelType);
            }
            MetadataDao.register(m);
            if (m instanceof FormMetadata) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
                row.set("id", m.getId());
                row.set("number", m.getKey());
                row.set("name", m.getName());
                row.set("modeltype", m.getModelType());
                row.set("bizappid", m.getBizappId());
                row.set("basedatafield", ((FormMetadata) m).getEntityId());
                row.set("isv", m.getIsv());
                row.set("modifierid", RequestContext.get().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[] {row});
            }
        }
        result.put("success", true);
        return result;
    }
}
