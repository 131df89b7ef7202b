// Stand-in for the host platform's TreeNodeCheckEvent: a tree node was checked or unchecked.
package kd.bos.form.control.events;

import java.util.*;

public class TreeNodeCheckEvent extends EventObject {
    private Object nodeId;
    private Object parentNodeId;
    private Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Object parentNodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.checked = checked;
    }

    public Object getNodeId() { return nodeId; }
    public void setNodeId(Object nodeId) { this.nodeId = nodeId; }
    public Object getParentNodeId() { return parentNodeId; }
    public void setParentNodeId(Object parentNodeId) { this.parentNodeId = parentNodeId; }
    public Boolean getChecked() { return checked; }
    public void setChecked(Boolean checked) { this.checked = checked; }
}
