// Stand-in for the host platform's print data source reader: builds a bill's field tree from the registered
// EntityMetadata as nested maps {Id, Name, Type, Items}. Leaves (fields) have no Items; a basedata field whose
// entity is registered gets that entity's head fields as Items ("field.sub").
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class PrintDataSourceReader {

    public Map<String, Object> buildDataSourceTree(String entityId) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        Map<String, Object> tree = new HashMap<>();
        if (meta == null || meta.getRootEntity() == null) {
            return tree;
        }
        return entityNode(meta.getRootEntity(), "MainEntity", true);
    }

    /** The whole tree of the entity; callers pick the data source's node by its key. */
    public Map<String, Object> buildDataSourceTree(String entityId, String dsKey, Object option) {
        return buildDataSourceTree(entityId);
    }

    public Map<String, Object> buildQueryEntityDataSourceTree(EntityMetadata meta) {
        Map<String, Object> tree = new HashMap<>();
        MainEntity root = meta == null ? null : meta.getRootEntity();
        if (root == null) {
            return tree;
        }
        tree = node(root.getKey(), root, "QueryEntity");
        List<Map<String, Object>> items = new ArrayList<>();
        if (root instanceof QueryEntity) {
            for (QuerySelectField f : ((QueryEntity) root).getSelectFields()) {
                Map<String, Object> n = new HashMap<>();
                n.put("Id", f.getAlias());
                n.put("Name", f.getDisplayName());
                n.put("Type", "QuerySelectField");
                items.add(n);
            }
        } else {
            return entityNode(root, "MainEntity", false);
        }
        tree.put("Items", items);
        return tree;
    }

    private Map<String, Object> entityNode(Entity<?, ?> entity, String type, boolean expandRefs) {
        Map<String, Object> n = node(entity.getKey(), entity, type);
        List<Map<String, Object>> items = new ArrayList<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof EntryEntity) {
                String t = entity instanceof EntryEntity ? "SubEntryEntity" : "EntryEntity";
                items.add(entityNode((Entity<?, ?>) item, t, expandRefs));
            } else if (!(item instanceof Entity)) {
                Map<String, Object> f = node(item.getKey(), item, item.getClass().getSimpleName());
                if (expandRefs && item instanceof BasedataField) {
                    addRefItems(f, item.getKey(), ((BasedataField) item).getBaseEntityId());
                }
                items.add(f);
            }
        }
        n.put("Items", items);
        return n;
    }

    private void addRefItems(Map<String, Object> node, String prefix, String refEntityId) {
        EntityMetadata ref = (EntityMetadata) MetadataDao.readMeta(refEntityId, MetaCategory.Entity);
        if (ref == null || ref.getRootEntity() == null) {
            return;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (EntityItem<?> item : ref.getRootEntity().getItems()) {
            if (!(item instanceof Entity)) {
                items.add(node(prefix + "." + item.getKey(), item, item.getClass().getSimpleName()));
            }
        }
        node.put("Items", items);
    }

    private static Map<String, Object> node(String id, EntityItem<?> item, String type) {
        Map<String, Object> n = new HashMap<>();
        n.put("Id", id);
        n.put("Name", item.getName() == null ? id : item.getName().getLocaleValue());
        n.put("Type", type);
        return n;
    }
}
