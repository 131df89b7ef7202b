// Stand-in for the host platform's BeforeClickEvent: a control is about to be clicked (cancelable).
package kd.bos.form.control.events;

import java.util.*;

public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source, boolean cancel) {
        super(source);
        this.cancel = cancel;
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
