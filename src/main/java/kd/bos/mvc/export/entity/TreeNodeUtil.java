/*
 * Turns report column definitions into a TreeNode tree and computes the layout of a multi-row
 * grouped table header. The public buildTree variants create an artificial root and fill it
 * through a private recursive overload that mirrors column groups as subtrees. breadthFirst then
 * walks the tree level by level, giving each non-root node a rowspan, a colspan (its leaf count)
 * and a level. getNodeLevel follows parent links to find the level, so parents must be set;
 * setChildrenParent can re-link them.
 */
package kd.bos.mvc.export.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

import org.apache.commons.collections4.CollectionUtils;

public class TreeNodeUtil {

    /**
     * The group itself becomes the root's only child, with its columns beneath it. When
     * isOnlyVisible is set, hidden ReportColumns are skipped. Groups are always kept, even if
     * empty or fully hidden, and entries of any other subtype are dropped.
     */
    public static TreeNode buildTree(ReportColumnGroup columnGroup, boolean isOnlyVisible) {
        if (columnGroup == null) {
            return null;
        }
        TreeNode<AbstractReportColumn> rootNode = new TreeNode<>();
        rootNode.setRoot(true);
        TreeNode<AbstractReportColumn> firstLeaf = (TreeNode<AbstractReportColumn>)new TreeNode();
        firstLeaf.setValue(columnGroup);
        firstLeaf.setParent(rootNode);
        rootNode.getChildren().add(firstLeaf);
        for (AbstractReportColumn abstractReportColumn : columnGroup.getChildren()) {
            if (abstractReportColumn instanceof ReportColumn
                    && (!isOnlyVisible || !((ReportColumn)abstractReportColumn).isHide())) {
                TreeNode<AbstractReportColumn> leaf = (TreeNode<AbstractReportColumn>)new TreeNode();
                leaf.setValue(abstractReportColumn);
                leaf.setParent(firstLeaf);
                firstLeaf.getChildren().add(leaf);
                continue;
            }
            if (abstractReportColumn instanceof ReportColumnGroup) {
                TreeNode<AbstractReportColumn> leaf = (TreeNode<AbstractReportColumn>)new TreeNode();
                leaf.setValue(abstractReportColumn);
                leaf.setParent(firstLeaf);
                firstLeaf.getChildren().add(leaf);
                if (CollectionUtils.isNotEmpty(((ReportColumnGroup)abstractReportColumn).getChildren()))
                    buildTree(leaf, ((ReportColumnGroup)abstractReportColumn).getChildren(), isOnlyVisible);
            }
        }
        return (TreeNode)rootNode;
    }

    /**
     * Returns null for a null or empty list. Unlike the group variant, each list entry hangs
     * directly under the root.
     */
    public static TreeNode buildTree(List<AbstractReportColumn> data, boolean isOnlyVisible) {
        if (data == null || data.size() <= 0) {
            return null;
        }
        TreeNode<AbstractReportColumn> rootNode = new TreeNode<>();
        rootNode.setRoot(true);
        for (AbstractReportColumn abstractReportColumn : data) {
            if (abstractReportColumn instanceof ReportColumn
                    && (!isOnlyVisible || !((ReportColumn)abstractReportColumn).isHide())) {
                TreeNode<AbstractReportColumn> leaf = (TreeNode<AbstractReportColumn>)new TreeNode();
                leaf.setValue(abstractReportColumn);
                leaf.setParent(rootNode);
                rootNode.getChildren().add(leaf);
                continue;
            }
            if (abstractReportColumn instanceof ReportColumnGroup) {
                TreeNode<AbstractReportColumn> leaf = (TreeNode<AbstractReportColumn>)new TreeNode();
                leaf.setValue(abstractReportColumn);
                leaf.setParent(rootNode);
                rootNode.getChildren().add(leaf);
                if (CollectionUtils.isNotEmpty(((ReportColumnGroup)abstractReportColumn).getChildren()))
                    buildTree(leaf, ((ReportColumnGroup)abstractReportColumn).getChildren(), isOnlyVisible);
            }
        }
        return (TreeNode)rootNode;
    }

