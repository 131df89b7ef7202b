/*
 * Picks print templates and printers for the bills of one form and groups the bills into print
 * jobs. It tries up to four stages that share one result: the new print conditions, the user's
 * print setting, the enabled print scheme, and the default template. The stage with the lowest
 * level number that claims the result sets an end level (1 to 4). Each stage returns at once when
 * a level is already set, so only the first stage to claim a level builds jobs. The caller first
 * fills the param, usually through resolveView. After runTplMatcher, getMatcherResult turns the
 * jobs into bill-to-template and template-to-bill maps.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.business.scheme.dao.PrintConditionDao;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;
import kd.bos.print.business.scheme.util.PrintConditionHelpUtils;
import kd.bos.report.IReportView;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.sdk.annotation.SdkPublic;

/**
 * 打印模板匹配工具
 */
@SdkPublic
public class TplMatcherUtil {

    /**
     * Default custom audit value used by the print-after-audit check when the option
     * BOS_AUDIT_CUSTOMAUDITVALUE is not set.
     */
    private static final String AUDIT = "C";
    /**
     * Form whose rows, matched by bizobjid, are counted as earlier prints of a bill when the
     * maximum print count is checked.
     */
    private static final String FORMID_PRINTLOG = "bos_print_logs";
    private static final String PRINTERID = "printerid";
    private static final String TEMPLATEID = "templateid";
    private static final String TEMPLATE = "template";

    /**
     * Keys read from the print-setting map; a non-empty base setting enables matching by bill
     * type, and complex settings hold filter conditions.
     */
    private static final String BASESETTING = "basesetting";
    private static final String COMPLEXSETTING = "complexsetting";

    /**
     * Resource project passed to ResManager for every localized message in this class.
     */
    private static final String BOS_NOTEPRINT = "bos-noteprint";

    private static final Log log = LogFactory.getLog(TplMatcherUtil.class);

    /**
     * Shared lookup state, such as the print setting, the default template and printer, template
     * status and bill data; it is bound to the current param and rebuilt by reset.
     */
    private TplMatcherContext context = new TplMatcherContext();
    /**
     * Inputs for matching: entity id, page id, bill primary keys, pdf name, app id, view type and
     * option; filterByBillParameterCondition can narrow its pkIds.
     */
    private TplMatcherParam param = new TplMatcherParam();
    /**
     * Accumulated outcome shared by all stages: matched jobs, end level, error text and template
     * id lists; a non-zero end level stops the later stages.
     */
    private TplMatcherResult result = new TplMatcherResult();

    /**
     * Replaces the default param from the field initializer and binds it to the context, so the
     * context reads the same object the stages use.
     */
    public TplMatcherUtil(TplMatcherParam param) {
        this.param = param;
        this.context.setParam(param);
    }

    /**
     * 打印模板匹配入口
     *
     * @return
     */
    public TplMatcherResult runTplMatcher() {
        // Reads the new print condition for the entity once and passes it to whichever stage order
        // is chosen, so both orders use the same map.
        String entityId = param.getEntityId();
        Map<String, Object> printConditionMap = PrintConditionDao.getPrintConditionByBillNumber(entityId);
        // The new conditions run first only when a condition exists and its priority is the string
        // "1"; otherwise the print setting goes first.
        boolean psHiPriority = !CollectionUtils.isEmpty(printConditionMap) &&
                ("1".equals(printConditionMap.get("priority")));
        context.setPsHeightPrioriy(psHiPriority);
        if (psHiPriority) {
            defaultMatcher(printConditionMap);
        } else {
            prtSPriorityMatcher(printConditionMap);
        }
        return result;
    }

    /**
     * Print setting, then new condition, then scheme, then default; each call returns early once
     * an earlier stage has set an end level.
     */
    private void prtSPriorityMatcher(Map<String, Object> printConditionMap) {
        buildResultByPrintSetting();
        buildResultByNewPrintCondition(printConditionMap);
        buildResultByScheme();
        buildResultByDefault();
    }

    /**
     * 新条件-打印设置-方案-缺省
     */
    private void defaultMatcher(Map<String, Object> printConditionMap) {
        // Because the result is shared, buildResultByPrintSetting does nothing here if the new
        // conditions already claimed level 1.
        buildResultByNewPrintCondition(printConditionMap);
        buildResultByPrintSetting();
        buildResultByScheme();
        buildResultByDefault();
    }

    /**
     * Runs the full stage chain and turns the shared result into per-bill and per-template maps.
     */
    public MatcherResult runMatcher() {
        TplMatcherResult result = runTplMatcher();
        return getMatcherResult(result);
    }

    /**
     * 根据新打印条件匹配打印任务
     *
     * @return
     */
    public MatcherResult buildMatcherResultByNewPrintCondition() {
        // Runs only the new-condition stage; if the shared result already has an end level, it
        // returns that result unchanged.
        String entityId = param.getEntityId();
        Map<String, Object> printConditionMap = PrintConditionDao.getPrintConditionByBillNumber(entityId);
        TplMatcherResult result = buildResultByNewPrintCondition(printConditionMap);
        return getMatcherResult(result);
    }

    /**
     * 根据打印设置匹配打印任务
     *
     * @return
     */
    public MatcherResult buildMatcherResultByPrintSetting() {
        // Like the other single-stage entry points, this one reuses the shared result, so it
        // returns earlier jobs when a stage has already ended matching.
        TplMatcherResult result = buildResultByPrintSetting();
        return getMatcherResult(result);
    }

    /**
     * 根据打印方案匹配打印任务
     *
     * @return
     */
    public MatcherResult buildMatcherResultByScheme() {
        TplMatcherResult result = buildResultByScheme();
        return getMatcherResult(result);
    }

    /**
     * 使用缺省模板
     *
     * @return
     */
    public MatcherResult buildMatcherResultByDefault() {
        TplMatcherResult result = buildResultByDefault();
        return getMatcherResult(result);
    }

