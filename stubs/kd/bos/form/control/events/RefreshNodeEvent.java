// Stand-in for the host platform's RefreshNodeEvent: a tree asks for the children of a node.
package kd.bos.form.control.events;

import java.util.*;
import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends EventObject {
    private Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId, List<TreeNode> childNodes) {
        super(source);
        this.nodeId = nodeId;
        this.childNodes = childNodes;
    }

    public Object getNodeId() { return nodeId; }
    public void setNodeId(Object nodeId) { this.nodeId = nodeId; }
    public List<TreeNode> getChildNodes() { return childNodes; }
    public void setChildNodes(List<TreeNode> childNodes) { this.childNodes = childNodes; }
}
