/*
 * Bridges to a print-condition service class that is loaded by name and called by reflection, and
 * opens the template selection form when the service cannot settle on one template per bill.
 * newPrintCondition calls buildPrintJobByNewCondition and reads status, jobs, unMatchBillIds and
 * unUseTempIds from the returned map. From these it either hands the jobs back for direct printing
 * or opens "bos_selecttemplate" through showSelectPrintNew. Before the form opens, setJob and
 * diffPrintJobs split the jobs into two groups by looking up each template's type. Each reflective
 * call catches every exception, logs it and returns false or an empty map, so callers treat a
 * failure as "no condition" or as a missing status.
 */
package kd.bos.condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 新条件打印工具类
 *
 */
public class PrintConditionUtils {
    private static final Log log = LogFactory.getLog(PrintConditionUtils.class);
    private static final String BOS_NOTEPRINT = "bos-noteprint";
    /**
     * Name of the service class, resolved at runtime through TypesContainer; each reflective
     * helper below creates a fresh instance of it on every call.
     */
    private static final String CLASS_NAME = "kd.bos.print.business.scheme.service.PrintConditionServiceImpl";

    /**
     * A blank id returns false without loading the service. A class that cannot be loaded, a
     * throwing call, or a null result (unboxing it throws inside the try) also yields false.
     */
    public static boolean haveNewPrintCondition(String entityTypeId) {
        if (StringUtils.isBlank(entityTypeId)) {
            return false;
        }
        String className = CLASS_NAME;
        try {
            Class<?> factory = TypesContainer.getOrRegister(className);
            return (Boolean) MethodUtils.invokeMethod(factory.newInstance(), "haveNewPrintCondition", new Object[]{entityTypeId});
        } catch (Exception e) {
            log.error("反射调用服务方法校验单据是否配置新打印条件出异常", e);
            return false;
        }
    }


