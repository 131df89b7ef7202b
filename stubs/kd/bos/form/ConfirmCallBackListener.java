// Stand-in for the host platform's ConfirmCallBackListener: callback id and handler of a confirm box.
package kd.bos.form;

import java.util.Map;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object handler;
    private Map<String, String> operateOption;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object handler) {
        this.callBackId = callBackId;
        this.handler = handler;
    }

    public String getCallBackId() { return callBackId; }
    public Object getHandler() { return handler; }
    public Map<String, String> getOperateOption() { return operateOption; }
    public void setOperateOption(Map<String, String> operateOption) { this.operateOption = operateOption; }
}
