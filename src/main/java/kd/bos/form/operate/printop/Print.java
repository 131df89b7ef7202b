/*
 * Runs the direct print operation on a cloud printer. beforeInvokeOperation checks, in order, the
 * print license, an installed printer, a configured default printer and, for client-service
 * printers, the printer status. At the first failed check it shows a tip and returns false. It
 * stores the printer's service type in a field, which invokeOperation later passes to
 * PrintOperationHelper.doPrintOperation along with the language, print jobs, primary keys and
 * extra parameters. While template selection is pending, invokeOperation returns an empty success
 * result and afterInvokeOperation does nothing. Otherwise, after a successful run, print counts
 * are updated for the distinct bill ids across all jobs and a log is written.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.print.PrintJob;
import kd.bos.print.service.util.PrintClientUtil;

/**
 * 打印操作
 */
public class Print extends AbstractPrint{

    public static final String BIZ_FORM_ID = "bizFormId";

    /**
     * Service type of the resolved cloud printer. It is set in beforeInvokeOperation and read in
     * invokeOperation, so both must run in that order on the same instance. It stays null if the
     * checks stop early.
     */
    private String serviceType;

    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        //判断打印license
        LicenseCheckResult licenseCheckResult = PrintClientUtil.checkCloudPrintLicense();
        // A missing license stops the operation before any printer lookup, and the tip text comes
        // from the license check result itself.
        if (!licenseCheckResult.getHasLicense()) {
            getView().showTipNotification(licenseCheckResult.getMsg());
            return false;
        }
        // Sets the print type before the parent's checks run in the super call at the end.
        printTypes = PrintTypes.Print;

        if (!PrintClientUtil.existPrinter()) {
            // Mobile views get a plain tip because the client is installed from the web page;
            // desktop views get the helper's install prompt instead.
            if (getView() instanceof IMobileView) {
                getView().showTipNotification(ResManager.loadKDString("请联系管理员在网页端安装打印客户端并添加云打印机。", "Print_10", "bos-noteprint"));
            } else {
                PrintOperationHelper.clientInstallTips(getView());
            }
            return false;
        }

        Object printerId;
        // The default printer id is held as an object; a blank value means no printer was chosen
        // in print settings.
        if (StringUtils.isBlank(printerId = this.getDefaultPrinter())) {
            //没有设置打印机，直接弹出提示
            if (getView() instanceof IMobileView) {
                getView().showTipNotification(ResManager.loadKDString("没有设置打印机，请通过“打印设置”设置。", "Print_11", "bos-noteprint"));
            } else {
                PrintOperationHelper.printerSettingTips(getView());
            }
            return false;
        }

        // The stored id is parsed as a long, so a non-numeric value throws NumberFormatException
        // here instead of showing a tip.
        PrintClientUtil.CloudPrinter cloudPrint = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
        if (cloudPrint == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
            return false;
        }
        serviceType = cloudPrint.getServiceType();
        // Only service type "B" (client printing) has its printer status checked; other service
        // types go straight to the parent's checks.
        if ("B".equals(cloudPrint.getServiceType())){
            //服务类型为客户端打印
            //检测打印服务状态
            PrintClientUtil.PrinterStatus printerStatus = PrintClientUtil.printerStatus(cloudPrint.getServiceN(), cloudPrint.getPrinterName(), cloudPrint.getServiceType());
            if (printerStatus == PrintClientUtil.PrinterStatus.offline){
                //打印客户端不在线，网页端提示
                if (getView() instanceof IMobileView) {
                    //手机端提示
                    getView().showTipNotification(ResManager.loadKDString("客户端不在线，请联系管理员在网页端安装打印客户端。", "Print_12", "bos-noteprint"));
                } else {
                    //PC端提示
                    getView().showTipNotification(ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint"));
                }
                return false;
            }
            // Offline and busy both cancel the operation; any other status lets it continue.
            if (printerStatus == PrintClientUtil.PrinterStatus.busy){
                // 打印机繁忙，请稍后再试。
                getView().showTipNotification(ResManager.loadKDString("当前打印机繁忙，请稍后再试。", "ClientPreview_9", "bos-noteprint"));
                return false;
            }
        }
        return super.beforeInvokeOperation(opResult);
    }

    @Override
    protected OperationResult invokeOperation() {
        //默认返回成功结果对象
        OperationResult result = new OperationResult();

        //如果是需要选择模板，则直接返回成功，弹出选择模板框
        if (showSelectPrintForm){
            return result;
        }
        PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
        // The language falls back to the request language unless the print settings carry a
        // non-blank printlang.
        String curLang = RequestContext.get().getLang().toString();
        String printLangStr = (String) this.getPrintSetting().get("printlang");
        if (StringUtils.isNotBlank(printLangStr)) {
            curLang = printLangStr;
        }
        param.setLang(curLang);
        param.setPrintJobs(this.getPrintJobs());
        param.setPkIds(this.getPKIds());

        param.setServiceType(serviceType);
        param.setFormId(this.getFormId());
        // Each run always asks for exactly one copy.
        param.setCopyNum(1);
        param.setExtParam(this.getExtParamMap());
        Object printer;
        // The printer id is set only when a default exists; beforeInvokeOperation has already
        // rejected a blank one.
        if ((printer = this.getDefaultPrinter()) != null) {
            param.setPrinterId(Long.valueOf(printer.toString()));
        }
        //设置操作标识
        param.setOperateKey("print");
        // The helper's result replaces the default success result, so its success flag decides
        // whether afterInvokeOperation updates counts.
        result =  PrintOperationHelper.doPrintOperation(getView(), param);
        return result;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        //需要选择模板，不需要做任何处理
        if (opResult.isSuccess() && !showSelectPrintForm) {
            // Without print jobs there are no bill ids, so neither counts nor the log are written.
            if(this.getPrintJobs() == null) {
                return;
            }
            String formId = this.getEntityTypeId();
            // The set collapses a bill that appears in several jobs, so its count is updated once
            // per run. For example, jobs with ids {1,2} and {2,3} give the three ids 1, 2 and 3.
            Set<Object> billIds = new HashSet<>(16);
            for (PrintJob job : this.getPrintJobs()) {
                if (job.getBillIds() == null) {
                    continue;
                }
                billIds.addAll(job.getBillIds());
            }
            PrintOperationHelper.updatePrintCountField(formId, new ArrayList<>(billIds));
            // Logging happens only after the counts are updated on a successful run with no
            // template selection.
            this.addLog();
        }
    }
}
