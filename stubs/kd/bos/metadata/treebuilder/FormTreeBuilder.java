// Stand-in for the host platform's field tree builder: a TreeNode per entity with its fields as children
// (node id = field key, entry fields "entry.field"), limited by the build option.
package kd.bos.metadata.treebuilder;

import java.util.Objects;

import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;

public class FormTreeBuilder {

    public static TreeNode buildPrintEntityFieldsTree(EntityMetadata meta, EntityFieldTreeBuildOption option) {
        Entity<?, ?> start = meta.getRootEntity();
        if (option.getCurrentEntity() != null) {
            EntityItem<?> cur = meta.getItemById(option.getCurrentEntity());
            if (cur instanceof Entity) {
                start = (Entity<?, ?>) cur;
            }
        }
        if (start == null) {
            return new TreeNode();
        }
        boolean children = !option.isOnlyBillHead() && option.isIncludeChildEntity();
        TreeNode root = entityNode(start, null, null, children);
        if (!(start instanceof MainEntity) && option.isIncludeParentEntity() && meta.getRootEntity() != null) {
            TreeNode head = entityNode(meta.getRootEntity(), null, null, false);
            head.addChild(root);
            root.setParentid(head.getId());
            return head;
        }
        return root;
    }

    private static TreeNode entityNode(Entity<?, ?> entity, String parentId, String prefix, boolean children) {
        TreeNode node = new TreeNode(parentId, entity.getKey(), text(entity), entity.getKey());
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Entity) {
                if (children) {
                    node.addChild(entityNode((Entity<?, ?>) item, node.getId(), item.getKey(), true));
                }
            } else {
                String id = prefix == null ? item.getKey() : prefix + "." + item.getKey();
                node.addChild(new TreeNode(node.getId(), id, text(item), id));
            }
        }
        return node;
    }

    private static String text(EntityItem<?> item) {
        return item.getName() == null ? item.getKey() : Objects.toString(item.getName().getLocaleValue());
    }
}
