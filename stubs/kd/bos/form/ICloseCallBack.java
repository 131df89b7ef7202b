// Stand-in for the host platform's ICloseCallBack: told when a child form closes.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
