// Stand-in for the host platform's print operation log helper: builds AppLogInfo entries and adds
// them to the operation log (LogServiceHelper). No business cancels the log here (cancelOpLog false).
package kd.bos.print.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.servicehelper.log.LogServiceHelper;

public class PrintOpLogUtils {
    public static boolean cancelOpLog() {
        return false;
    }

    public static AppLogInfo buildLogInfo(IFormView view, String opName, String desc) {
        AppLogInfo info = base();
        if (view != null && view.getFormShowParameter() != null) {
            info.setBizAppID(view.getFormShowParameter().getAppId());
            info.setBizObjID(view.getFormShowParameter().getFormId());
        }
        info.setOpName(opName);
        info.setOpDescription(desc);
        return info;
    }

    public static void addOpLog(PrintLogParam param, AppLogInfo info) {
        if (info == null && param != null) {
            info = base();
            info.setBizObjID(param.getEntityId());
            info.setOpName(param.getOpName());
            info.setOpDescription(String.valueOf(param.getPkBillNoMap()));
        }
        LogServiceHelper.addLog(info);
    }

    public static void addLog(IFormView view, Object detail, PrintOpLogMsgEnum msg) {
        LogServiceHelper.addLog(buildLogInfo(view, msg.getOpName(), detail == null ? "" : String.valueOf(detail)));
    }

    public static void addLog(String appId, String formId, String desc, PrintOpLogMsgEnum msg) {
        AppLogInfo info = base();
        info.setBizAppID(appId);
        info.setBizObjID(formId);
        info.setOpName(msg.getOpName());
        info.setOpDescription(desc);
        LogServiceHelper.addLog(info);
    }

    private static AppLogInfo base() {
        AppLogInfo info = new AppLogInfo();
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            info.setUserID(rc.getCurrUserId());
            info.setOrgID(rc.getOrgId());
            info.setClientIP(rc.getLoginIP());
            info.setClientType(rc.getClient());
        }
        info.setOpTime(new Date());
        return info;
    }
}
