// Stand-in for the host platform's metadata writer: saves metadata into the MetadataDao registry.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class MetadataWriter {
    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    /** Registers each metadata; answers {success: true} or {success: false, message}. */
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
        }
        result.put("success", true);
        return result;
    }
}