    /**
     * MethodUtils finds the method by name and matches the positional arguments billFormNumber,
     * pkIds, view, defaultPrinter, caption, wfParams. Any failure, including a missing caption on
     * the view's form config, ends in the catch and returns an empty map.
     */
    public static Map<String, Object> buildPrintJobByNewCondition(IFormView view, String billFormNumber, List<Object> pkIds, Map<String, Object> wfParams, Object defaultPrinter) {
        String className = CLASS_NAME;
        try {
            Class factory = TypesContainer.getOrRegister(className);
            String caption = view.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            Object[] params = {billFormNumber, pkIds, view, defaultPrinter, caption, wfParams};
            return (Map) MethodUtils.invokeMethod(factory.newInstance(), "buildPrintJobByCondition", params);
        } catch (Exception e) {
            log.error("反射调用服务方法构建打印任务出现异常", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns a code with the jobs. -1 means the service failed or its status was not "0". 0 means
     * the selection form was opened. 1 means the jobs can be printed directly. Example: one pk
     * with two matched jobs gives 0 with the print-type choice. Three pks that all match give 1.
     */
    public static Tuple<Integer, List<PrintJob>> newPrintCondition(IFormView view, String billFormNumber, String type,
                                                                   List<Object> pkIds, Object printerId, boolean showSelectPrintForm) {
        Map<String, Object> workflowParam = new HashMap(16);
        // A null printer is sent as an empty string.
        Map<String, Object> result = buildPrintJobByNewCondition(view, billFormNumber, pkIds, workflowParam, printerId == null ? "" : printerId);
        // Status is compared through toString, so a numeric 0 and the string "0" both pass; the
        // empty map from a failed call has no status and falls to -1.
        if (result.get("status") != null && "0".equals(result.get("status").toString())) {
            Object unMatchBillIdObj = result.get("unMatchBillIds");
            Object unUseTempIdObj = result.get("unUseTempIds");
            Object jobObj = result.get("jobs");
            List<PrintJob> jobs = new ArrayList(0);
            List<Object> unMatchBillIds = null;
            List<String> unUseTempIds = null;
            if (unMatchBillIdObj instanceof List) {
                unMatchBillIds = (List) unMatchBillIdObj;
            }
            if (unUseTempIdObj instanceof List) {
                unUseTempIds = (List) unUseTempIdObj;
            }
            if (jobObj instanceof List) {
                // The jobs go through JSON and back to turn whatever element type the service
                // returned into PrintJob instances; without a list, jobs stays empty.
                String jobStr = SerializationUtils.toJsonString(jobObj);
                if (StringUtils.isNotBlank(jobStr)) {
                    jobs = SerializationUtils.fromJsonStringToList(jobStr, PrintJob.class);
                }
            }
            // Any unmatched bill forces the selection form, with an empty matched-template set and
            // no print-type choice.
            if (!CollectionUtils.isEmpty(unMatchBillIds)) {
                showSelectPrintNew(view, billFormNumber, type, jobs, unMatchBillIds, unUseTempIds, new LinkedHashSet(0), false, showSelectPrintForm, pkIds);
                return new Tuple(0, jobs);
            } else if (!CollectionUtils.isEmpty(pkIds) && pkIds.size() == 1 && !CollectionUtils.isEmpty(jobs) && jobs.size() > 1) {
                Set<String> matchIds = new LinkedHashSet(16);

                for (PrintJob job : jobs) {
                    matchIds.add(String.valueOf(job.getTemplateId()));
                }

                showSelectPrintNew(view, billFormNumber, type, jobs, unMatchBillIds, unUseTempIds, matchIds, true, showSelectPrintForm, pkIds);
                return new Tuple(0, jobs);
            } else {
                return new Tuple(1, jobs);
            }
        } else {
            return new Tuple(-1, Collections.emptyList());
        }
    }

    /**
     * Older signature; delegates with showSelectPrintForm set to false.
     */
    @Deprecated
    public static Tuple<Integer, List<PrintJob>> newPrintCondition(IFormView view, String billFormNumber, String type, List<Object> pkIds, Object printerId) {
        return newPrintCondition(view, billFormNumber, type, pkIds, printerId, false);
    }

    public static void showSelectPrintNew(IFormView view, String entityId, String type, List<PrintJob> jobs, List<Object> unMatchBillIds,
                                          List<String> unUseTempIds, Set<String> matchFilterTemplateId, boolean isShowPrintType, boolean showSelectPrintForm, List<Object> sortPkIds) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", entityId);
        String caption = "";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormConfig formConfig = formShowParameter.getFormConfig();
        if (formConfig != null && formConfig.getCaption() != null) {
            caption = formConfig.getCaption().getLocaleValue();
        }
        param.setCustomParam("jobname", caption);
        String text = "";
        // Prompt text: no jobs gives the "no match" message; jobs plus unmatched bills gives the
        // batch message and the split job lists; otherwise it stays empty unless the print-type
        // branch below replaces it.
        if (CollectionUtils.isEmpty(jobs)) {
            text = ResManager.loadKDString("由于打印条件未匹配成功，请选择其他可用的打印模板。", "AbstractPrint_2", "bos-noteprint", new Object[0]);
        } else if (!CollectionUtils.isEmpty(unMatchBillIds)) {
            setJob(jobs, param);
            text = ResManager.loadKDString("批量打印时，存在不满足条件的数据，请选择其他可用的打印模板。", "AbstractPrint_7", "bos-noteprint", new Object[0]);
        }

        param.setCustomParam("text", text);
        param.setCustomParam("invisibleFilterTemplateId", SerializationUtils.toJsonString(unUseTempIds));
        param.setCustomParam("pkids", unMatchBillIds);
        param.setCustomParam("sortPkids", sortPkIds);
        // Unknown types fall back to "printpreview"; showSelectPrintForm is only sent for "print".
        if ("printexportexcel".equals(type)) {
            param.setCustomParam("type", "printexportexcel");
        } else if ("print".equals(type)) {
            param.setCustomParam("type", "print");
            param.setCustomParam("showSelectPrintForm", showSelectPrintForm);
        } else if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(type)) {
            param.setCustomParam("type", PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
        } else {
            param.setCustomParam("type", "printpreview");
        }

        param.setCustomParam("isShowPrintType", isShowPrintType);
        // The multiple-match case overwrites the prompt text and adds the split jobs and the
        // matched template ids as JSON.
        if (isShowPrintType) {
            setJob(jobs, param);
            text = ResManager.loadKDString("由于打印条件匹配多个模板，请选择打印方式。", "AbstractPrint_38", "bos-noteprint", new Object[0]);
            param.setCustomParam("text", text);
            param.setCustomParam("matchFilterTemplateId", SerializationUtils.toJsonString(matchFilterTemplateId));
        }

        param.setCustomParam("from", "newprintcondition");
        view.showForm(param);
    }

    /**
     * Only non-empty groups are set, so the form sees a missing parameter rather than an empty
     * list.
     */
    private static void setJob(List<PrintJob> jobs, FormShowParameter param) {
        Map<String, List<PrintJob>> diffJobs = diffPrintJobs(jobs);
        List<PrintJob> newPrintJobs = diffJobs.get("newPrintJobs");
        if (!CollectionUtils.isEmpty(newPrintJobs)) {
            param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }

        List<PrintJob> oldPrintJobs = diffJobs.get("oldPrintJobs");
        if (!CollectionUtils.isEmpty(oldPrintJobs)) {
            param.setCustomParam("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }

    }

    /**
     * Loads bos_manageprinttpl rows for the jobs' template ids from cache. A job goes to
     * newPrintJobs only when its template's type is "B". Every other job, including one whose
     * template has no row, goes to oldPrintJobs. Jobs with a null template id are dropped.
     * Example: t1 of type B, t2 of type A and t3 with no row give new [t1] and old [t2, t3].
     */
    private static Map<String, List<PrintJob>> diffPrintJobs(List<PrintJob> jobs) {
        List<Object> tplIds = jobs.stream().map(PrintJob::getTemplateId).collect(Collectors.toList());
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl", "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "in", tplIds)});
        // Keyed by template id as a string; if two rows share a template id, the last one read
        // wins.
        Map<String, String> config = new HashMap(16);

        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            config.put(tplId, type);
        }

        List<PrintJob> oldPrintJobs = new ArrayList(10);
        List<PrintJob> newPrintJobs = new ArrayList(10);

        for (PrintJob job : jobs) {
            if (job.getTemplateId() != null) {
                // Uses toString on the template id so it matches the string keys built above.
                String type = config.get(job.getTemplateId().toString());
                if ("B".equals(type)) {
                    newPrintJobs.add(job);
                } else {
                    oldPrintJobs.add(job);
                }
            }
        }

        Map<String, List<PrintJob>> result = new HashMap(2);
        result.put("oldPrintJobs", oldPrintJobs);
        result.put("newPrintJobs", newPrintJobs);
        return result;
    }

    /**
     * Reflective call that returns an empty map on any failure.
     */
    public static Map<Object, List<Object>> getMatchIdsWithTemplate(String billFormNumber, List<Object> pkIds) {
        String className = CLASS_NAME;
        try {
            Class factory = TypesContainer.getOrRegister(className);
            Object[] params = {billFormNumber, pkIds};
            return (Map) MethodUtils.invokeMethod(factory.newInstance(), "getMatchIdsWithTemplate", params);
        } catch (Exception e) {
            log.error("反射调用服务方法构建打印模版映射数据ID出现异常", e);
            return Collections.emptyMap();
        }
    }
}
