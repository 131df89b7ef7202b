// Stand-in for the host platform's entity metadata helper: builds EntityMetadata from item maps (first map = head
// entity; keys Id, Key, Name, ParentId, _Type_) and field trees from EntityMetadata.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class EntityMetadataUtil {

    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        String headId = null;
        for (Map<String, Object> m : items) {
            String type = String.valueOf(m.get("_Type_"));
            EntityItem<?> item = headId == null ? new MainEntity()
                    : type.endsWith("Entity") ? new EntryEntity() : new Field<Object>();
            item.setId(str(m.get("Id")));
            item.setKey(str(m.get("Key")));
            item.setName(localeName(m.get("Name")));
            String parentId = str(m.get("ParentId"));
            item.setParentId(headId != null && parentId == null ? headId : parentId);
            if (headId == null) {
                headId = item.getId() == null ? item.getKey() : item.getId();
                item.setId(headId);
                meta.setId(headId);
                meta.setKey(item.getKey());
                meta.setName(item.getName());
            }
            meta.addItem(item);
        }
        return meta;
    }

    public TreeNode getFieldList(EntityMetadata meta, String name) {
        return tree(meta, name, false);
    }

    public TreeNode getHeadTreeNode(EntityMetadata meta, String name) {
        return tree(meta, name, true);
    }

    private static TreeNode tree(EntityMetadata meta, String name, boolean headOnly) {
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setOnlyBillHead(headOnly);
        TreeNode root = FormTreeBuilder.buildPrintEntityFieldsTree(meta, option);
        root.setText(name);
        return root;
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /** A name given as text or as a map of language to text (first value). */
    static LocaleString localeName(Object name) {
        if (name instanceof LocaleString) {
            return (LocaleString) name;
        }
        if (name instanceof Map) {
            Object first = ((Map<?, ?>) name).values().stream().filter(v -> v != null).findFirst().orElse(null);
            return new LocaleString(str(first));
        }
        return name == null ? null : new LocaleString(name.toString());
    }
}
