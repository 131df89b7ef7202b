// Stand-in for the host platform's tree node: a plain bean (id, parentid, text, data, children) with lookups by id.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean expend;
    private boolean leaf;
    private String longNumber;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, null);
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.data = data;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public boolean isLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }

    /** Adds a child; a null child is kept as a "not loaded yet" placeholder. */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant at most {@code depth} levels down whose id equals nodeId. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (Objects.equals(id, nodeId)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c == null ? null : c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nodes from this node down to the parent of the node with nodeId; empty if it is absent. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        collectPath(nodeId, path);
        return path;
    }

    private boolean collectPath(String nodeId, List<TreeNode> path) {
        if (Objects.equals(id, nodeId)) {
            return true;
        }
        if (children == null) {
            return false;
        }
        path.add(this);
        for (TreeNode c : children) {
            if (c != null && c.collectPath(nodeId, path)) {
                return true;
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}
