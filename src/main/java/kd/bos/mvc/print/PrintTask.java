/*
 * Runs one scheduled print request: it reads its settings from the task map, prints through the
 * new-template path and then the old-template path, and sends a result map back with
 * feedbackCustomdata. Each path builds a PrintOperateParam, either from serialized print jobs or
 * from a default template id, and returns the bill ids listed in those jobs. The two id lists are
 * merged without duplicates and passed on to update the print count. An exception in either path
 * skips every later step, and its message makes the task report success "false".
 */
package kd.bos.mvc.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.PrintJob;
import kd.bos.schedule.executor.AbstractTask;

public class PrintTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(PrintTask.class);

    public void execute(RequestContext rc, Map<String, Object> map) throws KDBizException {
        // Collects the reply keys: taskId on success, success always, plus error and msgType on
        // failure.
        HashMap<String, Object> result = new HashMap<>(2);
        feedbackProgress(50, ResManager.loadKDString("打印已进入任务执行环节。",
                "PrintTask_0", "bos-noteprint", new Object[0]), null);
        long start = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        String fullPath = (String) map.get("fullPath");
        // The client context path is set on the current request context before either print path
        // runs.
        RequestContext.get().setClientFullContextPath(fullPath);
        // String.valueOf turns a missing printTaskId into the text "null" rather than failing.
        String printTaskId = String.valueOf(map.get("printTaskId"));
        try {
            // The new-template path runs first, so an exception there means the old-template path
            // and the count update never run.
            List<Object> newPkIds = printNewTpl(printTaskId, map);
            List<Object> oldPkIds = printOldTpl(printTaskId, map);
            newPkIds.addAll(oldPkIds);
            // Merging keeps the first occurrence in order, for example new [1, 2] and old [2, 3]
            // give [1, 2, 3]. Ids come only from print jobs, so a default-template print adds
            // none.
            List<Object> allPkIds = newPkIds.stream().distinct().collect(Collectors.toList());
            PrintOperationHelper.updatePrintCountField(String.valueOf(map.get("entityTypeId")), allPkIds);
            result.put("taskId", printTaskId);
        } catch (Exception e) {
            log.error(e);
            // A null message is appended as the text "null", so any caught exception still leaves
            // the builder non-blank and counts as a failure.
            builder.append(e.getMessage());
            if (e instanceof KDBizException) {
                // Business exceptions are marked "tip" so the caller can tell them apart from
                // other failures.
                result.put("msgType", "tip");
            }
        }
        String errMsg = builder.toString();
        // Success depends only on whether an error message was collected.
        if (StringUtils.isNotBlank(errMsg)) {
            result.put("error", errMsg);
            result.put("success", "false");
        } else {
            result.put("success", "true");
        }
        long end = System.currentTimeMillis();
        // Logs the user id and the time taken in milliseconds, measured from before the first
        // print path.
        log.info(String.format("工号%s进行打印所需时间：%sms", rc.getUserId(), (end - start)));
        this.feedbackCustomdata(result);
    }

    /**
     * Prints with the new templates. Serialized newPrintJobs take precedence over newDefaultTplId,
     * and the method returns the bill ids of those jobs, or an empty list otherwise.
     */
    private List<Object> printNewTpl(String printTaskId, Map<String, Object> param) {
        List<Object> pkIdList = new ArrayList<>(10);
        List<PrintJob> printJobs = null;
        String defaultTplId = (String) param.get("newDefaultTplId");
        String printType = "";
        List<Object> pkIds = new ArrayList<>(10);
        String pageId = String.valueOf(param.get("pageid"));
        String formId = String.valueOf(param.get("formid"));
        String lang = (String) param.get("lang");
        Map<String, Object> extParam = null;
        Object printjobs = param.get("newPrintJobs");
        // With print jobs, the type is fixed to "billForm" and pkIds stays empty.
        if (StringUtils.isNotBlank(printjobs)) {
            printJobs = SerializationUtils.fromJsonStringToList((String) printjobs, PrintJob.class);
            printType = "billForm";
        } else if (StringUtils.isNotBlank(defaultTplId)) {
            printType = (String) param.get("printdataprovidertype");
            pkIds = new ArrayList<>();
            Object pkids = param.get("pkids");
            // pkids may arrive as a List or as JSON text, and both forms are accepted.
            if (StringUtils.isNotBlank(pkids)) {
                if (pkids instanceof List) {
                    pkIds = (List<Object>) pkids;
                } else {
                    pkIds = (List<Object>) SerializationUtils.fromJsonString(pkids.toString(), List.class);
                }
            }
            if (pkIds.isEmpty()) {
                // Without ids, only the report, dynamic and querylist types still print, because
                // they need no bill ids. Any other type returns early and prints nothing.
                if (!"report".equals(printType) && !"dynamic".equals(printType) && !"querylist".equals(printType)) {
                    return pkIdList;
                }
            }
        }
        if (StringUtils.isBlank(lang)) {
            // Falls back to the language of the current request when none is given.
            lang = RequestContext.get().getLang().toString();
        }
        Object extParams = param.get("extParam");
        // An empty or non-map extParam is passed on as null.
        if (extParams instanceof Map && !((Map) extParams).isEmpty()) {
            extParam = (Map) extParams;
        }
        PrintOperationHelper.PrintOperateParam printOperateParam =
                new PrintOperationHelper.PrintOperateParam(pageId, formId, printTaskId,
                        printType, defaultTplId, lang, pkIds, printJobs, extParam);
        if (printJobs != null) {
            pkIdList = printJobs.stream().flatMap(fMap -> fMap.getBillIds().stream())
                    .collect(Collectors.toList());
        }
        PrintOperationHelper.printNewTpl(printOperateParam);
        return pkIdList;
    }

    /**
     * Prints with the old templates using oldPrintJobs or oldDefaultTplId. Unlike the new path, it
     * takes no language or extParam, and it parses pkids only for querylist, where they must be
     * JSON text.
     */
    private List<Object> printOldTpl(String printTaskId, Map<String, Object> map) {
        List<Object> pkIdList = new ArrayList<>(10);
        List<PrintJob> printJobs = null;
        String defaultTplId = "";
        String printType = "";
        List<Object> pkIds = new ArrayList<>(10);
        String pageId = (String) map.get("pageid");
        String formId = (String) map.get("formid");
        Object printjobs = map.get("oldPrintJobs");
        if (StringUtils.isNotBlank(printjobs)) {
            printJobs = SerializationUtils.fromJsonStringToList((String) printjobs, PrintJob.class);
        } else {
            defaultTplId = (String) map.get("oldDefaultTplId");
            printType = (String) map.get("printdataprovidertype");
            if (StringUtils.isBlank(defaultTplId)) {
                // With no print jobs and no default template, nothing is printed and an empty list
                // is returned.
                return pkIdList;
            }
            if ("querylist".equals(printType)) {
                pkIds = SerializationUtils.fromJsonStringToList((String) map.get("pkids"), Object.class);
            }
        }
        PrintOperationHelper.PrintOperateParam oldPrintParam =
                new PrintOperationHelper.PrintOperateParam(pageId, formId, printTaskId,
                        printType, defaultTplId, pkIds, printJobs);
        if (printJobs != null) {
            pkIdList = printJobs.stream().flatMap(fMap -> fMap.getBillIds().stream()).collect(Collectors.toList());
        }
        OldPrintOperationHelper.printOldTpl(oldPrintParam);
        return pkIdList;
    }
}
