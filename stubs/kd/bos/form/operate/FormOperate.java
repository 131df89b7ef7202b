// Stand-in for the host platform's FormOperate: runs an operation in the host's order (before, invoke, after).
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormOperate extends AbstractOperate {
    private static final Log LOG = LogFactory.getLog(FormOperate.class);

    protected boolean beforeInvokeOperation(OperationResult opResult) { return true; }

    protected OperationResult invokeOperation() { return new OperationResult(); }

    protected void afterInvokeOperation(OperationResult opResult) {}

    protected void afterOperationClose(OperationResult opResult) {}

    public String getPageId() { return getView() == null ? null : getView().getPageId(); }

    /** Tells the user an operation was refused for lack of rights (the result's message). */
    protected void doFailCheckRight(OperationResult opResult) {
        String msg = opResult.getMessage();
        if (getView() != null && msg != null && !msg.isEmpty()) getView().showErrorNotification(msg);
    }

    protected ConfirmTypes getConfirmTypes() { return ConfirmTypes.Default; }

    protected Log getOperateLog() { return LOG; }

    /** Host side: beforeInvokeOperation, then (when it passes) invokeOperation and afterInvokeOperation. */
    public OperationResult execute() {
        OperationResult before = new OperationResult();
        if (!beforeInvokeOperation(before)) return before;
        OperationResult r = invokeOperation();
        if (r == null) r = new OperationResult();
        afterInvokeOperation(r);
        afterOperationClose(r);
        return r;
    }

    /** Host side: the user said yes to a confirm box the operation showed; it runs again with the option set. */
    public OperationResult rerunAfterConfirm(Map<String, String> operateOption) {
        getParameter().put("sourceName", "MessageCallBackType");
        if (operateOption != null) operateOption.forEach((k, v) -> getOption().getVariables().put(k, v));
        return execute();
    }
}
