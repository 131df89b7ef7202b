// Stand-in for the host platform's BeforeItemClickEvent: a toolbar item is about to be clicked (cancelable).
package kd.bos.form.control.events;

import java.util.*;

public class BeforeItemClickEvent extends EventObject {
    private String itemKey;
    private String operationKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey, boolean cancel) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
        this.cancel = cancel;
    }

    public String getItemKey() { return itemKey; }
    public void setItemKey(String itemKey) { this.itemKey = itemKey; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
