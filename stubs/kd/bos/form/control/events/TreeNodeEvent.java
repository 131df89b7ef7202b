// Stand-in for the host platform's TreeNodeEvent: a tree node was clicked or expanded.
package kd.bos.form.control.events;

import java.util.*;

public class TreeNodeEvent extends EventObject {
    private Object nodeId;
    private Object parentNodeId;

    public TreeNodeEvent(Object source, Object nodeId, Object parentNodeId) {
        super(source);
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
    }

    public Object getNodeId() { return nodeId; }
    public void setNodeId(Object nodeId) { this.nodeId = nodeId; }
    public Object getParentNodeId() { return parentNodeId; }
    public void setParentNodeId(Object parentNodeId) { this.parentNodeId = parentNodeId; }
}