    /**
     * Builds the maps from the matched jobs. Example: pkIds [1,2,3] with one job for template A
     * holding bills [1,2] gives pkTplMap {1:{A},2:{A}}, tplPkMap {A:{1,2}} and unmatched {3}.
     */
    private MatcherResult getMatcherResult(TplMatcherResult result) {
        MatcherResult matcherResult = new MatcherResult();
        matcherResult.setEndMatchLevel(result.getEndMatchLevel());
        List<PrintJob> matchPrintJobs = result.getMatchPrintJob();
        Set<Object> unMatchPkIdSet = new HashSet<>(16);
        matcherResult.setUnMatchPkIdSet(unMatchPkIdSet);
        // With no jobs, every requested primary key is reported unmatched, and both maps stay
        // unset.
        if (CollectionUtils.isEmpty(matchPrintJobs)) {
            unMatchPkIdSet.addAll(param.getPkIds());
            return matcherResult;
        }
        List<Object> tplIds = matchPrintJobs.stream().map(item -> item.getTemplateId())
                .collect(Collectors.toList());
        // Looks up the template type by print template id; config is keyed by the string form of
        // printtplid_id, so a template with no row gets a null type.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl",
                "id,type,printtplid_id", new QFilter[] {new QFilter("PRINTTPLID", "in", tplIds)});
        Map<String, String> config = new HashMap<>(16);
        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            config.put(tplId, type);
        }
        // LinkedHashMaps keep the bills and templates in job order, and one bill can map to
        // several templates when it appears in more than one job.
        Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>(16);
        Map<MatcherTpl, Set<Object>> tplPkMap = new LinkedHashMap<>(16);
        for (PrintJob printJob : matchPrintJobs) {
            // 获取作业参数后，内部已经传入了打印用的模板，这里直接获取就可以了
            Object templateId = printJob.getTemplateId();
            if (ObjectUtils.isEmpty(templateId)) {
                // 如果没有模板ID，直接跳过吧
                continue;
            }
            List<Object> billIds = printJob.getBillIds();
            String tplId = String.valueOf(templateId);
            MatcherTpl matcherTpl = new MatcherTpl();
            matcherTpl.setTplId(tplId);
            matcherTpl.setTplType(config.get(tplId));
            for (Object billId : billIds) {
                // getOrDefault returns a new set when the bill is absent, so the put is needed to
                // store it.
                Set<MatcherTpl> matcherTpls = pkTplMap.getOrDefault(billId, new LinkedHashSet<>(1));
                matcherTpls.add(matcherTpl);
                pkTplMap.put(billId, matcherTpls);
            }
            Set<Object> pkIdSet = tplPkMap.getOrDefault(matcherTpl, new LinkedHashSet<>(16));
            pkIdSet.addAll(billIds);
            tplPkMap.put(matcherTpl, pkIdSet);
        }
        // A requested key counts as unmatched only when no job with a template id listed it.
        for (Object pkId : param.getPkIds()) {
            if (!pkTplMap.containsKey(pkId)) {
                unMatchPkIdSet.add(pkId);
            }
        }
        matcherResult.setPkTplMap(pkTplMap);
        matcherResult.setTplPkMap(tplPkMap);
        matcherResult.setUnMatchPkIdSet(unMatchPkIdSet);
        return matcherResult;
    }

    /**
     * 补全参数
     *
     * @param view
     * @return
     */

    public TplMatcherParam resolveView(IFormView view) {
        // Fills the param from the view: entity id, page id, selected or current primary keys,
        // caption as pdf name, and app id. Call it before running a matcher.
        String entityId = getEntityTypeId(view);
        String pageId = view.getPageId();
        List<Object> pkIds = getPKIds(view);
        String pdfName = getPdfName(view);
        String appId = view.getFormShowParameter().getAppId();

        param.setEntityId(entityId);
        param.setPageId(pageId);
        param.setPkIds(pkIds);
        param.setPdfName(pdfName);
        param.setAppId(appId);
        this.context.setParam(param);

        // The view type is set on the same param object the context already holds, so the context
        // sees it too.
        ViewType viewType = getViewType(view);
        param.setViewType(viewType);
        return param;
    }

    public TplMatcherContext getContext() {
        return this.context;
    }

    /**
     * 获取获取打印任务的视图类型
     *
     * @param view
     * @return
     */
    private ViewType getViewType(IFormView view) {
        // Checks run in this order and the first matching interface wins, so a view that
        // implements IMobileView is reported as MOBILE even if it also implements IMobileListView.
        ViewType viewType = ViewType.OTHER;
        if (view instanceof IMobileView) {
            return ViewType.MOBILE;
        } else if (view instanceof IReportView) {
            return ViewType.REPORT;
        } else if (view instanceof IMobileListView) {
            return ViewType.MOBILE_LIST;
        } else if (view instanceof IBillView) {
            return ViewType.BILL;
        } else if (view instanceof IListView) {
            return ViewType.LIST;
        }
        return viewType;
    }

    /**
     * 获取pdf名称
     *
     * @param view
     * @return
     */
    private String getPdfName(IFormView view) {
        // Returns an empty string when the form config or its caption is missing, so the pdf name
        // is never null.
        String caption = "";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormConfig formConfig = formShowParameter.getFormConfig();
        if (formConfig != null && formConfig.getCaption() != null) {
            caption = formConfig.getCaption().getLocaleValue();
        }
        return caption;
    }

    /**
     * 获取主键id集合, 已考虑打印保存自定义数据的情形
     *
     * @param view
     * @return
     */
    private List<Object> getPKIds(IFormView view) {
        String printPkIds;
        // An explicit JSON list in the option variable printPkIds takes precedence; if parsing it
        // throws, the error is logged and the keys come from the view instead.
        if (param.getOption().containsVariable("printPkIds")
                && StringUtils.isNotBlank(printPkIds = param.getOption().getVariableValue("printPkIds"))) {
            try {
                return SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
            } catch (Exception e) {
                log.error("printPkIds反序列化异常", e);
            }

        }
        // A LinkedHashSet drops duplicate keys and keeps their first-seen order.
        Set<Object> pkIdSet = new LinkedHashSet<>(16);
        if (view instanceof IMobileView) {
            if (view instanceof IMobileListView) {
                // 移动端列表不取主键
            } else {
                Object pkValue = view.getModel().getDataEntity().getPkValue();
                PKFieldProp pkProp = (PKFieldProp)view.getModel().getDataEntityType().getPrimaryKey();
                // A primary-key value that the key's value comparator accepts (compareValue
                // returns true) is not added, so the mobile bill may yield no key.
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    pkIdSet.add(pkValue);
                }
            }
        } else if (view instanceof IListView) {
            // In lists, only the selected rows are used, in selection order.
            ListSelectedRowCollection listSelectedRowCollection = ((IListView)view).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                    Object pkv = listSelectedRow.getPrimaryKeyValue();
                    pkIdSet.add(pkv);
                }
            }
        } else if (view instanceof IReportView) {
            // 报表不取主键
        } else {
            Object pkValue = view.getModel().getDataEntity().getPkValue();
            if (pkValue != null) {
                PKFieldProp pkProp = (PKFieldProp)view.getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    pkIdSet.add(pkValue);
                }
            }
        }
        return new ArrayList<>(pkIdSet);
    }

    /**
     * 获取数据实体类型标识，建议取数据实体ID
     *
     * @param view
     * @return
     */
    public static String getEntityTypeId(IFormView view) {
        // List views use their own entity type id, not the form config's; mobile views read it
        // from the show parameter, which is cast to MobileBillShowParameter.
        String entityTypeId = view.getFormShowParameter().getFormConfig().getEntityTypeId();
        if (view instanceof AbstractListView) {
            return ((AbstractListView)view).getEntityTypeId();
        } else if (view instanceof IMobileView) {
            // The mobile branch requires the show parameter to be a MobileBillShowParameter.
            MobileBillShowParameter mobileParam = (MobileBillShowParameter)view.getFormShowParameter();
            entityTypeId = mobileParam.getFormConfig().getEntityTypeId();
        }
        return entityTypeId;
    }

    /**
     * 使用缺省模板
     *
     * @return
     */
    private TplMatcherResult buildResultByDefault() {
        // Last stage, level 4, reached only when no earlier stage set a level.
        if (this.checkMatcherEnd()) {
            return this.result;
        }
        // The level is set before any job exists, so this stage claims the result even if it
        // produces no jobs.
        this.result.setEndMatchLevel(4);
        List<PrintJob> printJobs = new ArrayList<>(10);
        boolean isContainBillType = isContainBillType();
        // When the view is neither a bill nor a list, or the entity has no bill-type field, one
        // job prints all keys with the context default template, the default printer and an empty
        // name.
        if (!isContainBillType) {
            String tplId = this.context.getDefaultTemplateId();
            String caption = "";
            PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
            jb.setBillIds(this.param.getPkIds());
            jb.setPrinterId(this.context.getDefaultPrinter());
            jb.setTemplateId(tplId);
            jb.setName(caption);
            printJobs.add(jb);
            return setResult(printJobs);
        }
        // 获取过滤后可打印的记录
        List<Object> printablePKIIds = getPrintEnablePKIds();
        // No printable keys leaves an empty job list at level 4 and skips the fallback template
        // below.
        if (CollectionUtils.isEmpty(printablePKIIds)) {
            this.result.setMatchPrintJob(printJobs);
            return result;
        }
        Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
        StringBuilder errorMsg = this.result.getErrorMsg();
        for (Object pkid : printablePKIIds) {
            // Each key is grouped under the default template of its bill type; a key with no such
            // template is skipped.
            String templateId = this.context.getDefaultTemplateByBillType(pkid);
            if (StringUtils.isBlank(templateId)) {
                continue;
            }
            int tplStatus = this.context.getTplStatus(templateId);
            // Only status 1 lets a template print; any other status adds its message and skips the
            // key.
            if (tplStatus != 1) {
                addErrMsgByTplStatus(tplStatus, errorMsg);
                continue;
            }
            if (tplBillIdMap.containsKey(templateId)) {
                tplBillIdMap.get(templateId).add(pkid);
            } else {
                List<Object> pks = new ArrayList<>(1);
                pks.add(pkid);
                tplBillIdMap.put(templateId, pks);
            }
        }
        // tplBillIdMap is a HashMap, so the order of the jobs does not follow the order of the
        // keys.
        for (Map.Entry<Object, List<Object>> entry : tplBillIdMap.entrySet()) {
            PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
            jb.setBillIds(entry.getValue());
            jb.setTemplateId(entry.getKey());
            jb.setName(this.param.getPdfName());
            jb.setPrinterId(this.context.getDefaultPrinter());
            printJobs.add(jb);
        }
        // If every bill was skipped, the printable pks fall back to the context default template.
        if (printJobs.isEmpty()) {
            String tplId = this.context.getDefaultTemplateId();
            String caption = "";
            PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
            jb.setBillIds(printablePKIIds);
            jb.setPrinterId(this.context.getDefaultPrinter());
            jb.setTemplateId(tplId);
            jb.setName(caption);
            printJobs.add(jb);
        }
        return setResult(printJobs);
    }

    private void addErrMsgByTplStatus(int tplStatus, StringBuilder errorMsg) {
        // Status 0 gives the deleted message, 2 the disabled message and 3 the no-permission
        // message; any other value adds nothing.
        if (0 == tplStatus) {
            errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板",
                    "AbstractPrint_22", BOS_NOTEPRINT));
            return;
        }
        if (2 == tplStatus) {
            errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板",
                    "AbstractPrint_23", BOS_NOTEPRINT));
            return;
        }
        if (3 == tplStatus) {
            errorMsg.append(ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。",
                    "AbstractPrint_40",BOS_NOTEPRINT));
        }
    }

    /**
     * 根据打印设置构建打印任务
     *
     * @return
     */
    private TplMatcherResult buildResultByPrintSetting() {
        // Level 2 stage driven by the current user's print setting.
        if (this.checkMatcherEnd()) {
            return this.result;
        }
        Map<String, Object> printSetting = this.context.getPrintSetting();
        // An empty print setting leaves the level at 0, so the next stages still run.
        if (printSetting.isEmpty()) {
            return this.result;
        }
        ViewType viewType = this.param.getViewType();
        // Mobile and report views are handled as soon as any print setting exists, without the
        // user-setting check the PC path needs.
        if (viewType == ViewType.MOBILE) {
            return buildResultForMobile();
        }
        if (viewType == ViewType.REPORT) {
            return buildResultForRpt();
        }
        boolean isExistUserSetting = isExistUserSetting(printSetting);
        // PC bills and lists claim this stage only when a default template id, a base setting or
        // an enabled complex setting exists.
        if (isExistUserSetting) {
            return buildResultForPC();
        }
        // Returning without a level lets the scheme and default stages run.
        return this.result;
    }

    /**
     * 根据当前状态判断匹配是否已经匹配到止，完成了返回true，否则返回false
     */
    private boolean checkMatcherEnd() {
        // 0 means no stage has claimed the result yet; 1 to 4 name the stage that did.
        return this.result.getEndMatchLevel() != 0;
    }

    /**
     * 根据新打印条件构建任务
     *
     * @return
     */
    private TplMatcherResult buildResultByNewPrintCondition(Map<String, Object> printConditionMap) {
        if (checkMatcherEnd()) {
            return this.result;
        }
        // Level 1 stage: splits the bills among template-bound filter conditions, an optional
        // "other" condition, and the print-setting default template.
        String entityId = param.getEntityId();
        Tuple<Boolean, Object> validateResult = PrintConditionHelpUtils.validateCondition(printConditionMap);
        // An invalid condition map leaves the level at 0, so the later stages decide.
        if (!validateResult.item1) {
            return this.result;
        }
        List<ComplexSettingItem> objs = (List<ComplexSettingItem>)validateResult.item2;
        Tuple<StringBuilder, List<String>> checkResult = PrintConditionHelpUtils.checkCondition(objs);
        // Only templates returned by the permission check count, so conditions whose template the
        // user may not use are dropped below.
        List<String> enableTemplates = PrintConditionHelpUtils.checkTemplatePerm(entityId, checkResult.item2);
        // 启用、已设置模板且模板有权限的条件
        List<ComplexSettingItem> availableFilterSetting = objs.stream().filter(
                p -> p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid()) && enableTemplates.contains(p.getFiltertemplateid()))
                .collect(Collectors.toList());
        // 过滤后可打印的单据
        List<PrintJob> jobs = new ArrayList<>(10);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        List<String> unUseTemplateIds = new ArrayList<>(10);
        List<Object> pkIds = this.param.getPkIds();

        String pageId = this.param.getPageId();
        String printerId = this.context.getDefaultPrinter();
        String pdfName = this.param.getPdfName();
        Map<String, Object> printSetting = this.context.getPrintSetting();
        // The print-setting default template is resolved the same way as in buildResultForPC:
        // templateid, else template, else selecttpl; a number is turned into a form id through
        // MetadataDao.
        Object psDefTplId = printSetting.get(TEMPLATEID);
        Object psDefTpl = printSetting.get(TEMPLATE);
        Object psSeleTpl = printSetting.get("selecttpl");
        Object psDefPrinter = printSetting.get(PRINTERID);
        Map<String, Object> wfParams = this.context.getWfParams();
        if (StringUtils.isBlank(psDefTplId)) {
            if (StringUtils.isBlank(psDefTpl)) {
                psDefTpl = psSeleTpl;
            }
            if (StringUtils.isNotBlank(psDefTpl)) {
                Object templateId = MetadataDao.getIdByNumber(psDefTpl.toString(), MetaCategory.Form);
                psDefTplId = templateId;
            }
        }
        // Each filter-type-1 condition queries its own bills, so a bill that meets two conditions
        // is placed in two jobs.
        for (ComplexSettingItem item : availableFilterSetting) {
            Object filterConditionJson = item.getFiltercondition();
            if (StringUtils.isBlank(filterConditionJson)) {
                continue;
            }
            // Conditions whose filter has no rows are skipped, because they would not narrow the
            // query.
            if (item.getFiltertype() == 1) {
                FilterCondition filterCondition = getFilterCondition(filterConditionJson);
                if (null == filterCondition || CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
                    continue;
                }
                FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
                filterBuilder.setTimeService(new TimeService());
                filterBuilder.setUserService(new UserService());
                filterBuilder.buildFilter(true);
                String pkName = dt.getPrimaryKey().getName();
                // The filter is combined with "primary key in pkIds", so only the requested bills
                // can match.
                QFilter[] filters = new QFilter[] {filterBuilder.getQFilter(), new QFilter(pkName, "in", pkIds)};
                Map<Object, DynamicObject> filterObjs =
                    BusinessDataServiceHelper.loadFromCache(entityId, filters);
                if (filterObjs.size() > 0) {
                    List<Object> billIds = new ArrayList<>(filterObjs.keySet());
                    PrintJob job = new PrintJob();
                    job.setPageId(pageId);
                    job.setFormId(entityId);
                    job.setBillIds(billIds);
                    job.setPrinterId(printerId);
                    job.setTemplateId(item.getFiltertemplateid());
                    job.setName(pdfName);
                    job.setWorkFlowParams(wfParams);
                    jobs.add(job);
                }
                // Every filter-type-1 template that reached the query is recorded here, whether or
                // not it matched bills.
                unUseTemplateIds.add(item.getFiltertemplateid());
            }
        }
        // 未匹配模板，并且包含其他
        Optional<ComplexSettingItem> other = availableFilterSetting.stream()
                .filter(o -> o.getFiltertype() == 2).findFirst();
        List<Object> unMatchBillIds = new ArrayList<>(10);
        // The matched set also holds bills already in the result's jobs, so those bills are not
        // sent to "other" or to the default template.
        Set<Object> matchBillIds = getMatchBillIds(jobs);
        // Only the first filter-type-2 condition serves as "other"; it takes every requested bill
        // that no condition matched.
        if (other.isPresent()) {
            ComplexSettingItem otherSetting = other.get();
            if (enableTemplates.contains(otherSetting.getFiltertemplateid())) {
                List<Object> otherMatchIds = new ArrayList<>();
                for (Object id : pkIds) {
                    boolean isMatch = matchBillIds.contains(id);
                    if (!isMatch) {
                        otherMatchIds.add(id);
                    }
                }
                if (!otherMatchIds.isEmpty()) {
                    PrintJob job = new PrintJob();
                    job.setPageId(pageId);
                    job.setFormId(entityId);
                    job.setBillIds(otherMatchIds);
                    job.setPrinterId(printerId);
                    job.setTemplateId(otherSetting.getFiltertemplateid());
                    job.setName(pdfName);
                    job.setWorkFlowParams(wfParams);
                    jobs.add(job);
                }
            }
        } else {
            // Without an "other" condition, the unmatched bills are collected for the default
            // template below.
            for (Object id : pkIds) {
                boolean isMatch = matchBillIds.contains(id);
                if (!isMatch) {
                    unMatchBillIds.add(id);
                }
            }
        }
        // Unmatched bills go to the print-setting default template with the print-setting printer,
        // but only if its status is 1; otherwise they stay in unMatchBillIds.
        if (!CollectionUtils.isEmpty(unMatchBillIds)) {
            // 未匹配的单据使用打印设置中的缺省模板
            int result = this.context.getTplStatus((String) psDefTplId);
            if (result == 1) {
                PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
                jb.setBillIds(unMatchBillIds);
                jb.setPrinterId(psDefPrinter);
                jb.setTemplateId(psDefTplId);
                jb.setName(this.param.getPdfName());
                jobs.add(jb);
                unMatchBillIds = new ArrayList<>(10);
            }
        }
        // Once the condition map is valid, level 1 is set even when no job was built, so the later
        // stages are skipped. Example: keys [1,2,3], condition A matches [1], no "other", default
        // status 1: the jobs are A:[1] and default:[2,3].
        this.result.setEndMatchLevel(1);
        setResult(jobs);
        this.result.setUnMatchBillIds(unMatchBillIds);
        this.result.setUnUseTempIds(unUseTemplateIds);
        return this.result;
    }

    private FilterCondition getFilterCondition(Object filterConditionJson) {
        FilterCondition filterCondition;
        // A JSON string is parsed directly; any other object is first serialized to JSON and then
        // parsed into a FilterCondition.
        if (filterConditionJson instanceof String) {
            filterCondition = SerializationUtils.fromJsonString((filterConditionJson).toString(), FilterCondition.class);
        } else {
            filterCondition = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(filterConditionJson),
                    FilterCondition.class);
        }
        return filterCondition;
    }

    /**
     * 移动端构建匹配结果
     *
     * @return
     */
    private TplMatcherResult buildResultForMobile() {
        // Mobile: one job with all keys, the print-setting printer and the context default
        // template; the template status is not checked.
        this.result.setEndMatchLevel(2);
        Map<String, Object> printSetting = this.context.getPrintSetting();
        List<PrintJob> mjobs = new ArrayList<>(10);

        List<Object> pkIds = this.param.getPkIds();
        Object defaultPrinter = printSetting.get(PRINTERID);
        String defaultTemplateId = this.context.getDefaultTemplateId();
        PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
        jb.setBillIds(pkIds);
        jb.setPrinterId(defaultPrinter);
        jb.setTemplateId(defaultTemplateId);
        jb.setName(this.param.getPdfName());
        mjobs.add(jb);
        setResult(mjobs);
        return this.result;
    }

    /**
     * 报表构建匹配结果
     *
     * @return
     */
    private TplMatcherResult buildResultForRpt() {
        // Report: the level is set first, so a blank or unusable default template still ends
        // matching, with no job.
        this.result.setEndMatchLevel(2);
        List<PrintJob> printJobs = new ArrayList<>(10);
        Map<String, Object> printSetting = this.context.getPrintSetting();
        Object defaultPrinter = printSetting.get(PRINTERID);
        String defaultTemplateId = this.context.getDefaultTemplateId();
        if (StringUtils.isBlank(defaultTemplateId)) {
            return this.result;
        }
        int res = this.context.getTplStatus(defaultTemplateId);
        // A report job carries no bill ids, only the template, printer and name.
        if (res == 1) {
            PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
            jb.setPrinterId(defaultPrinter);
            jb.setTemplateId(defaultTemplateId);
            jb.setName(this.param.getPdfName());
            printJobs.add(jb);
            setResult(printJobs);
            return this.result;
        }
        StringBuilder errorMsg = this.result.getErrorMsg();
        if (0 == res) {
            errorMsg.append(ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_10",BOS_NOTEPRINT));
        } else if (2 == res) {
            errorMsg.append(ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_11", BOS_NOTEPRINT));
        } else if (3 == res){
            errorMsg.append(ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。",
                    "AbstractPrint_40", BOS_NOTEPRINT));
        }
        return this.result;
    }

    /**
     * PC端根据打印设置构建匹配结果
     *
     * @return
     */
    private TplMatcherResult buildResultForPC() {
        // Three PC paths in order: enabled complex filter settings, then templates per bill type
        // from the base setting, then the default template.
        Map<String, Object> printSetting = this.context.getPrintSetting();
        List<PrintJob> pcJobs = new ArrayList<>(10);
        Object defaultPrinter = printSetting.get(PRINTERID);
        Object defaultTemplateId = printSetting.get(TEMPLATEID);
        Object defaultTemplate = printSetting.get(TEMPLATE);
        Object selectTpl = printSetting.get("selecttpl");
        Object complexSettingJson = printSetting.get(COMPLEXSETTING);
        Object baseSetting = printSetting.get(BASESETTING);
        boolean hasEnableComplexSetting = false;
        // These items have the form-plugin ComplexSettingItem type, which differs from the
        // scheme-entity type used by buildResultByNewPrintCondition.
        List<kd.bos.form.plugin.print.ComplexSettingItem> objs = new ArrayList<>(10);
        StringBuilder errorMsg = this.result.getErrorMsg();
        if (!ObjectUtils.isEmpty(complexSettingJson)) {
            objs = getComplexSettingItems(complexSettingJson);
            hasEnableComplexSetting = objs.stream().anyMatch(p -> p.isEnable());
        }
        // Any enabled complex setting makes the filters decide alone; the base setting and the
        // default template are then ignored.
        if (hasEnableComplexSetting) {
            this.result.setEndMatchLevel(2);
            List<kd.bos.form.plugin.print.ComplexSettingItem> availableFilterSetting = objs.stream()
                    .filter(p -> p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid()))
                    .collect(Collectors.toList());
            // Enabled settings that all lack a template end matching at level 2 with an error and
            // no jobs.
            if (CollectionUtils.isEmpty(availableFilterSetting)) {
                errorMsg.append(ResManager.loadKDString("已启用打印的高级设置，但未设置打印模板，请到【打印设置】-【高级】中重新设置。",
                        "AbstractPrint_14",BOS_NOTEPRINT));
                return errorResult();
            }
            // 过滤后可打印的单据
            pcJobs = getPrintJobByFilter(availableFilterSetting, null, defaultPrinter);
            // Messages explain an empty outcome only when the filter step added no error of its
            // own; the jobs are returned either way.
            if (CollectionUtils.isEmpty(pcJobs) && errorMsg.length() == 0) {
                Optional<kd.bos.form.plugin.print.ComplexSettingItem> other = objs.stream()
                        .filter(o -> o.getFiltertype() == 2).findFirst();
                if (other.isPresent()) {
                    kd.bos.form.plugin.print.ComplexSettingItem item = other.get();
                    if (StringUtils.isBlank(item.getFiltertemplateid())) {
                        errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，并且类型为【其它】的条件没有设置打印模板，请检查单据或重新设置【打印设置】。",
                                "AbstractPrint_12", BOS_NOTEPRINT));
                    } else {
                        errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。",
                                "AbstractPrint_13", BOS_NOTEPRINT));
                    }
                } else {
                    errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。",
                            "AbstractPrint_13", BOS_NOTEPRINT));
                }
                return setResult(pcJobs);
            }
            return setResult(pcJobs);
        }

        // 获取单据类型对应的打印模板
        if (!ObjectUtils.isEmpty(baseSetting)) {
            // The bill-type path applies only to BILL or LIST views of entities that have a
            // bill-type field.
            boolean isContainBillType = isContainBillType();
            if (isContainBillType) {
                List<Object> printenablePKIds = getPrintEnablePKIds();
                // Audit, print-count or disabled-type text stops this path without setting a
                // level, so the scheme and default stages run next.
                if (errorMsg.length() != 0) {
                    return this.result;
                }
                if (!printenablePKIds.isEmpty()) {
                    pcJobs = getPrintJobByBillType(printenablePKIds);
                }
                if (!pcJobs.isEmpty()) {
                    this.result.setEndMatchLevel(2);
                    setResult(pcJobs);
                    return this.result;
                }
            }
        }

        // Same resolution order as the new-condition stage: templateid, else template, else
        // selecttpl, with a number mapped to an id.
        if (StringUtils.isBlank(defaultTemplateId)) {
            if (StringUtils.isBlank(defaultTemplate)) {
                defaultTemplate = selectTpl;
            }
            if (StringUtils.isNotBlank(defaultTemplate)) {
                Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                defaultTemplateId = templateId;
            }
        }
        // Resolving a template claims level 2 whatever its status; only status 1 builds a job for
        // the printable keys.
        if (StringUtils.isNotBlank(defaultTemplateId)) {
            this.result.setEndMatchLevel(2);
            int result = this.context.getTplStatus((String) defaultTemplateId);
            if (result == 1) {
                List<Object> printenablePKIds = getPrintEnablePKIds();
                PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
                jb.setBillIds(printenablePKIds);
                jb.setPrinterId(defaultPrinter);
                jb.setTemplateId(defaultTemplateId);
                jb.setName(this.param.getPdfName());
                pcJobs.add(jb);
            } else if (result == 0) {
                // Deleted and disabled messages are added only when no earlier message exists; the
                // no-permission message is always appended.
                if (errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板",
                            "AbstractPrint_15", BOS_NOTEPRINT));
                }
            } else if (3 == result) {
                errorMsg.append(ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。",
                        "AbstractPrint_40", BOS_NOTEPRINT));
            } else {
                if (errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板",
                            "AbstractPrint_16",BOS_NOTEPRINT));
                }
            }
        }
        return setResult(pcJobs);
    }

    /**
     * Updates unMatchBillIds in place: a key not in matchBillIds is appended and a matched key is
     * removed.
     */
    private void refreshUnMatchBillIds(List<Object> pkIds, Set<Object> matchBillIds, List<Object> unMatchBillIds) {
        for (Object id : pkIds) {
            boolean isMatch = matchBillIds.contains(id);
            if (!isMatch) {
                unMatchBillIds.add(id);
            } else {
                if (!CollectionUtils.isEmpty(unMatchBillIds) && unMatchBillIds.contains(id)) {
                    unMatchBillIds.remove(id);
                }
            }
        }
    }

    /**
     * 根据单据类型取打印任务
     *
     * @return
     */
    private List<PrintJob> getPrintJobByBillType(List<Object> pkids) {
        // Chooses a template for each key from the print setting, then the bill type's default,
        // then the context default, and groups keys per usable template.
        List<PrintJob> bJobs = new ArrayList<>(10);
        Map<String, Object> printSetting = this.context.getPrintSetting();
        Map<Long, DynamicObject> billTypeObjCache = this.context.getBillTypeObjCache();
        Map<Object, Long> billidToBillTypeId = this.context.getBillIdToBillTypeId();
        // The matcher is given the context's caches of bill types and bill-to-type ids, so keys
        // missing from those caches may get no template here.
        PrintTemplateMatcher printTemplateMatcher =
            new PrintTemplateMatcher(printSetting, billTypeObjCache, billidToBillTypeId, true);
        Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
        for (Object pkid : pkids) {
            // A key whose templates are all blank is skipped without any message.
            Object templateId = printTemplateMatcher.getTemplateBySetting(pkid);
            if (StringUtils.isBlank(templateId)) {
                templateId = printTemplateMatcher.getTemplateByDefault(pkid);
            }
            if (StringUtils.isBlank(templateId)) {
                templateId = this.context.getDefaultTemplateId();
            }
            if (StringUtils.isNotBlank(templateId)) {
                int tplStatus = this.context.getTplStatus(String.valueOf(templateId));
                StringBuilder errorMsg = this.result.getErrorMsg();
                if (tplStatus == 1) {
                    if (tplBillIdMap.containsKey(templateId)) {
                        tplBillIdMap.get(templateId).add(pkid);
                    } else {
                        List<Object> pks = new ArrayList<>(1);
                        pks.add(pkid);
                        tplBillIdMap.put(templateId, pks);
                    }
                } else {
                    addErrMsgByTplStatus(tplStatus, errorMsg);
                }
            }
        }
        for (Map.Entry<Object, List<Object>> entry : tplBillIdMap.entrySet()) {
            PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
            jb.setBillIds(entry.getValue());
            jb.setTemplateId(entry.getKey());
            jb.setName(this.param.getPdfName());
            // Jobs use the context default printer, not the printer passed by buildResultForPC.
            jb.setPrinterId(this.context.getDefaultPrinter());
            bJobs.add(jb);
        }
        return bJobs;
    }

    /**
     * 打印的单据包含单据类型
     *
     * @return
     */
    protected boolean isContainBillType() {
        // Returns false for any view other than BILL or LIST; otherwise the entity type is cast to
        // BillEntityType and must name a bill-type field.
        ViewType viewType = param.getViewType();
        if (viewType != ViewType.BILL && viewType != ViewType.LIST) {
            return false;
        }
        BillEntityType billDT = (BillEntityType)EntityMetadataCache.getDataEntityType(this.param.getEntityId());
        return StringUtils.isNotBlank(billDT.getBillType());
    }

    /**
     * 根据过滤条件过滤单据
     *
     * @param printCondition
     * @return
     */
    public List<Object> filterByBillParameterCondition(String printCondition) {
        // A blank condition returns pkIds unchanged. Otherwise the param's pkIds are replaced by
        // the matching keys, so every later stage sees the narrower list.
        if (StringUtils.isBlank(printCondition)) {
            return this.param.getPkIds();
        }
        String entityId = param.getEntityId();
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(printCondition, FilterCondition.class);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
        filterBuilder.buildFilter(true);
        QFilter qfFormBillParameter = filterBuilder.getQFilter();
        // A condition that builds no QFilter leaves the keys unchanged.
        if (qfFormBillParameter != null) {
            QFilter[] filters = new QFilter[2];
            filters[0] = qfFormBillParameter;
            List<Object> pkIds = this.param.getPkIds();
            filters[1] = new QFilter(dt.getPrimaryKey().getName(), "in", pkIds);
            Map<Object, DynamicObject> filterObjs =
                BusinessDataServiceHelper.loadFromCache(entityId, filters);
            List<Object> filterPkList = new ArrayList<Object>(10);
            Set<Object> idSet = filterObjs.keySet();
            // Walking pkIds instead of the loaded map keeps the caller's order. Example: keys
            // [5,3,9] where 3 and 5 match give [5,3].
            for (Object pkId : pkIds) {
                if (idSet.contains(pkId)) {
                    filterPkList.add(pkId);
                }
            }
            this.param.setPkIds(filterPkList);
        }
        return this.param.getPkIds();
    }

    /**
     * 获取打印条件
     *
     * @return
     */
    public String getBillParameterCondition() {
        // Returns null when the context has no bill parameter object.
        DynamicObject obj = this.context.getBillParameter();
        if (obj == null) {
            return null;
        }
        String printCondition = obj.getString("printconditionvalue");
        return printCondition;
    }

    /**
     * 获取过滤后可以打印的单据
     *
     * @return
     */
    private List<Object> getPrintEnablePKIds() {
        // A non-blank bill parameter condition takes precedence over the bill-type checks.
        ViewType viewType = this.param.getViewType();

        String entityTypeId = this.param.getEntityId();
        BillEntityType billDT = (BillEntityType)EntityMetadataCache.getDataEntityType(entityTypeId);
        String billTypeFieldKey = billDT.getBillType();
        String billStatusFieldKey = billDT.getBillStatus();

        String printCondition = getBillParameterCondition();
        if (StringUtils.isNotBlank(printCondition)) {
            return filterByBillParameterCondition(printCondition);
        } else {
            // Entities without a status field or a bill-type field, and views other than LIST or
            // BILL, keep all keys.
            if (StringUtils.isBlank(billStatusFieldKey) || StringUtils.isBlank(billTypeFieldKey)) {
                return this.param.getPkIds();
            }
            if (viewType != ViewType.LIST && viewType != ViewType.BILL) {
                return this.param.getPkIds();
            }
            return filterPkIdByBillType(billDT, billTypeFieldKey);
        }
    }

    /**
     * 根据单据类型过滤Pkid
     *
     * @param billDT
     * @param billTypeFieldKey
     * @return
     */
    private List<Object> filterPkIdByBillType(BillEntityType billDT, String billTypeFieldKey) {
        // Walks the context's bill data map, not param.pkIds, so the output follows that map's
        // order and holds only bills loaded into it.
        List<Object> printEnableIds = new ArrayList<>(10);

        Map<Object, String> pkStatusMap = this.context.getBillPkAndStatusMap();
        Map<Object, DynamicObject> billDataMap = this.context.getBillDataMap();
        Set<Object> pks = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> entry : billDataMap.entrySet()) {
            Object pkValue = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            DynamicObject billTypeDy = dynamicObject.getDynamicObject(billTypeFieldKey);
            String billStatus = pkStatusMap.get(pkValue);
            String billNo = dynamicObject.getString(billDT.getBillNo());
            if (pks.contains(pkValue)) {
                continue;
            }
            pks.add(pkValue);
            // A bill without a bill type or a status always passes; otherwise isBillPrintEnable
            // decides and may add error text.
            if (billTypeDy != null && !StringUtils.isBlank(billStatus)
                    && !isBillPrintEnable((Long)billTypeDy.getPkValue(), billStatus, pkValue, billNo)) {
                continue;
            }
            if (printEnableIds.contains(pkValue)) {
                continue;
            }
            // 符合校验可以打印
            printEnableIds.add(pkValue);
        }
        // After the walk, names of disabled bill types from the context are added to the message,
        // whether or not any bill passed.
        addUnEnableBillTypeTips();
        return printEnableIds;
    }

    /**
     * 更新验证提示信息
     *
     * @param billTypeId
     * @param billStatus
     * @param billNo
     * @return
     */
    private boolean isBillPrintEnable(Long billTypeId, String billStatus, Object pkId, String billNo) {
        // An empty type cache or an unknown type id lets the bill print; the unknown case is only
        // logged.
        Map<Long, DynamicObject> billTypeObjCache = this.context.getBillTypeObjCache();
        if (CollectionUtils.isEmpty(billTypeObjCache)) {
            return true;
        }
        DynamicObject billTypeObj = billTypeObjCache.get(billTypeId);
        if (billTypeObj == null) {
            log.error("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
            return true;
        }

        // 校验单据状态
        if (StringUtils.isBlank(billStatus)) {
            return true;
        }

        boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");
        boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
        int maxPrintCount = billTypeObj.getInt("maxprintcount");
        OperateOption option = this.param.getOption();
        String bosAuditOpencustomCheckAudit =
            option.getVariableValue("BOS_AUDIT_OPENCUSTOMCHECKAUDIT", "0");
        StringBuilder errorMsg = this.result.getErrorMsg();
        // The audit check runs only when the option BOS_AUDIT_OPENCUSTOMCHECKAUDIT is "0" (its
        // default) and the bill type sets printafteraudit.
        if ("0".equals(bosAuditOpencustomCheckAudit) && printAfterAudit) {
            // 校验自定义状态
            String customAuditValue = option.getVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", AUDIT);
            boolean match;
            // When the audit value equals "C", ignoring case, the status must equal it exactly;
            // otherwise the value is a comma-separated list, and matching any entry passes.
            if (AUDIT.equalsIgnoreCase(customAuditValue)) {
                match = customAuditValue.equals(billStatus);
            } else {
                String[] customAuditArr = customAuditValue.split(",");
                match = isContainInCustomAuditArr(customAuditArr, billStatus);
            }
            if (!match) {
                // If the message already names this bill number, the bill is refused without
                // changing the text, so repeated calls do not repeat the number.
                if (errorMsg.toString().contains(
                        ResManager.loadKDString("[单据%1$s]", "AbstractPrint_45", BOS_NOTEPRINT, billNo))) {
                    return false;
                }
                // When a not-audited message exists, the localized "and" becomes the list mark 、
                // and the closing not-audited phrase gets "[bill <billNo>]" inserted before it,
                // adding this bill to one sentence; otherwise a new sentence naming the bill type
                // and bill is built.
                String auditErrMsg =
                    errorMsg.toString().contains(ResManager.loadKDString("未审核", "AbstractPrint_0", BOS_NOTEPRINT)) ?
                        errorMsg.toString().replace(ResManager.loadKDString("和", "AbstractPrint_1", BOS_NOTEPRINT), "、").replace(
                            ResManager.loadKDString("未审核。", "AbstractPrint_31", BOS_NOTEPRINT),
                            String.format(ResManager.loadKDString("[单据%1$s]未审核。", "AbstractPrint_30", BOS_NOTEPRINT), billNo))
                        : String.format(ResManager.loadKDString("单据类型“%1$s”中设置了“审核后打印”，而[单据%2$s]未审核。",
                            "AbstractPrint_18", BOS_NOTEPRINT), billTypeObj.getLocaleString("name").getLocaleValue(), billNo);
                // The whole buffer is replaced by the merged text, so any earlier unrelated
                // messages are dropped.
                errorMsg.delete(0, errorMsg.length()).append(auditErrMsg);
                return false;
            }
        }
        // Refuses the bill when its logged print count has reached the limit. Example:
        // maxprintcount 3 with 3 log rows gives 3 <= 3, so the bill is blocked and a message is
        // appended.
        if (controlPrintCount) {
            if (maxPrintCount <= this.currentPrintCount(pkId)) {
                errorMsg.append(ResManager.loadKDString("单据类型", "AbstractPrint_17",BOS_NOTEPRINT))
                    .append('“').append(billTypeObj.getLocaleString("name").getLocaleValue()).append('”')
                    .append(ResManager.loadKDString("中设置了“最大打印次数”", "AbstractPrint_20", BOS_NOTEPRINT))
                    .append(maxPrintCount)
                    .append(ResManager.loadKDString("次，当前单据", "AbstractPrint_26", BOS_NOTEPRINT)).append("“")
                    .append(billNo).append("”")
                    .append(ResManager.loadKDString("已到达最大打印次数。", "AbstractPrint_27", BOS_NOTEPRINT));
                return false;
            }
        }
        return true;
    }

    /**
     * 插入单据类型提示
     */
    private void addUnEnableBillTypeTips() {
        // Disabled bill type names are joined with the full-width comma into one message.
        Set<String> unEnableBillType = context.getUnEnableBillType();
        if (!unEnableBillType.isEmpty()) {
            result.getErrorMsg().append(String.format(
                ResManager.loadKDString("单据类型%s已经被禁用。", "AbstractPrint_42", BOS_NOTEPRINT),
                StringUtils.join(unEnableBillType.toArray(), "，")));
        }

    }

    /**
     * 状态转数组包含判断
     *
     * @param arr
     * @param status
     * @return
     */
    private static boolean isContainInCustomAuditArr(String[] arr, String status) {
        // A null or empty array never matches.
        if (arr == null || arr.length == 0) {
            return false;
        }
        // A null element counts as a match for any status; otherwise the status must equal the
        // element exactly.
        for (String s : arr) {
            // 兼容自定义状态和审核状态
            if (status != null && status.equals(s)) {
                return true;
            } else if (s == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前打印次数
     *
     * @param pkid
     * @return
     */
    private int currentPrintCount(Object pkid) {
        // Counts the log rows whose bizobjid equals the key's string form; a null query result
        // counts as 0.
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("bizobjid", "=", pkid.toString());
        DynamicObjectCollection printCount = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
        return printCount != null ? printCount.size() : 0;
    }

    /**
     * Accepts either a JSON string or an object, which is serialized to JSON first, and returns
     * the parsed list of settings.
     */
    private List<kd.bos.form.plugin.print.ComplexSettingItem> getComplexSettingItems(Object complexSettingJson) {
        List<kd.bos.form.plugin.print.ComplexSettingItem> objs;
        if (complexSettingJson instanceof String) {
            objs = SerializationUtils.fromJsonStringToList(complexSettingJson.toString(),
                    kd.bos.form.plugin.print.ComplexSettingItem.class);
        } else {
            objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSettingJson),
                    kd.bos.form.plugin.print.ComplexSettingItem.class);
        }
        return objs;
    }

    private List<PrintJob> getPrintJobByFilter(List<kd.bos.form.plugin.print.ComplexSettingItem> objs,
        Map<String, Object> wfParams, Object defaultPrinter) {
        // Shared by the PC print setting and the scheme stage. It builds one job per matching
        // filter-type-1 item, then optionally an "other" job, and records template ids on the
        // result.
        List<PrintJob> fJobs = new ArrayList<>();
        String entityTypeId = this.param.getEntityId();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
        Iterator<kd.bos.form.plugin.print.ComplexSettingItem> iterator = objs.iterator();
        List<Object> pkIds = this.param.getPkIds();
        StringBuilder errorMsg = this.result.getErrorMsg();
        while (iterator.hasNext()) {
            kd.bos.form.plugin.print.ComplexSettingItem item = iterator.next();
            Object filterConditionJson = item.getFiltercondition();
            // Items without a condition or not of filter type 1 are ignored in this loop; filter
            // type 2 is handled after it.
            if (StringUtils.isNotBlank(filterConditionJson) && item.getFiltertype() == 1) {
                String tplId = item.getFiltertemplateid();
                int tplStatus = this.context.getTplStatus(tplId);
                // Statuses 0, 2 and 3 skip the item with a message; any other status, 1 included,
                // goes on to query.
                if (0 == tplStatus) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板",
                            "AbstractPrint_19",BOS_NOTEPRINT));
                    continue;
                } else if (2 == tplStatus) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板",
                            "AbstractPrint_21",BOS_NOTEPRINT));
                    continue;
                } else if (3 == tplStatus) {
                    errorMsg.append(ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。",
                            "AbstractPrint_40",BOS_NOTEPRINT));
                    continue;
                }

                FilterCondition filterCondition = getFilterCondition(filterConditionJson);
                FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
                filterBuilder.setTimeService(new TimeService());
                filterBuilder.setUserService(new UserService());
                filterBuilder.buildFilter(true);
                String pkName = dt.getPrimaryKey().getName();
                QFilter[] filters = new QFilter[] {filterBuilder.getQFilter(), new QFilter(pkName, "in", pkIds)};
                Map<Object, DynamicObject> filterObjs =
                    BusinessDataServiceHelper.loadFromCache(entityTypeId, filters);
                // All matching keys go into one job with the given printer and workflow params, in
                // the loaded map's key order.
                if (filterObjs.size() > 0) {
                    PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
                    List<Object> billIds = new ArrayList<>(filterObjs.keySet());
                    jb.setBillIds(billIds);
                    jb.setPrinterId(defaultPrinter);
                    jb.setTemplateId(tplId);
                    jb.setName(this.param.getPdfName());
                    jb.setWorkFlowParams(wfParams);
                    fJobs.add(jb);
                }
                // 部分单据不满足条件
                if (filterObjs.size() < pkIds.size()) {
                    // Example: 5 requested keys with 3 matches is a partial match, so the template
                    // is recorded as invisible and later added to the unused ids.
                    this.result.getInvisibleFilterTemplateId().add(item.getFiltertemplateid());
                }
            }
        }
        // 未匹配模板，并且包含其他
        Optional<kd.bos.form.plugin.print.ComplexSettingItem> other = objs.stream()
                .filter(o -> o.getFiltertype() == 2).findFirst();
        // The first filter-type-2 item acts as "other"; a blank template makes it add nothing.
        if (other.isPresent()) {
            kd.bos.form.plugin.print.ComplexSettingItem item = other.get();
            String tplId = item.getFiltertemplateid();
            if (StringUtils.isNotBlank(tplId)) {
                int result = this.context.getTplStatus(tplId);
                if (0 == result) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板",
                            "AbstractPrint_19",BOS_NOTEPRINT));
                } else if (2 == result) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板",
                            "AbstractPrint_21",BOS_NOTEPRINT));
                } else if (3 == result) {
                    errorMsg.append(ResManager.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。",
                            "AbstractPrint_40",BOS_NOTEPRINT));
                } else {
                    // "Other" takes keys matched neither by these jobs nor by jobs already in the
                    // result; with none left, no job is added.
                    Set<Object> matchBillIds = getMatchBillIds(fJobs);
                    List<Object> otherMatchIds = new ArrayList<>();
                    for (Object id : pkIds) {
                        boolean isMatch = matchBillIds.contains(id);
                        if (!isMatch) {
                            otherMatchIds.add(id);
                        }
                    }
                    if (!otherMatchIds.isEmpty()) {
                        PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
                        jb.setBillIds(otherMatchIds);
                        jb.setPrinterId(defaultPrinter);
                        jb.setTemplateId(tplId);
                        jb.setName(this.param.getPdfName());
                        fJobs.add(jb);
                    }
                }
            }
        } else {
            // Without "other", the unmatched list kept on the result is updated in place.
            Set<Object> matchBillIds = getMatchBillIds(fJobs);
            List<Object> unMatchBillIds = this.result.getUnMatchBillIds();
            refreshUnMatchBillIds(pkIds, matchBillIds, unMatchBillIds);
        }
        // Each built job's template id is recorded as a matched filter template, "other" included.
        for (PrintJob fJob : fJobs) {
            String tplId = String.valueOf(fJob.getTemplateId());
            this.result.getMatchFilterTemplateId().add(tplId);
        }
        this.result.getUnUseTempIds().addAll(this.result.getInvisibleFilterTemplateId());
        return fJobs;
    }

    public Set<Object> getMatchBillIds(List<PrintJob> fJobs) {
        // Returns the union of the given jobs' bills and the bills already in the result's matched
        // jobs.
        Set<Object> matchBillIds = new HashSet<>(16);
        fJobs.forEach(job -> matchBillIds.addAll(job.getBillIds()));
        // 包含已匹配结果中的单据
        List<PrintJob> matchPrintJob = this.result.getMatchPrintJob();
        matchPrintJob.forEach(j -> matchBillIds.addAll(j.getBillIds()));
        return matchBillIds;
    }

    /**
     * 根据打印方案构建匹配结果
     *
     * @return
     */
    private TplMatcherResult buildResultByScheme() {
        // Level 3 stage driven by the enabled print scheme from the context.
        if (checkMatcherEnd()) {
            return this.result;
        }
        DynamicObject preferenceScheme = this.context.getEnableScheme();
        // With no enabled scheme, the matched jobs are cleared but no level is set, so the default
        // stage still runs.
        if (preferenceScheme == null) {
            return errorResult();
        }
        // From here every branch, errors included, ends matching at level 3.
        this.result.setEndMatchLevel(3);
        List<PrintJob> jobs = new ArrayList<>(10);
        Object printer = preferenceScheme.get("defaulcloudprinter_id");
        Object template = preferenceScheme.get("defaulttemplate");
        // These scheme fields are passed to the jobs as workflow params; the keys are the field
        // names read from the scheme.
        Map<String, Object> wfParams = new HashMap<>();
        wfParams.put("approveline", preferenceScheme.get("approveline"));
        wfParams.put("ordertype", preferenceScheme.get("ordertype"));
        wfParams.put("includesubmit", preferenceScheme.get("includesubmit"));
        wfParams.put("includeimage", preferenceScheme.get("includeimage"));
        StringBuilder errorMsg = this.result.getErrorMsg();
        DynamicObjectCollection complexSetting = preferenceScheme.getDynamicObjectCollection(COMPLEXSETTING);
        // Without complex rows, the scheme default template must exist and have status 1;
        // otherwise the error clears the jobs.
        if (complexSetting.isEmpty()) {
            if (ObjectUtils.isEmpty(template)) {
                errorMsg.append(
                    ResManager.loadKDString("已配置打印方案，但未设置打印模板，请重新设置。", "AbstractPrint_24", BOS_NOTEPRINT));
                return errorResult();
            }
            int tplStatus = this.context.getTplStatus(template.toString());
            if (tplStatus != 1) {
                addErrMsgByTplStatus(tplStatus, errorMsg);
                return errorResult();
            }
            PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
            jb.setBillIds(this.param.getPkIds());
            jb.setPrinterId(printer);
            jb.setTemplateId(template);
            jb.setName(this.param.getPdfName());
            jb.setWorkFlowParams(wfParams);
            jobs.add(jb);
            return setResult(jobs);
        } else {
            boolean isExistEnableFilter = false;
            List<kd.bos.form.plugin.print.ComplexSettingItem> filters = new ArrayList<>(10);
            // Only checked rows with a template become filter items; a checked row without a
            // template only sets isExistEnableFilter.
            for (Iterator iterator = complexSetting.iterator(); iterator.hasNext();) {
                DynamicObject complexSettingRow = (DynamicObject)iterator.next();
                String filterTemplateId = complexSettingRow.getString("filtertemplateid");
                boolean isEnable = complexSettingRow.getBoolean("ischecked");
                if (isEnable) {
                    isExistEnableFilter = true;
                }
                if (isEnable && StringUtils.isNotBlank(filterTemplateId)) {
                    kd.bos.form.plugin.print.ComplexSettingItem item = new kd.bos.form.plugin.print.ComplexSettingItem();
                    item.setEnable(true);
                    item.setFiltercondition(complexSettingRow.getString("filtercondition"));
                    item.setFiltername(complexSettingRow.getString("filtername"));
                    item.setFiltertemplateid(complexSettingRow.getString("filtertemplateid"));
                    item.setFiltertype(complexSettingRow.getInt("filtertype"));
                    filters.add(item);
                }
            }
            if (!filters.isEmpty()) {
                // 过滤后可打印的单据
                jobs = getPrintJobByFilter(filters, wfParams, printer);
                // An empty outcome without a more specific error from the filter step gets a
                // generic scheme message and clears the jobs.
                if (jobs.isEmpty() && errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印方案。",
                            "AbstractPrint_32", BOS_NOTEPRINT));
                    return errorResult();
                }
                return setResult(jobs);
            } else {
                // Checked rows that all lack templates are an error, because the scheme default
                // template would bypass them.
                if (isExistEnableFilter) {
                    errorMsg.append(ResManager.loadKDString("打印方案中存在已启用但未设置模板的过滤条件，请检查并进行设置。",
                            "AbstractPrint_25", BOS_NOTEPRINT));
                    return errorResult();
                }
                // With no checked rows, all keys print with the scheme default template and
                // printer; its status is not checked here.
                PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
                jb.setBillIds(this.param.getPkIds());
                jb.setPrinterId(printer);
                jb.setTemplateId(template);
                jb.setName(this.param.getPdfName());
                jb.setWorkFlowParams(wfParams);
                jobs.add(jb);
                setResult(jobs);
                return result;
            }
        }
    }

    /**
     * 现有匹配结果封装
     *
     * @param jobs
     * @return
     */
    private TplMatcherResult setResult(List<PrintJob> jobs) {
        // Appends to existing matched jobs, or else stores the given list itself, so the caller's
        // list becomes the result's list.
        List<PrintJob> printJob = result.getMatchPrintJob();
        if (!CollectionUtils.isEmpty(printJob)) {
            printJob.addAll(jobs);
        } else {
            printJob = jobs;
        }
        result.setMatchPrintJob(printJob);
        return result;
    }

    private TplMatcherResult errorResult() {
        // Replaces the matched jobs with a new empty list, discarding jobs that earlier calls
        // added; the end level is left as it is.
        this.result.setMatchPrintJob(new ArrayList<>(0));
        return this.result;
    }

    /**
     * 是否设置了高级选项和基础设置
     *
     * @param printSetting
     * @return
     */
    private boolean isExistUserSetting(Map<String, Object> printSetting) {
        // True when a default template id is non-blank, the base setting is non-empty, or any
        // complex item is enabled; the complex setting is parsed only when the first two are
        // absent.
        boolean isExistUserSetting = printSetting.containsKey(TEMPLATEID) && StringUtils.isNotBlank(printSetting.get(TEMPLATEID));
        if (isExistUserSetting) {
            return true;
        }
        if (printSetting.containsKey(BASESETTING) && !ObjectUtils.isEmpty(printSetting.get(BASESETTING))) {
            return true;
        }
        if (!printSetting.containsKey(COMPLEXSETTING)) {
            return false;
        }
        Object complexSetting = printSetting.get(COMPLEXSETTING);

        if (ObjectUtils.isEmpty(complexSetting)) {
            return false;
        }
        List<kd.bos.form.plugin.print.ComplexSettingItem> objs;
        if (complexSetting instanceof String) {
            objs = SerializationUtils.fromJsonStringToList(complexSetting.toString(),
                    kd.bos.form.plugin.print.ComplexSettingItem.class);
        } else {
            objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting),
                    kd.bos.form.plugin.print.ComplexSettingItem.class);
        }
        isExistUserSetting = objs.stream().anyMatch(kd.bos.form.plugin.print.ComplexSettingItem::isEnable);
        return isExistUserSetting;
    }

    /**
     * 是否设置缺省模板
     *
     * @param printSetting
     * @return
     */
    private boolean isExistDefTpl(Map<String, Object> printSetting) {
        // True only when the templateid key is present with a non-blank value; the template number
        // and selecttpl are not considered.
        return printSetting.containsKey(TEMPLATEID) && StringUtils.isNotBlank(printSetting.get(TEMPLATEID));
    }

    public TplMatcherParam getParam() {
        return param;
    }

    public void setParam(TplMatcherParam param) {
        // The context keeps the previous param until reset is called.
        this.param = param;
    }

    public void reset() {
        // A fresh result has end level 0 again, which lets runTplMatcher run all stages; the new
        // context is bound to the current param.
        this.result = new TplMatcherResult();
        this.context = new TplMatcherContext();
        this.context.setParam(this.param);
    }

}
