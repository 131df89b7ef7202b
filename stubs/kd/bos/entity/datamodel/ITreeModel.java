// Stand-in for the host platform's ITreeModel: the tree of a tree list (root and current node).
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();
    void setRoot(TreeNode root);
    Object getCurrentNodeId();
    void setCurrentNodeId(Object id);
}
