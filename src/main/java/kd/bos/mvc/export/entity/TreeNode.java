/*
 * Generic node of a multi-level header tree that links a value to its parent and children. The row
 * span, column span and level fields are only stored here; nothing in this class computes them, so
 * whoever builds the tree must fill them in.
 */
package kd.bos.mvc.export.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 多级表头树节点：值、父节点、子节点，以及导出时计算出的行/列合并数和层级
 */
public class TreeNode<T> {
    private T value;
    private TreeNode<T> parent;
    /**
     * Starts as an empty list, so haveChildren is false for a new node; setChildren can also put
     * null here, which haveChildren likewise treats as a leaf.
     */
    private List<TreeNode<T>> children = new ArrayList<>();
    private boolean root;
    private int rowspan;
    private int colspan;
    private int degree;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public void setParent(TreeNode<T> parent) {
        this.parent = parent;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode<T>> children) {
        this.children = children;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean haveChildren() {
        return children != null && !children.isEmpty();
    }

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }
}
