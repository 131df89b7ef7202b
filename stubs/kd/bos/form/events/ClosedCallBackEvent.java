// Stand-in for the host platform's ClosedCallBackEvent: a child form closed with its returned data.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private final IFormView view;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
        super(view == null ? new Object() : view);
        this.view = view;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public IFormView getView() { return view; }
    public String getActionId() { return actionId; }
    public Object getReturnData() { return returnData; }
}
