/*
 * Sends document print requests and opens their previews. A print request turns print jobs into
 * print tasks for the print business service, then either creates printer jobs from the generated
 * PDFs or hands the tasks to a client printer. doPrintOperation is the main path: it may switch
 * the request language for the call, works out the service type from the chosen cloud printer,
 * reorders and merges jobs with sortAndMergeJobs, and splits them into new-template and
 * old-template groups with classifyPrintJob before sending each group. printNewTpl builds the same
 * kind of task list and returns a task id without sending it to a printer. The preview helpers
 * call showForm on the preview view and then sendFormAction on the action view, in that order.
 * recordPrintField counts printed bills, fireAfterDoPrint lets the parent view's print plugins
 * stop further processing, and PrintOperateParam carries the inputs between these steps.
 */
package kd.bos.form.plugin.print;

import dm.jdbc.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.operate.printop.AfterDoPrintEventArgs;
import kd.bos.form.operate.printop.IPrintOperatePlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ObjectUtils;

public class PrintOperationHelper {
    /**
     * Only mobilePreview writes to this logger, when reading the attachment's file details fails.
     */
    private static final Log	log	= LogFactory.getLog(PrintOperationHelper.class);

    /**
     * 汇总新老模板任务中的单据id，并更新打印次数字段
     */
    public static void recordPrintField(String entityTypeId, List<PrintJob> newPrintJobs, List<PrintJob> oldPrintJobs) {
        // A null entity type skips counting altogether; recordPkIds would return an empty set in
        // that case anyway.
        if (entityTypeId != null) {
            // The set drops a bill that appears in several jobs, so it is counted once: new jobs
            // {1,2} and old jobs {2,3} give {1,2,3}, in no set order.
            Set<Object> billIds = recordPkIds(entityTypeId, newPrintJobs, oldPrintJobs);
            updatePrintCountField(entityTypeId, new ArrayList<>(billIds));
        }
    }

