// Stand-in for the host platform's IConfirmCallBack: told when a confirm box is answered.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent event);
}
