// Stand-in for the host platform's operation result: records success, message and error infos (new results succeed).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<IOperateInfo> getAllErrorInfo() { return allErrorInfo; }
    public List<Object> getSuccessPkIds() { return successPkIds; }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }
}
