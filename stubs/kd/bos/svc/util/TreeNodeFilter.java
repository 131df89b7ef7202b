// Stand-in for the host platform's filter of cloud/app tree nodes: the stand-in hides no cloud or app.
package kd.bos.svc.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeFilter {
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> nodes) {
        return nodes;
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        return nodes;
    }
}