    /**
     * Recursive step used by both public builders, applying the same visibility filter at every
     * depth.
     */
    private static void buildTree(TreeNode rootNode, List<AbstractReportColumn> data, boolean isOnlyVisible) {
        for (AbstractReportColumn abstractReportColumn : data) {
            if (abstractReportColumn instanceof ReportColumn
                    && (!isOnlyVisible || !((ReportColumn)abstractReportColumn).isHide())) {
                TreeNode<AbstractReportColumn> leaf = new TreeNode();
                leaf.setValue(abstractReportColumn);
                leaf.setParent(rootNode);
                rootNode.getChildren().add(leaf);
                continue;
            }
            if (abstractReportColumn instanceof ReportColumnGroup) {
                TreeNode<AbstractReportColumn> leaf = new TreeNode();
                leaf.setValue(abstractReportColumn);
                leaf.setParent(rootNode);
                rootNode.getChildren().add(leaf);
                if (CollectionUtils.isNotEmpty(((ReportColumnGroup)abstractReportColumn).getChildren()))
                    buildTree(leaf, ((ReportColumnGroup)abstractReportColumn).getChildren(), isOnlyVisible);
            }
        }
    }

    /**
     * Counts leaves below a node, and a childless node counts as 1. Example: a group holding two
     * columns and a subgroup of three columns gives 2 + 3 = 5. An empty subgroup still adds 1.
     */
    public static int getNodeAllLeaf(TreeNode node) {
        if (node.getChildren() == null || node.getChildren().isEmpty())
            return 1;
        int colspan = 0;
        List<TreeNode> children = node.getChildren();
        for (TreeNode treeNode : children) {
            if (treeNode.haveChildren()) {
                colspan += getNodeAllLeaf(treeNode);
                continue;
            }
            colspan++;
        }
        return colspan;
    }

    /**
     * A root with no children has its own parent cleared. Otherwise every descendant is linked to
     * its parent top-down.
     */
    public static void setChildrenParent(TreeNode root) {
        if (root == null)
            return;
        if (root.getChildren() == null || root.getChildren().isEmpty()) {
            root.setParent(null);
            return;
        }
        setChildrenParent(root, root.getChildren());
    }

    public static void setChildrenParent(TreeNode parent, List<TreeNode> children) {
        if (children == null || children.isEmpty())
            return;
        for (TreeNode treeNode : children) {
            treeNode.setParent(parent);
            if (treeNode.getChildren() == null || treeNode.getChildren().isEmpty())
                continue;
            setChildrenParent(treeNode, treeNode.getChildren());
        }
    }

    /**
     * Counts nodes on the longest root-to-leaf path, so a lone node is 1 and root → group → column
     * is 3.
     */
    public static int getDepth(TreeNode root) {
        if (root == null)
            return 0;
        if (root.getChildren() == null || root.getChildren().isEmpty())
            return 1;
        int max = 0;
        List<TreeNode> children = root.getChildren();
        for (TreeNode treeNode : children) {
            int degree = getDepth(treeNode);
            if (degree > max)
                max = degree;
        }
        return max + 1;
    }

    /**
     * Climbs parent links until one is null. A root without a parent is level 1, so its children
     * are level 2.
     */
    public static int getNodeLevel(TreeNode node) {
        if (node == null)
            return 0;
        if (node.getParent() == null)
            return 1;
        return 1 + getNodeLevel(node.getParent());
    }

    /**
     * Returns non-root nodes in level order, left to right. A leaf gets rowspan treeHeight - level
     * + 1 so it reaches the bottom header row. Example: for depth 4 (root, group, subgroup,
     * column), a column directly under the group is level 3 and spans 4 - 3 + 1 = 2 rows. A column
     * under the subgroup is level 4 and spans 1 row. Nodes with children always span 1 row.
     */
    public static List<TreeNode> breadthFirst(TreeNode root) {
        if (root == null)
            return Collections.emptyList();
        List<TreeNode> treeNodes = new ArrayList<>(10);
        int treeHeight = getDepth(root);
        Deque<TreeNode> nodeDeque = new ArrayDeque();
        TreeNode node = root;
        nodeDeque.offer(node);
        while (!nodeDeque.isEmpty()) {
            node = nodeDeque.poll();
            int level = getNodeLevel(node);
            if (node != null) {
                if (!node.isRoot()) {
                    int rowspan;
                    if (node.getChildren() == null || node.getChildren().isEmpty()) {
                        rowspan = treeHeight - level + 1;
                    } else {
                        rowspan = 1;
                    }
                    node.setRowspan(rowspan);
                    int colspan = getNodeAllLeaf(node);
                    node.setColspan(colspan);
                    node.setDegree(level);
                    treeNodes.add(node);
                } else {
                    getNodeAllLeaf(node);
                }
                List<TreeNode> children = node.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (TreeNode child : children) {
                        nodeDeque.offer(child);
                    }
                }
            }
        }
        return treeNodes;
    }
}
