// Stand-in for the host platform's metadata store: an in-memory registry of metadata by category and id.
// The host (a test or example) registers forms, print templates (PrintMetadata) and entities with register();
// reads hand back copies, so a caller that changes what it read does not change the registry.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private static final Map<MetaCategory, Map<String, AbstractMetadata>> STORE = new ConcurrentHashMap<>();

    static {
        for (MetaCategory c : MetaCategory.values()) {
            STORE.put(c, new ConcurrentHashMap<>());
        }
    }

    /** Registers (or replaces) metadata by its id; EntityMetadata goes to Entity, all else to Form. */
    public static void register(AbstractMetadata meta) {
        register(meta, meta instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form);
    }

    public static void register(AbstractMetadata meta, MetaCategory category) {
        if (meta.getId() == null) {
            throw new IllegalArgumentException("metadata without id: " + meta.getKey());
        }
        STORE.get(category).put(meta.getId(), meta.copy());
    }

    public static void remove(String id) {
        STORE.values().forEach(m -> m.remove(id));
    }

    public static void clear() {
        STORE.values().forEach(Map::clear);
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        AbstractMetadata m = id == null ? null : STORE.get(category).get(id);
        return m == null ? null : m.copy();
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        for (AbstractMetadata m : STORE.get(category).values()) {
            if (number.equals(m.getKey())) {
                return m.getId();
            }
        }
        return null;
    }

    /** The number (key) of the metadata with that id, entity first. */
    public static String getNumberById(String id) {
        for (MetaCategory c : new MetaCategory[] {MetaCategory.Entity, MetaCategory.Form}) {
            AbstractMetadata m = id == null ? null : STORE.get(c).get(id);
            if (m != null) {
                return m.getKey();
            }
        }
        return null;
    }

    public static String getEntityNumberById(String id) {
        return getNumberById(id);
    }

    /** True if any metadata has that number, or (name != null) that name. */
    public static boolean exists(String number, String name) {
        for (Map<String, AbstractMetadata> m : STORE.values()) {
            for (AbstractMetadata meta : m.values()) {
                if (number != null && number.equals(meta.getKey())
                        || name != null && meta.getName() != null && name.equals(meta.getName().getLocaleValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The designer's view of a form metadata: id, key, name, modelType; null when it is absent. */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        AbstractMetadata m = readMeta(id, MetaCategory.Form);
        if (m == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", m.getId());
        map.put("key", m.getKey());
        map.put("name", m.getName() == null ? null : m.getName().getLocaleValue());
        map.put("modelType", m.getModelType());
        map.put("bizappId", m.getBizappId());
        return map;
    }

}
