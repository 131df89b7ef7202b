// Stand-in for the host platform's event fired before a list opens a bill: carries the bill's show parameter.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() { return parameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