    /**
     * @param actionView  触发打印的操作所在页面
     * @param previewView 用户打印预览页面
     * @param printTaskId 打印操作转的docid
     * @param attachList  打印操作生成的pdf集合
     */
    public static void preview(IFormView actionView, IFormView previewView, Object printTaskId,
            List<PrtTaskResult.Attach> attachList) {
        // Up to three PDFs each open in their own preview tab; with four or more, one modal result
        // page lists them by task id. Three attachments open three tabs, and four open one modal
        // page.
        if (attachList.size() <= 3) {
            for (PrtTaskResult.Attach attach : attachList) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bos_printpreview");
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, String> reservedSpace = new HashMap<>(1);
                reservedSpace.put("reservedSpace", "true");
                // 预览页面强制使用主页签方式打开
                para.getOpenStyle().setCustParam(reservedSpace);
                // The domain context URL is joined to the download path before formatting, so the
                // two %s slots take the task id and this attachment's id.
                para.setCustomParam("src",
                        String.format(UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s",
                               printTaskId, attach.getAttachId()));
                // showForm records the open request on the preview view, and sendFormAction then
                // sends that view's form action through the view that triggered printing. Inside
                // the loop this happens once per attachment.
                previewView.showForm(para);
                actionView.sendFormAction(previewView);
            }
        } else {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_print_resultview");
            para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0",
                "bos-noteprint", new Object[0]));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // The result page gets only the task id, not the attachment list.
            para.setCustomParam("taskId", printTaskId);
            previewView.showForm(para);
            actionView.sendFormAction(previewView);
        }
    }

    /**
     *  客户端打印预览
     * @param actionView 触发打印的操作所在页面
     * @param previewView 用户打印预览页面
     * @param printTaskId 打印任务id
     * @param pkIds 分页pkids
     */
    public static void clientPreview(IFormView actionView, IFormView previewView, Object printTaskId,
                                    List<Object> pkIds, String printJobs){
        // The modal client preview receives the task id, the paged pk ids, the printJobs string as
        // passed in, and the business form id.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_clientpreview");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> reservedSpace = new HashMap<>(1);
        reservedSpace.put("reservedSpace", "true");
        para.getOpenStyle().setCustParam(reservedSpace);
        para.setCustomParam("taskId", printTaskId);
        para.setCustomParam("pkIds", pkIds);
        FormShowParameter previewViewParameter = previewView.getFormShowParameter();
        String formId;
        // For a list view, the bill form id behind the list is used, so bizFormId names the bill
        // form rather than the list form.
        if(previewViewParameter instanceof ListShowParameter){
            formId = ((ListShowParameter)previewViewParameter).getBillFormId();
        } else {
            formId = previewViewParameter.getFormId();
        }
        para.setCustomParam("bizFormId", formId);
        para.setCustomParam("printJobs", printJobs);
        // The copy-count option is offered only when the preview view is a bill view; list views
        // and other views pass false.
        para.setCustomParam("showCopyNum", previewView instanceof BillView);
        previewView.showForm(para);
        actionView.sendFormAction(previewView);
    }

    /**
     *  如果没有用户没有安装客户端，给予提示引导安装
     * @param view view
     */
    public static void clientInstallTips(IFormView view) {
        // The message box has one link and the callback key printerInstallTips. Unlike
        // printerSettingTips, it attaches no listener object.
        List<MessageBoxLink> links = new ArrayList<>(1);
        MessageBoxLink link = new MessageBoxLink();
        link.setText(ResManager.loadKDString("点击查看", "ClientPreview_4", "bos-noteprint", new Object[0]));
        link.setUrl("https://support.example/article/480418938422175744");
        links.add(link);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("printerInstallTips");
        view.showMessage(ResManager.loadKDString("请联系管理员安装打印客户端并添加云打印机，安装及使用流程#{0}", "ClientPreview_5", "bos-noteprint", new Object[0]),
                links, MessageTypes.Default, confirmCallBacks);
    }

    /**
     *  如果没有用户没有设置打印机，引导用户去设置,并提供链接跳转
     * @param view view
     */
    public static void printerSettingTips(IFormView view) {
        List<MessageBoxLink> links = new ArrayList<>(1);
        MessageBoxLink link = new MessageBoxLink();
        link.setText(ResManager.loadKDString("点击查看", "ClientPreview_4", "bos-noteprint", new Object[0]));
        link.setUrl("https://support.example/article/480418938422175744");
        links.add(link);
        // The Yes/No answer is passed to this listener under the callback key printSettingsTips.
        PrintConfirmCallBackListener listener = new PrintConfirmCallBackListener();

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("printSettingsTips", listener);
        // The two buttons are relabelled "go to settings" and "cancel", keyed by the int values of
        // MessageBoxResult.Yes and No.
        Map<Integer, String> btnName = new HashMap<>(2);
        btnName.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去设置","ClientPreview_7", "bos-noteprint", new Object[0]));
        btnName.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消","ClientPreview_8", "bos-noteprint", new Object[0]));
        view.showConfirm(ResManager.loadKDString("未设置默认打印机或默认模板，使用步骤#{0}",
                        "ClientPreview_6", "bos-noteprint", new Object[0]), links,
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnName);
    }

    /**
     * 移动端打印预览
     * @param actionView 触发打印的操作所在页面
     * @param previewView 用户打印预览页面
     * @param printTaskId 打印操作转的docid
     * @param attachList 打印操作生成的pdf集合
     */
    public static void mobilePreview(IFormView actionView, IFormView previewView, Object printTaskId, List<PrtTaskResult.Attach> attachList) {
        // Exactly one attachment is previewed. Zero or several attachments show only the tip
        // notification.
        if (attachList.size() == 1) { // 移动端限制临时只支持单文件预览
            PrtTaskResult.Attach attach = attachList.get(0);
            String attachId = attach.getAttachId();
            // 调起移动端的下载文件方法需要开放一个可以下载文件的url
            String downloadUrl = UrlService.getDomainContextUrl() + "/print/download.do?taskId=%s&attachId=%s";
            // The isMobile flag is appended before formatting and before encryptSession, so the
            // encrypted URL carries taskId, attachId and the flag together.
            downloadUrl = wrapMobileUrl(downloadUrl);
            downloadUrl = EncreptSessionUtils.encryptSession(String.format(downloadUrl, printTaskId, attachId));
            Map<String, Object> fileParam = new HashMap<>(8);
            String src = downloadUrl;
            // The cast requires printTaskId to be a String; any other type throws
            // ClassCastException here.
            String taskId = (String) printTaskId;
            PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId, false);
            // If no result is found, or the attachment id is not in it, fileParam lacks name, md5,
            // size and time, and the preview gets only the id, extension and URLs.
            if (prtResult != null) {
                PrtTaskResult.Attach attachment = null;
                // This is a linear search by attachment id; the first match wins.
                for (PrtTaskResult.Attach att : prtResult.getAttach()) {
                    if (StringUtil.equals(attachId, att.getAttachId())) {
                        attachment = att;
                        break;
                    }
                }
                if (attachment != null) {
                    try {
                        fileParam.put("fileName", attachment.getFileName());
                        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getFilePath());
                        // md5Hex reads the whole stream to the end and returns the digest as
                        // lowercase hex.
                        fileParam.put("md5", DigestUtils.md5Hex(in));
                        in.close();
                        // md5计算已读完流，文件大小需重新读取
                        InputStream sizeIn = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getFilePath());
                        fileParam.put("fileSize", getFileSize(sizeIn));
                        // fileTime is the moment of this call, not the stored file's time.
                        fileParam.put("fileTime", System.currentTimeMillis());
                    } catch(IOException e) {
                        log.error("设置pdf信息出错", e);
                    }
                }
            }
            // The file id is the attachment id with the prefix rc-upload-.
            fileParam.put("fileId", "rc-upload-" + attachId);
            fileParam.put("fileExt", "pdf");
            fileParam.put("downloadUrl", src);
            // Both URL keys receive the same encrypted download URL.
            fileParam.put("fileDownloadUrl", src);
            actionView.previewAttachment(fileParam);
        } else {
            // 目前将移动端预览限制为预览结果只有一个，多pdf预览时，可能给予提示
            previewView.showTipNotification(ResManager.loadKDString("打印预览的pdf文件超过1000页，请在电脑端进行打印。",
                    "PrintDataProgressFormPlugin_5", "bos-noteprint", new Object[0]));
        }
        // This runs on both branches, so either the attachment preview or the tip is sent through
        // the action view.
        actionView.sendFormAction(previewView);

    }

    /**
     * The size is found by copying the whole stream into memory byte by byte and taking the array
     * length; a 3-byte stream gives 3. The input stream is closed here, so callers must not reuse
     * it.
     */
    private static int getFileSize(InputStream in) throws IOException {
        int fileSize = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        while((ch = in.read()) != -1){
            baos.write(ch);
        }
        byte[] data = baos.toByteArray();
        in.close();
        baos.close();
        fileSize = data.length;
        return fileSize;
    }

    private static String wrapMobileUrl(String url) {
        // The flag is added with &, so the URL passed in must already have a query string.
        return url + "&isMobile=true";
    }

    /**
     * Sends the print request and reports the outcome both in the returned result and as a
     * notification on the view. Early exits for a missing printer, a report view or no data return
     * before any service call.
     */
    public static OperationResult doPrintOperation(IFormView view, PrintOperateParam param) {
        OperationResult result = new OperationResult();
        // The caller's language is saved here and restored in finally, so a print-language
        // override only lasts for this call, even when an exception is thrown.
        Lang curLang = RequestContext.get().getLang();
        String printLangStr;
        if (StringUtils.isNotBlank(printLangStr = param.getLang())) {
            RequestContext.get().setLang(Lang.from(printLangStr));
        }
        String serviceType;
        // A blank service type is read from the cloud printer record instead. A null printer id,
        // or an id with no cached bos_cloudprintmanage record, shows the "select a printer" tip
        // and returns the result untouched.
        if (StringUtils.isBlank(serviceType = param.getServiceType())) {
            DynamicObject cloudPrint;
            if (param.getPrinterId() == null) {
                view.showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9",
                        "bos-noteprint", new Object[0]));
                return result;
            }
            if ((cloudPrint = BusinessDataServiceHelper.loadSingleFromCache(param.getPrinterId(),
                    "bos_cloudprintmanage")) == null) {
                view.showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9",
                        "bos-noteprint", new Object[0]));
                return result;
            }
            serviceType = cloudPrint.getString("group.servicetype");
        }
        try {
            // printResult starts true, so a run with only old-template jobs still reaches the
            // old-template step.
            boolean printResult = true;
            // This default failure text is what the error notification shows if a printer job
            // cannot be created.
            String message = ResManager.loadKDString("打印请求发送失败。", "Print_8",
                    "bos-noteprint", new Object[0]);
            // Report views are refused before any job processing or service call.
            if (view instanceof IReportView) { // 当前页面是报表页面时，增加报表页面的友好提示，即暂不支持报表页面打印
                message = ResManager.loadKDString("报表暂未提供打印功能。", "Print_0",
                        "bos-noteprint", new Object[0]);
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            List<PrintJob> printJobs = param.getPrintJobs();
            // Jobs are reordered by the caller's pk order and adjacent ones are merged before
            // classification, so each group keeps that order.
            printJobs = sortAndMergeJobs(param.getPkIds(), printJobs);
            Map<String, List<PrintJob>> classifyPrintJob = PrintOperationHelper.classifyPrintJob(printJobs);
            if (printJobs == null || printJobs.isEmpty()) {
                message = ResManager.loadKDString("无可打印数据。", "Print_2",
                        "bos-noteprint", new Object[0]);
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
            NotePrintService printSvr = new NotePrintService();
            if (newPrintJobs != null && newPrintJobs.size() > 0) {
                List<PrintTask> taskList = new ArrayList<>(10);
                for (PrintJob job : newPrintJobs) {
                    // Each new-template job becomes one billForm task carrying its bill ids, form,
                    // page and template id.
                    PrintTask task = new PrintTask();
                    task.setPkIds(job.getBillIds());
                    task.setFormId(job.getFormId());
                    task.setPageId(job.getPageId());
                    task.setTplId(String.valueOf(job.getTemplateId()));
                    task.setPrintType("billForm");
                    taskList.add(task);
                }
                // 打印语言
                String lang = curLang.toString();
                if (StringUtils.isNotBlank(printLangStr)) {
                    lang = printLangStr;
                }
                PrintParam printParam = new PrintParam();
                // The page id of the whole request is taken from the first task.
                printParam.setPageId(taskList.get(0).getPageId());
                printParam.setPrintLang(lang);
                printParam.setExpType("pdf");
                printParam.setTaskList(taskList);
                printParam.setBillFormId(param.getFormId());
                printParam.setCopyNum(param.getCopyNum());
                printParam.setExtParam(param.getExtParam());
                BosPrintBusinessService service =
                        ServiceFactory.getService(BosPrintBusinessService.class);
                // Any service type other than "B" prints on the server. doPrint is called with a
                // null task id and generates PDFs, and each attachment then becomes a printer job.
                // The loop stops at the first failure, so with three attachments and a failure on
                // the second, the third is never sent and the error notification is shown.
                if (!"B".equals(serviceType)) { // 服务端打印
                    String taskId = service.doPrint(null, printParam);
                    // 创建打印作业
                    PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                    List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                    for (PrtTaskResult.Attach attach : attachList) {
                        printResult = printSvr.createPrintJob(attach.getAttachId(),
                                attach.getAttachId(), attach.getFilePath(),
                                new LocaleString(attach.getFileName()), param.getPrinterId());
                        if (!printResult) {
                            break;
                        }
                    }
                } else { // 客户端打印
                    // On the client path, the export type is switched to the client code and the
                    // printer id is passed on. doPrint's return value is not checked, so
                    // printResult stays true.
                    printParam.setExpType(PrintWork.EXP_TYPE.EXP_CLIENT.getCode());
                    printParam.setPrinterId(param.getPrinterId().toString());
                    service.doPrint(null, printParam);
                }
            }
            // Old-template jobs are sent only if the new-template step did not fail.
            if (printResult) {
                List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
                if (oldPrintJobs != null && oldPrintJobs.size() > 0) {
                    if ("B".equals(serviceType)) { // 旧模板暂不支持客户端打印
                        message = ResManager.loadKDString("旧模板不支持客户端打印，请升级新模板后使用。", "Print_6", "bos-noteprint", new Object[0]);
                        // With client printing and old templates, the method returns early and the
                        // old jobs are never sent. For operate key "print" with no new jobs this
                        // is a failure. Otherwise it is reported as a success: one new job plus
                        // two old ones gives "sent successfully", with the old ones skipped.
                        if ("print".equals(param.getOperateKey()) && CollectionUtils.isEmpty(newPrintJobs)) {
                            result.setMessage(message);
                            view.showTipNotification(message);
                            result.setSuccess(false);
                            return result;
                        } else {
                            message = ResManager.loadKDString("打印请求发送成功。", "Print_7",
                                    "bos-noteprint", new Object[0]);
                            result.setMessage(message);
                            result.setSuccess(true);
                            view.showSuccessNotification(message);
                            return result;
                        }
                    }
                    // All old-template jobs go to the note print service in a single call, with a
                    // null first argument.
                    printResult = printSvr.createPrintJob(null, oldPrintJobs);
                    result.setSuccess(printResult);
                }
            }
            if (printResult) {
                message = ResManager.loadKDString("打印请求发送成功。", "Print_7",
                        "bos-noteprint", new Object[0]);
                result.setMessage(message);
                view.showSuccessNotification(message);
            } else {
                view.showErrorNotification(message);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            if (e instanceof KDBizException) {
                view.showTipNotification(e.getMessage());
                return result;
            }
            throw e;
        } finally {
            RequestContext.get().setLang(curLang);
        }
        return result;
    }

    /**
     * Builds print tasks and returns the task id from the print service, or the caller's own task
     * id when there is nothing to print. Explicit print jobs take priority over a default template
     * with pk ids.
     */
    public static String printNewTpl(PrintOperateParam param) {
        List<PrintTask> taskList = new ArrayList<>(10);
        if (param.getPrintJobs() != null) {
            for (PrintJob job : param.getPrintJobs()) {
                PrintTask task = new PrintTask();
                task.setPkIds(job.getBillIds());
                task.setFormId(job.getFormId());
                task.setPageId(job.getPageId());
                task.setTplId(String.valueOf(job.getTemplateId()));
                task.setPrintType("billForm");
                taskList.add(task);
            }
        } else if (StringUtils.isNotBlank(param.getDefaultTplId())) {
            // Without pk ids, only report, dynamic and querylist print types go on; every other
            // type returns the caller's task id without calling the service.
            if (param.getPkIds().isEmpty() && !"report".equals(param.getPrintType())
                    && !"dynamic".equals(param.getPrintType()) && !"querylist".equals(param.getPrintType())) {
                return param.getPrintTaskId();
            }
            PrintTask task = new PrintTask();
            task.setPkIds(param.getPkIds());
            task.setPageId(String.valueOf(param.getPageId()));
            task.setFormId(String.valueOf(param.getFormId()));
            task.setTplId(param.getDefaultTplId());
            task.setPrintType(param.getPrintType());
            taskList.add(task);
        }
        // No jobs and a blank default template, or an empty job list, leave no tasks, so the
        // caller's task id is returned unchanged.
        if (taskList.isEmpty()) {
            return param.getPrintTaskId();
        }
        PrintParam printParam = new PrintParam();
        printParam.setPageId(taskList.get(0).getPageId());
        // A blank language falls back to the current request language.
        if (StringUtils.isBlank(param.getLang())) {
            printParam.setPrintLang(RequestContext.get().getLang().toString());
        } else {
            printParam.setPrintLang(param.lang);
        }
        // A null export type means PDF; otherwise the enum's code is passed through.
        if (param.getExpType() == null) {
            printParam.setExpType("pdf");
        } else {
            printParam.setExpType(param.getExpType().getCode());
        }
        printParam.setTaskList(taskList);
        printParam.setBillFormId(param.getFormId());
        printParam.setExtParam(param.getExtParam());
        BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
        // Unlike doPrintOperation, this passes the caller's task id to doPrint. No copy count or
        // printer id is set here.
        return service.doPrint(param.getPrintTaskId(), printParam);
    }

    /**
     * Collects the union of bill ids from both job lists; null lists are skipped. A null entity
     * type gives an empty set whatever the jobs hold.
     */
    public static Set<Object> recordPkIds(String entityTypeId, List<PrintJob> newPrintJobs,
            List<PrintJob> oldPrintJobs) {
        Set<Object> billIds = new HashSet<>(16);
        if (null != entityTypeId) {
            if (null != newPrintJobs) {
                for (PrintJob job : newPrintJobs) {
                    billIds.addAll(job.getBillIds());
                }
            }
            if (null != oldPrintJobs) {
                for (PrintJob job : oldPrintJobs) {
                    billIds.addAll(job.getBillIds());
                }
            }
        }
        return billIds;
    }

    public static void updatePrintCountField(String entityTypeId, List<Object> pkIds) {
        // Counting uses the OPERATE record mode of the print-count property.
        PrintClientUtil.updatePrintCountField(entityTypeId, pkIds,
                PrintCountProp.PrintRecordModel.OPERATE);
    }

    /**
     * Runs the parent view's print-operation plugins after printing and returns whether processing
     * should go on. A blank operate key skips the plugins and returns true.
     */
    public static boolean fireAfterDoPrint(IFormView thisView, IFormView parentView,
            String operateKey, Map<String, Object> data) {
        // A missing taskId entry becomes the string "null" in the event option, through
        // String.valueOf.
        Object printTaskId = data.get("taskId");
        if (StringUtils.isNotBlank(operateKey)) {
            FormShowParameter formShowParameter = thisView.getFormShowParameter();
            // The printParam custom parameter of this view is passed to the plugins by an
            // unchecked cast; it is null if it was never set.
            Map<String, Object> printParam =
                    (Map<String, Object>) formShowParameter.getCustomParam("printParam");
            AfterDoPrintEventArgs.EventOption eventOption = new AfterDoPrintEventArgs.EventOption();
            eventOption.setOperateKey(operateKey);
            eventOption.setPrintParam(printParam);
            eventOption.setTaskId(String.valueOf(printTaskId));
            AfterDoPrintEventArgs afterDoPrintEventArgs =
                    new AfterDoPrintEventArgs(parentView, eventOption);
            FormViewPluginProxy formViewPluginProxy =
                    parentView.getService(FormViewPluginProxy.class);
            // Plugins run in the proxy's list order, and only those implementing
            // IPrintOperatePlugin are called. doNext is checked before each plugin, so once a
            // plugin clears it, the later plugins are skipped and the method returns false.
            List<IFormPlugin> plugIns = formViewPluginProxy.getPlugIns();
            for (IFormPlugin plugin : plugIns) {
                if (!afterDoPrintEventArgs.isDoNext()) {
                    break;
                }
                if (!(plugin instanceof IPrintOperatePlugin)) {
                    continue;
                }
                IPrintOperatePlugin printOperatePlugin = (IPrintOperatePlugin) plugin;
                printOperatePlugin.afterDoPrintOperation(afterDoPrintEventArgs);
            }
            return afterDoPrintEventArgs.isDoNext();
        }
        return true;
    }

    /**
     * Compares two workflow-parameter maps for the merge step. The same reference, including two
     * nulls, is equal; one null or a size difference is unequal. Otherwise each value of map1 must
     * equal map2's value for the same key, with nulls compared by ObjectUtils.equals.
     */
    private static boolean workflowMapEqual(Map<String, Object> map1, Map<String, Object> map2) {
        if (map1 == map2) {
            return true;
        }
        if (map1 == null || map2 == null || map1.size() != map2.size()) {
            return false;
        }
        if (map1.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!ObjectUtils.equals(value, map2.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据传递进来的 id
     * 顺序，对printJob顺序进行调整，并将相邻且模板id和工作流参数均相同的printJob合并成一个printJob,最后将合并的结果返回
     */
    public static List<PrintJob> sortAndMergeJobs(List<Object> pkIds, List<PrintJob> oriJobs) {
        // A null or empty pk list or job list returns the jobs unchanged, neither reordered nor
        // merged.
        if (pkIds == null || pkIds.isEmpty()) {
            return oriJobs;
        }
        if (oriJobs == null || oriJobs.isEmpty()) {
            return oriJobs;
        }
        // Each job is split into copies holding a single bill, keyed by String.valueOf(billId), so
        // pk 1 and "1" match the same key. A bill found in several jobs keeps one copy per job, in
        // the order of oriJobs.
        Map<String, List<PrintJob>> printJobMap = new HashMap<>(oriJobs.size());
        for (PrintJob j : oriJobs) {
            List<Object> billIdObjs = j.getBillIds();
            for (Object billId : billIdObjs) {
                PrintJob job = new PrintJob();
                // Each copy gets a new bill list, so merging later grows that list and leaves the
                // original job's bill list alone.
                ArrayList<Object> singlePkIds = new ArrayList<>();
                singlePkIds.add(billId);
                job.setBillIds(singlePkIds);
                job.setDataProvider(j.getDataProvider());
                job.setFormId(j.getFormId());
                job.setName(j.getName());
                job.setOrderBy(j.getOrderBy());
                job.setPageId(j.getPageId());
                job.setPrinterId(j.getPrinterId());
                job.setSample(j.isSample());
                job.setTemplateId(j.getTemplateId());
                job.setType(j.getType());
                job.setWorkFlowParams(j.getWorkFlowParams());
                List<PrintJob> printJobs = printJobMap.getOrDefault(String.valueOf(billId), new ArrayList<>(4));
                printJobs.add(job);
                printJobMap.put(String.valueOf(billId), printJobs);
            }
        }
        List<PrintJob> newPrintJobs = new ArrayList<>(oriJobs.size());
        PrintJob lastJob = null;
        // Only pks in pkIds are visited. Bills that appear in jobs but not in pkIds are left out
        // of the result, and pks with no job are skipped.
        for (Object pk : pkIds) {
            List<PrintJob> printJobs = printJobMap.get(String.valueOf(pk));
            if (printJobs == null || printJobs.isEmpty()) {
                continue;
            }
            for (PrintJob printJob : printJobs) {
                if (lastJob == null) {
                    lastJob = printJob;
                    newPrintJobs.add(printJob);
                    continue;
                }
                String lastTplId = String.valueOf(lastJob.getTemplateId());
                String curTplId = String.valueOf(printJob.getTemplateId());
                Map<String, Object> lastWorkFlowParams = lastJob.getWorkFlowParams();
                Map<String, Object> curWorkFlowParams = printJob.getWorkFlowParams();
                // A copy merges into the previous group when the template ids match as strings and
                // the workflow params are equal. For example, pkIds [3,1,2] with job A (template
                // T1, bills 1,2) and job B (template T2, bill 3) gives B(3), then A(1) because T1
                // differs from T2, then bill 2 merged into it, so the result is [B(3), A(1,2)].
                if (StringUtils.equals(lastTplId, curTplId)
                        && workflowMapEqual(lastWorkFlowParams, curWorkFlowParams)) {
                    lastJob.getBillIds().addAll(printJob.getBillIds());
                } else {
                    lastJob = printJob;
                    newPrintJobs.add(printJob);
                }
            }
        }
        return newPrintJobs;
    }

    @Deprecated
    public static List<PrintTask> sortAndMergeTasks(List sortPkids, List<PrintTask> taskList) {
        return Collections.emptyList();
    }

    /**
     * 区分新老模板的打印任务
     * @param printJobs printJobs
     * @return 包含新老模板两个任务分组的map
     */
    public static Map<String, List<PrintJob>> classifyPrintJob(List<PrintJob> printJobs) {
        // Empty or null input gives a map with neither key, so callers get null from get();
        // doPrintOperation null-checks both groups.
        if (CollectionUtils.isEmpty(printJobs)) {
            Map<String, List<PrintJob>> empMap = new HashMap<>(0);
            return empMap;
        }
        List<Object> tplIds =
                printJobs.stream().map(item -> item.getTemplateId()).collect(Collectors.toList());
        // Template records are loaded from cache in one query over all the jobs' template ids.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl",
                "id,type,printtplid_id", new QFilter[] {new QFilter("PRINTTPLID", "in",
                        tplIds)});
        // 新旧模板做区分
        Map<String, String> config = new HashMap<>(16); // 模板id与模板类型的映射
        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            // The map is keyed by the template id as a string; if two records share a template id,
            // the later one's type wins.
            config.put(tplId, type);
        }
        // 返回的数据结构
        List<PrintJob> oldPrintJobs = new ArrayList<>();
        List<PrintJob> newPrintJobs = new ArrayList<>();
        for (PrintJob job : printJobs) {
            // A job whose template has no record gets a null type and so falls into the old group.
            String type = config.get(job.getTemplateId());
            // 类型为B的是新模板，其余按老模板处理
            if ("B".equals(type)) {
                newPrintJobs.add(job);
            } else {
                oldPrintJobs.add(job);
            }
        }
        // For non-empty input, both keys are always present, though either list may be empty.
        Map<String, List<PrintJob>> result = new HashMap<>(2);
        result.put("oldPrintJobs", oldPrintJobs);
        result.put("newPrintJobs", newPrintJobs);
        return result;
    }

    /**
     * A mutable holder for print inputs. The nine-argument constructor also sets lang and
     * extParam, which the seven-argument one leaves null. Service type, printer id, copy count,
     * export type and operate key can only be set through setters.
     */
    public static class PrintOperateParam {
        private String			pageId;
        private String			formId;
        private String			printTaskId;
        private String			printType;
        private String			defaultTplId;
        /**
         * A blank value means the current request language is used.
         */
        private String			lang;
        private List<PrintJob>	printJobs;
        private List<Object>		pkIds;
        private Map<String, Object> extParam;

        /**
         * When null, printNewTpl exports PDF.
         */
        private PrintWork.EXP_TYPE expType;
        /**
         * When blank, doPrintOperation reads it from the printer record; "B" selects the client
         * printing path.
         */
        private String			   serviceType;
        /**
         * Required whenever the service type is blank, and also on the client path, which calls
         * toString on it.
         */
        private Long			   printerId;
        /**
         * Defaults to 0 if never set, and is passed straight to PrintParam by doPrintOperation.
         */
        private int			   copyNum;
        /**
         * doPrintOperation checks this against "print" when client printing meets old templates.
         */
        private String operateKey;

        public PrintOperateParam() {
            super();
        }

        public PrintOperateParam(String pageId, String formId, String printTaskId,
                String printType, String defaultTplId, String lang, List<Object> pkIds, List<PrintJob> printJobs, Map<String, Object> extParam) {
            super();
            this.pageId = pageId;
            this.formId = formId;
            this.lang = lang;
            this.printTaskId = printTaskId;
            this.printType = printType;
            this.defaultTplId = defaultTplId;
            this.printJobs = printJobs;
            this.pkIds = pkIds;
            this.extParam = extParam;
        }

        public PrintOperateParam(String pageId, String formId, String printTaskId,
                String printType, String defaultTplId, List<Object> pkIds, List<PrintJob> printJobs) {
            super();
            this.pageId = pageId;
            this.formId = formId;
            this.printTaskId = printTaskId;
            this.printType = printType;
            this.defaultTplId = defaultTplId;
            this.printJobs = printJobs;
            this.pkIds = pkIds;
        }

        public String getOperateKey() {
            return operateKey;
        }

        public void setOperateKey(String operateKey) {
            this.operateKey = operateKey;
        }

        public String getPageId() {
            return pageId;
        }

        public String getFormId() {
            return formId;
        }

        public String getLang() {
            return lang;
        }

        public String getPrintTaskId() {
            return printTaskId;
        }

        public String getPrintType() {
            return printType;
        }

        public String getDefaultTplId() {
            return defaultTplId;
        }

        public List<PrintJob> getPrintJobs() {
            return printJobs;
        }

        public List<Object> getPkIds() {
            return pkIds;
        }

        public Map<String, Object> getExtParam() {
            return extParam;
        }

        public PrintWork.EXP_TYPE getExpType() {
            return expType;
        }

        public void setExpType(PrintWork.EXP_TYPE expType) {
            this.expType = expType;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public Long getPrinterId() {
            return printerId;
        }

        public void setPrinterId(Long printerId) {
            this.printerId = printerId;
        }

        public int getCopyNum() {
            return copyNum;
        }

        public void setCopyNum(int copyNum) {
            this.copyNum = copyNum;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setPrintJobs(List<PrintJob> printJobs) {
            this.printJobs = printJobs;
        }

        public void setPkIds(List<Object> pkIds) {
            this.pkIds = pkIds;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public void setExtParam(Map<String, Object> extParam) {
            this.extParam = extParam;
        }
    }
}
