/*
 * Decides whether a print-type operation may go ahead, and logs it when it does. Before the
 * operation runs, beforeInvokeOperation takes primary keys from the option or the current view and
 * checks them against the 50,000 batch limit and any print condition. It then runs TplMatcherUtil
 * and checks templates and printers. At several points it stops instead and opens the
 * template-selection form or a confirmation dialog, which can bring the operation back in with a
 * CallBackType. The matched printJobs and billidToBillTypeId are kept as instance state, so
 * afterInvokeOperation can write one print-log row per bill and then an operation log. initialize
 * must run first, because it saves the logEnable flag and the select-form, paging and margin
 * switches.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.condition.PrintConditionUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.api.facade.param.ShowMsg;
import kd.bos.print.api.facade.param.ShowMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherResult;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Base for the print operations; beforeInvokeOperation checks this instance against PrintPreview,
 * Print and XlsPrint to choose some branches. printTypes is read here but never assigned in this
 * class.
 */
public abstract class AbstractPrint extends DefaultDynamicFormOperate {

    private static final Log log = LogFactory.getLog(AbstractPrint.class);
    /**
     * Default value of the BOS_AUDIT_CUSTOMAUDITVALUE option, compared with the bill status when
     * isBillPrintenable checks print-after-audit.
     */
    private static final String AUDIT = "C";
    private static final String FORMID_PRINTLOG = "bos_print_logs";
    private static final String FORMID_BILLTYPE = "bos_billtype";
    /**
     * Added to the entity type id to build the per-user configuration key that getPrintSetting
     * reads.
     */
    private static final String CFG_SUFFIX = "_printsetting";

    /**
     * Filled by isBillPrintenable with each bill type object it loads, keyed by that type's
     * primary key; nothing in this class reads it back.
     */
    protected Map<Long, DynamicObject> billTypeObjCache = new HashMap<Long, DynamicObject>();
    /**
     * Bill primary key to bill type id. It comes from the matcher context in beforeInvokeOperation
     * when isContainBillType is true, or from isBillPrintenable. writePrintLog reads it for the
     * billtype column, which gets null when a bill id is missing.
     */
    protected Map<Object, Long> billidToBillTypeId = new HashMap<Object, Long>();
    /**
     * Collects the messages added by isBillPrintenable and addUnEnableBillTypeTips.
     * beforeInvokeOperation declares a local errorMsg taken from the matcher result, which hides
     * this field inside that method.
     */
    protected StringBuilder errorMsg = new StringBuilder();
    // 打印类型：预览或打印
    protected PrintTypes printTypes;
    // 用户默认打印机
    protected Object dPrinter;
    // 是否显示选择打印模板界面 true-是 false-否
    protected boolean showSelectPrintForm = false;
    /**
     * Set from the turnoffpaging and removemargin operation parameters in initialize;
     * getExtParamMap uses both only as defaults.
     */
    protected boolean turnOffPaging = false;
    protected boolean removeMargin = false;
    /**
     * Only exposed through getOtherId and setOtherId; setOtherId replaces the list reference.
     */
    private List<Object> otherIds = new ArrayList<>();
    /**
     * Cache of template ids the user may use. checkUserHaveTemplate loads it on demand and loads
     * it again whenever it is empty.
     */
    private Map<String, String> hasPermTemplateMap = new HashMap<String, String>(16);

    protected static final String PRINTERID = "printerid";
    private static final String TEMPLATEID = "templateid";
    private static final String BOS_NOTEPRINT = "bos-noteprint";
    private static final String TEMPLATE = "template";
    private static final String ENABLE = "enable";
    /**
     * Used as a query field, and as "printtplid" in isExistTplInManangeTool, which cuts the text
     * at the dot.
     */
    private static final String PRINTTPLIDID = "printtplid.id";
    private static final String BAS_MANAGEPRINTTPL = "bos_manageprinttpl";

    /**
     * 默认打印模板Id
     */
    protected Object dTemplateId;

    /**
     * Both overrides only delegate to the superclass; the print-specific work is in
     * beforeInvokeOperation and afterInvokeOperation.
     */
    @Override
    protected OperationResult invokeOperation() {
        return super.invokeOperation();
    }

    @Override
    protected void afterOperationClose(OperationResult opResult) {
        super.afterOperationClose(opResult);
    }

    public List<Object> getOtherId() {
        return otherIds;
    }

    public void setOtherId(List<Object> otherIds) {
        this.otherIds = otherIds;
    }

    /**
     * Moves the operation's own logEnable setting into the parameters and turns the framework's
     * logging off, because this class writes its own logs.
     */
    @Override
    public void initialize(Map<String, Object> opMeta) {

        // String.valueOf turns a missing flag into "null", so logEnable() is true only when the
        // metadata held true or "true".
        getParameter().put("logenable_logEnable", String.valueOf(opMeta.get("logEnable")));
        // 打印自己处理日志 框架不需要处理
        opMeta.put("logEnable", Boolean.FALSE);
        // The logEnable override must come before super.initialize so the superclass sees it as
        // false.
        super.initialize(opMeta);

        // Each switch changes only when its key is present, and the value is cast straight to
        // Boolean, so any other value type fails here.
        Map<String, Object> parameters = (Map<String, Object>) opMeta.get("parameter");
        if (parameters != null) {
            if (parameters.containsKey("showSelectPrintForm")) {
                this.showSelectPrintForm = (Boolean) parameters.get("showSelectPrintForm");
            }
            if (parameters.containsKey("turnoffpaging")) {
                this.turnOffPaging = (Boolean) parameters.get("turnoffpaging");
            }
            if (parameters.containsKey("removemargin")) {
                this.removeMargin = (Boolean) parameters.get("removemargin");
            }
        }
    }

    /**
     * <p>extParam传递的扩展参数：turnoffpaging,removemargin
     * 如果入口传递了extParam，则以入口为准，再合并options参数中的</p>
     *
     * @return 扩展参数
     */
    protected Map<String, Object> getExtParamMap() {
        // Defaults come from the fields set in initialize.
        Map<String, Object> extParamMap = new HashMap<String, Object>(16);
        extParamMap.put("turnoffpaging",turnOffPaging);
        extParamMap.put("removemargin",removeMargin);
        // 获取extParam参数
        Object extParam = this.getParameter().get("extParam");
        // A non-empty extParam map in the parameters replaces the defaults entirely instead of
        // merging with them. Keys it lacks therefore drop out unless the option supplies them, and
        // the putAll below then writes into that same map object.
        if (extParam instanceof  Map && !((Map) extParam).isEmpty()){
            extParamMap = (Map) extParam;
        }
        // 合并Options中的参数
        Map<String, Object> extParamFromOption = this.getExtParamFromOption();
        // Option values win over both sources. For example, extParam {turnoffpaging:true} and
        // option {removemargin:false} give {turnoffpaging:true, removemargin:false}, and the
        // removemargin default never appears.
        extParamMap.putAll(extParamFromOption);
        return extParamMap;
    }

    /**
     * 从Option中获取extParam的参数
     * @return 扩展参数
     */
    protected Map<String, Object> getExtParamFromOption(){
        // Returns an empty map when there is no option, no extParam variable, or a blank value.
        // Otherwise the variable is parsed as a JSON object.
        Map<String, Object> extParam = new HashMap<>(0);
        OperateOption option = this.getOption();
        if (option == null){
            return extParam;
        }
        boolean containsVariable = option.containsVariable("extParam");
        if (!containsVariable){
            return extParam;
        }
        String param = option.getVariableValue("extParam");
        if (StringUtils.isBlank(param)){
            return extParam;
        }
        return SerializationUtils.fromJsonString(param,Map.class);
    }

    protected Object getDefaultPrinter()
    {
        // Only a non-empty user setting overwrites dPrinter; otherwise the value already held is
        // returned, which is null before any assignment.
        Map<String, Object> printSetting = this.getPrintSetting();
        if (!printSetting.isEmpty())
        {
            dPrinter = printSetting.get(PRINTERID);
        }
        return dPrinter;
    }

    /**
     * Fallback chain: the user setting's templateid, then the enabled preference scheme's
     * defaulttemplate, then the default enabled template in the management tool. Each step runs
     * only while the id is still empty, and the result is kept in dTemplateId.
     */
    protected Object getDefaultTemplateId()
    {
        // 依次取个人打印设置、偏好打印方案、模板管理工具中的默认模板
        Map<String, Object> printSetting = this.getPrintSetting();
        if (!printSetting.isEmpty())
        {
            dTemplateId = printSetting.get(TEMPLATEID);
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {
            DynamicObject preferenceScheme = this.getEnableScheme();
            if (preferenceScheme != null) {
                dTemplateId = preferenceScheme.get("defaulttemplate");
            }
        }
        // 从模板管理工具中取默认模板
        if (ObjectUtils.isEmpty(dTemplateId)) {
            dTemplateId = this.getDefaulttplInManangeTool(this.getEntityTypeId());
        }
        return dTemplateId;
    }

    // 用户打印设置
    private Map<String, Object> myPrintSetting = new HashMap<String, Object>(16);
    /**
     * Assigned from the matcher result in beforeInvokeOperation; null until then. setPrintJob and
     * afterInvokeOperation read it later.
     */
    private List<PrintJob> printJobs;

    /**
     * Lazily loads the user's print setting into myPrintSetting. An empty result is not
     * remembered, so a user with no saved setting causes a config read on every call.
     */
    protected Map<String, Object> getPrintSetting()
    {
        if (myPrintSetting.isEmpty())
        {
            // For entity type E the key is E_printsetting.
            String configKey = TplMatcherUtil.getEntityTypeId(getView()) + CFG_SUFFIX;
            String userId = RequestContext.get().getUserId();
            // The user id from the request context must parse as a long.
            String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
            if (StringUtils.isNotBlank(settingData))
            {
                myPrintSetting = (Map<String, Object>)SerializationUtils.fromJsonString(settingData, Map.class);
            }
        }
        return myPrintSetting;
    }

    protected List<PrintJob> getPrintJobs() {
        return printJobs;
    }

    /**
     * Same as the four-argument form with the print-type choice turned off.
     */
    private void showSelectPrintFormMethod(List<Object> unMatchBillIds, Set<String> matchFilterTemplateId, List<String> invisibleFilterTemplateId) {
        showSelectPrintFormMethod(false, unMatchBillIds, matchFilterTemplateId, invisibleFilterTemplateId);
    }

    /**
     * Builds and opens the modal bos_selecttemplate form. It passes the form id, the ordered key
     * list, the extension parameters, the form caption as the job name, the log parameters and the
     * operation type, so the chosen template can finish the print.
     */
    private void showSelectPrintFormMethod(boolean isShowPrintType, List<Object> unMatchBillIds, Set<String> matchFilterTemplateId, List<String> invisibleFilterTemplateId)
    {
        String entityId = this.getEntityTypeId();
        List<Object> pkids = this.getPKIds();
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", entityId);
        // sortPkids always carries every key in order, while pkids below may shrink to the
        // unmatched keys only.
        param.setCustomParam("sortPkids", pkids);
        // 传递扩展参数：是否关闭分页、是否去除页边距
        param.setCustomParam("extParam",SerializationUtils.toJsonString(getExtParamMap()));
        // 获取表单标题，添加到请求参数中，供<打印设置>使用
        String caption = "";
        // 取表单配置中的caption
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormConfig fc = formShowParameter.getFormConfig();
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().getLocaleValue();
        }
        param.setCustomParam("jobname", caption);

        // With unmatched bills, the form gets just those ids, the already matched jobs, and a
        // message that depends on whether the full key list holds exactly one bill or more.
        if (!unMatchBillIds.isEmpty()) {
            pkids = unMatchBillIds;
            setPrintJob(param);
            String text = "";
            if (this.getPKIds().size() == 1)
            {
                text = ResManager.loadKDString("由于打印条件未匹配成功，请选择其他可用的打印模板。", "AbstractPrint_2",
                        BOS_NOTEPRINT, new Object[0]);
            } else
            {
                text = ResManager.loadKDString("批量打印时，存在不满足条件的数据，请选择其他可用的打印模板。", "AbstractPrint_7", BOS_NOTEPRINT,
                        new Object[0]);
            }
            param.setCustomParam("text", text);
        }
        // The invisible template ids are sent as JSON even when the list is empty.
        param.setCustomParam("invisibleFilterTemplateId", SerializationUtils.toJsonString(invisibleFilterTemplateId));
        param.setCustomParam("pkids", pkids);
        // 操作日志记录的参数传递
        AppLogInfo appLogInfo = this.getAppLogInfo();
        if (appLogInfo != null) {
            param.setCustomParam("appLogInfo", SerializationUtils.toJsonString(appLogInfo));
        }
        PrintLogParam logParam = getPrintLogParam();
        if (logParam != null) {
            param.setCustomParam("printLogParam", SerializationUtils.toJsonString(logParam));
        }
        // Maps the operation type onto the form's type; any type other than printexportexcel,
        // print or client preview becomes printpreview. Only print also passes
        // showSelectPrintForm.
        if ("printexportexcel".equals(this.getType())) {
            param.setCustomParam("type", "printexportexcel");
        } else if ("print".equals(this.getType())) {
            param.setCustomParam("type", "print");
            param.setCustomParam("showSelectPrintForm", showSelectPrintForm);
        } else if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(this.getType())) {
            param.setCustomParam("type", PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
        } else {
            param.setCustomParam("type", "printpreview");
        }
        // 当符合条件的打印模板有多个时，返回给前端要选择的打印方式
        param.setCustomParam("isShowPrintType",isShowPrintType);
        // For a choice between several matching templates, the matched jobs and the matched
        // template ids go along. If there were also unmatched bills, setPrintJob has already run
        // once and simply writes the same parameters again.
        if (isShowPrintType){
            setPrintJob(param);
            String text = ResManager.loadKDString("由于打印条件匹配多个模板，请选择打印方式。", "AbstractPrint_38", BOS_NOTEPRINT,
                    new Object[0]);
            param.setCustomParam("text", text);
            param.setCustomParam("matchFilterTemplateId",SerializationUtils.toJsonString(matchFilterTemplateId));
        }
        this.getView().showForm(param);
    }

    /**
     * Splits printJobs into old and new print-service groups and serialises each non-empty group
     * into its own parameter; with no jobs, nothing is added.
     */
    private void setPrintJob(FormShowParameter param) {
        if (printJobs == null || printJobs.isEmpty()) {
            return;
        }
        // 按新旧打印服务分类打印任务
        Map<String, List<PrintJob>> classifyPrintJob = classifyPrintJob(printJobs);
        List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
        if (!oldPrintJobs.isEmpty()) {
            param.setCustomParam("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }
        List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
        if (!newPrintJobs.isEmpty()) {
            param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }
    }

    /**
     * Orders and merges the jobs by the order of getPKIds before splitting them.
     */
    protected Map<String, List<PrintJob>> classifySortPrintJob(List<PrintJob> printJobs) {
        // 按传入单据id的顺序排序并合并打印任务
        printJobs = PrintOperationHelper.sortAndMergeJobs(getPKIds(), printJobs);
        return this.classifyPrintJob(printJobs);
    }

    protected Map<String, List<PrintJob>> classifyPrintJob(List<PrintJob> printJobs) {
        return PrintOperationHelper.classifyPrintJob(printJobs);
    }

    /**
     * Joins the messages of each type with newlines and shows one notification per type. SUCCESS
     * and ERROR have their own styles and every other type is a tip. Example: two ERROR messages
     * "a" and "b" give one error notification "a\nb".
     */
    private void viewShowMsg(List<ShowMsg> showMsgList) {
        // 屏显提示信息处理
        showMsgList.stream()
                .collect(Collectors.groupingBy(ShowMsg::getType,
                        Collectors.mapping(ShowMsg::getMsg, Collectors.joining("\n"))))
                .forEach((type, msg) -> {
                    if (ShowMsgEnum.SUCCESS == type) {
                        this.getView().showSuccessNotification(msg);
                    } else if (ShowMsgEnum.ERROR == type) {
                        this.getView().showErrorNotification(msg);
                    } else {
                        this.getView().showTipNotification(msg);
                    }
                });
    }

    /**
     * Shows the showMsg list a facade left in its parameter map; a missing or empty list shows
     * nothing.
     */
    private void resultMsgHandle(Map<String, Object> param) {
        Object showMsg;
        List<ShowMsg> showMsgList;
        // 结果集合不为空，进行屏显提示信息处理
        if ((showMsg = param.get("showMsg")) != null) {
            if ((showMsgList = (List<ShowMsg>) showMsg).size() > 0) {
                viewShowMsg(showMsgList);
            }
        }
    }

    /**
     * Gatekeeper run before the operation. Returning false stops it; some false returns have
     * already opened a dialog or form that can start the operation again.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult)
    {
        // A failure in the superclass ends the check at once with its result.
        boolean baseResult = super.beforeInvokeOperation(opResult);
        if (!baseResult) {
            return baseResult;
        }
        // 打印预览前执行各打印服务的前置处理
        if (this instanceof PrintPreview) {
            // Before a preview, every print-service facade gets its own parameter map. The first
            // facade that returns false stops the operation with only its own messages shown, and
            // messages gathered from earlier facades are dropped.
            List<ShowMsg> showMsgs = new ArrayList<>(8);
            for (IPrintServiceFacade facade : PrtFacadeFactory.getAllPrtServiceFacades()) {
                Map<String, Object> param = new HashMap<>(8);
                // 构建printServiceFacadeParam传输对象
                param.put("pkIds", this.getPKIds());
                param.put("option", this.getOption());
                param.put("view", this.getView());
                param.put("parameter", this.getParameter());
                param.put("listSelectedData", this.getListSelectedData());
                param.put("entityTypeId", this.getEntityTypeId());
                param.put("entityId", this.getEntityId());
                param.put("operateKey", this.getOperateKey());
                // A fresh list for each facade, so every facade writes only its own messages.
                param.put("showMsg", new ArrayList<>(8));
                // 执行前置通知
                if (!facade.beforeDoOperate(param)) {
                    log.info("IPrintServiceFacade 执行失败，class={},param={}", facade.getClass(), param);
                    this.resultMsgHandle(param);
                    return false;
                }
                // Expects the facade to have left a collection of ShowMsg under showMsg.
                showMsgs.addAll((Collection<? extends ShowMsg>) param.get("showMsg"));
            }
            // Messages from all facades that passed are shown together, grouped by type.
            viewShowMsg(showMsgs);
        }

        // A plain dynamic form, meaning none of the list, report, mobile or bill views, skips all
        // template checks unless this is a Print operation.
        if (this.isDynamicForm() && !(this instanceof Print))
        {
            return true;
        }

        TplMatcherUtil tplMatcherUtil = new TplMatcherUtil(new TplMatcherParam());
        TplMatcherParam param = tplMatcherUtil.getParam();
        param.setOption(this.getOption());
        tplMatcherUtil.resolveView(this.getView());
        // With the select-form switch on, the selection form opens with empty lists and true is
        // returned. afterInvokeOperation then writes no logs, because it checks the same flag.
        if (this.showSelectPrintForm)
        {
            showSelectPrintFormMethod(new ArrayList(0),new HashSet(0),new ArrayList(0));
            return true;
        }

        List<Object> pkIds = param.getPkIds();
        // The key count comes from the matcher's resolved view, not from getPKIds. Exactly 50,000
        // is still allowed.
        if (pkIds.size() > 50000)
        {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("批量打印最大支持5万张单据。", "AbstractPrint_41", BOS_NOTEPRINT, new Object[0]));
            return false;
        }

        // Reports may print with no keys; any other view with zero keys fails with a message both
        // in the result and on screen.
        boolean isPrintReport = isPrintReport();
        boolean isNoPrintData = !isPrintReport && pkIds.size() == 0;
        if (isNoPrintData)
        {
            opResult.setSuccess(false);
            opResult.setMessage(
                ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", BOS_NOTEPRINT, new Object[0]));
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", BOS_NOTEPRINT, new Object[0]));
            return false;
        }

        // A sourceName of MessageCallBackType marks a second entry made after the user answered a
        // confirmation dialog.
        boolean isConfirm = "MessageCallBackType".equals(this.getParameter().get("sourceName"));
        if (!isConfirm)// 是否为确认框提示后进入该方法
        {
            // 对于批量打印大于100张，且打印机类型为-打印预览，需弹出一个是否点确认信息框。
            boolean isNeedCofirm = !isPrintReport && this.printTypes == PrintTypes.Preview && pkIds.size() > 100;
            // Only a non-report preview of more than 100 bills asks first: 101 bills ask, 100 do
            // not. The NotForCondition tag makes the second entry still run the print-condition
            // check below.
            if (isNeedCofirm)
            {
                String confirmTip = ResManager.loadKDString("您选择的单据已经超过100张，打印可能会有较长时间等待，是否继续？",
                    "AbstractPrint_9", BOS_NOTEPRINT, new Object[0]);
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("contentChange", this);
                Map<String, String> operateOption = new HashMap<String, String>();
                operateOption.put("CallBackType", "NotForCondition");// 不适用条件模板匹配
                confirmCallBacks.setOperateOption(operateOption);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, this.getConfirmTypes(),
                    confirmCallBacks);
                return false;
            }
        }

        // CallBackType in the option tells which dialog was confirmed: NotForCondition repeats the
        // condition check, and ForCondition filters by the condition directly.
        String callBackType = "";
        if (this.getOption().getVariables().containsKey("CallBackType"))
        {
            callBackType = this.getOption().getVariableValue("CallBackType");
        }

        String entityId = this.getEntityTypeId();
        // The bill parameter's print condition is checked on first entry and after the
        // more-than-100 confirmation, not after a ForCondition confirmation.
        if (!isConfirm || "NotForCondition".equals(callBackType))
        {
            // 校验当前单据是否符合打印条件
            DynamicObject obj = tplMatcherUtil.getContext().getBillParameter();
            // Both values stay null when there is no bill parameter, and a blank condition skips
            // the check.
            String printcondition = null;
            String printconditionname = null;
            if (obj != null) {
                printcondition = obj.getString("printconditionvalue");
                printconditionname = obj.getString("printcondition");
            }

            if (StringUtils.isNotBlank(printcondition)) {
                List<Object> filterPKIds = tplMatcherUtil.filterByBillParameterCondition(printcondition);
                if (filterPKIds.isEmpty())
                {
                    // No key passes the condition: the operation fails, and the message names the
                    // condition.
                    String errMsg = String.format(ResManager.loadKDString("所选数据不符合%s打印条件，不允许打印。", "AbstractPrint_28", BOS_NOTEPRINT,
                            new Object[0]), printconditionname);
                    opResult.setSuccess(false);
                    opResult.setMessage(errMsg);
                    this.getView().showTipNotification(errMsg);
                    return false;
                }
                // Only some keys pass, for example 7 of 10. The user then has to confirm with
                // ForCondition, and on the second entry the block further down narrows the list to
                // those 7.
                if (pkIds.size() > filterPKIds.size())
                {
                    String confirmTip = ResManager.loadKDString("批量打印时，所选数据中存在部分数据不满足打印条件，将只打印满足打印条件的数据，请确认是否继续打印",
                        "AbstractPrint_29", BOS_NOTEPRINT, new Object[0]);
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("contentChange", this);
                    Map<String, String> operateOption = new HashMap<String, String>();
                    operateOption.put("CallBackType", "ForCondition");// 适用条件模板匹配
                    confirmCallBacks.setOperateOption(operateOption);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, this.getConfirmTypes(),
                        confirmCallBacks);
                    return false;
                }
                // 过滤后pkids 可能缩小范围
                pkIds = filterPKIds;
            }
        }

        // After a ForCondition confirmation, the keys are narrowed by the bill parameter condition
        // again; a blank condition keeps them as they are.
        if ("ForCondition".equals(callBackType))
        {
            String billParameterCondition = tplMatcherUtil.getBillParameterCondition();
            if (StringUtils.isNotBlank(billParameterCondition))
            {
                pkIds = tplMatcherUtil.filterByBillParameterCondition(billParameterCondition);
            }
        }

        // The matched jobs are kept on the instance for logging after the operation, and the
        // matcher's bill-to-type map is kept only for entities with a bill type field.
        TplMatcherResult matcherResult = tplMatcherUtil.runTplMatcher();
        this.printJobs = matcherResult.getMatchPrintJob();
        if (this.isContainBillType()) {
            this.billidToBillTypeId = tplMatcherUtil.getContext().getBillIdToBillTypeId();
        }
        // 匹配结束级别
        int endMatchLevel = matcherResult.getEndMatchLevel();
        // End levels 1 and 2 skip the block below and go straight to the checks that use
        // PrintConditionUtils further down.
        List<Object> unMatchBillIds = matcherResult.getUnMatchBillIds();

        // 只有不在此两个级别才走如下逻辑。
        if (1 != endMatchLevel && 2 != endMatchLevel)
        {
            // 存在未匹配的数据时弹出打印模板选择页面
            if (!unMatchBillIds.isEmpty())
            {
                // Bills with no matching template open the selection form. Setting the flag stops
                // afterInvokeOperation from logging.
                showSelectPrintForm = true;
                showSelectPrintFormMethod(unMatchBillIds, matcherResult.getMatchFilterTemplateId(), matcherResult.getInvisibleFilterTemplateId());
                return false;
            }
            // This is the matcher's own builder, so the messages added below are also added to the
            // matcher result.
            StringBuilder errorMsg = matcherResult.getErrorMsg();
            boolean hasEmptyTemplate = printJobs.stream().anyMatch(p -> StringUtils.isBlank(p.getTemplateId()));
            // With no other error but a job without a template, or no jobs at all, the message
            // depends on whether the management tool holds any template for this form. If it does,
            // the user is told to configure printing, with wording that differs for mobile and
            // desktop views.
            if (errorMsg.length() == 0 && (hasEmptyTemplate || printJobs.isEmpty()))
            {
                if (existAnyTplInManageTool(this.getEntityTypeId()))
                {
                    if (this.getView() instanceof IMobileView)
                    {
                        errorMsg
                            .append(ResManager.loadKDString("没有设置打印模板，请通过“打印设置”设置。", "AbstractPrint_3", BOS_NOTEPRINT, new Object[0]));
                    } else
                    {
                        errorMsg.append(ResManager.loadKDString("没有设置打印模板，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_4",
                            BOS_NOTEPRINT, new Object[0]));
                    }
                } else
                {
                    // 模板管理工具中没有该表单的任何模板
                    errorMsg.append(ResManager.loadKDString("无打印模板，请联系管理员在【维护打印模板】新增模板。", "AbstractPrint_43",
                            BOS_NOTEPRINT, new Object[0]));
                }
            }

            if (errorMsg.length() == 0)
            {
                // Each distinct template id is looked up in the management tool. The first one
                // missing adds a single message and ends the loop.
                List<Object> tpls = printJobs.stream().map(pj -> pj.getTemplateId()).collect(Collectors.toList());
                HashSet<Object> hash = new HashSet<>(tpls);
                for (Iterator<Object> it = hash.iterator(); it.hasNext();)
                {
                    boolean isExist = isExistTplInManangeTool(it.next());
                    if (!isExist)
                    {
                        errorMsg.append(ResManager.loadKDString("打印模板已被删除，请在“打印”->“打印设置”中重新设置。", "AbstractPrint_5", BOS_NOTEPRINT, new Object[0]));
                        break;
                    }
                }
            }

            // A printer is required only for real printing; preview jobs may have a blank printer
            // id.
            if (errorMsg.length() == 0 && this.printTypes == PrintTypes.Print)
            {
                boolean hasEmptyPrinter = printJobs.stream().anyMatch(p -> StringUtils.isBlank(p.getPrinterId()));
                if (hasEmptyPrinter)
                {
                    errorMsg.append(
                        ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_6", BOS_NOTEPRINT, new Object[0]));
                }
            }

            // Any message collected so far fails the operation, and the same text is shown as a
            // tip.
            if (errorMsg.length() > 0)
            {
                opResult.setSuccess(false);
                opResult.setMessage(errorMsg.toString());
                this.getView().showTipNotification(errorMsg.toString());
                return false;
            }
            /**
             * 单张单据匹配到多个模板时，弹出页面选择打印方式
             */
            if (pkIds.size() == 1 && (this instanceof Print //
                || this instanceof PrintPreview //
                || this instanceof XlsPrint)//
                && matcherResult.getMatchFilterTemplateId().size() > 1)
            {
                // One bill matched by more than one filtered template, under Print, PrintPreview
                // or XlsPrint, opens the selection form with the print-type choice.
                showSelectPrintFormMethod(true,matcherResult.getUnMatchBillIds(),matcherResult.getMatchFilterTemplateId(),matcherResult.getInvisibleFilterTemplateId());
                return false;
            }
            // A result already marked failed earlier goes through the superclass's
            // permission-failure handling.
            if (!opResult.isSuccess())
            {
                this.doFailCheckRight(opResult);
                opResult.setSuccess(false);
                getOperateLog().info("FormOperate.beforeInvokeOperation: no right return");
                return false;
            }

            return true;
        }

        // On the level 1 or 2 path, a print operation key needs a non-blank default printer from
        // the matcher context.
        String defaultPrinter = tplMatcherUtil.getContext().getDefaultPrinter();
        if ("print".equals(this.getOperateKey()) && (defaultPrinter == null
            || StringUtils.isBlank(defaultPrinter)))
        {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_6",
                    BOS_NOTEPRINT, new Object[0]));
            return false;
        }

        // Unmatched bills go to the newer selection form with an empty matched-id set and the
        // multi-template flag off.
        List<String> unUseTempIds = matcherResult.getUnUseTempIds();
        IFormView view = this.getView();
        String printType = this.getType();
        if (!CollectionUtils.isEmpty(unMatchBillIds))
        {
            PrintConditionUtils.showSelectPrintNew(view, entityId, printType, printJobs, unMatchBillIds, unUseTempIds, new LinkedHashSet<>(0), false, showSelectPrintForm, pkIds);
            return false;
        }

        // 选择1个单据且匹配到多个打印任务时，弹出选择页面
        if (!CollectionUtils.isEmpty(pkIds) && pkIds.size() == 1)
        {
            // One bill with several jobs: their template ids, in job order, are passed as the
            // matched set with the flag on, so the user can pick.
            if (!CollectionUtils.isEmpty(printJobs) && printJobs.size() > 1)
            {
                Set<String> matchIds = new LinkedHashSet<>(16);
                for (PrintJob job : printJobs)
                {
                    matchIds.add(String.valueOf(job.getTemplateId()));
                }
                PrintConditionUtils.showSelectPrintNew(view, entityId, printType, printJobs, unMatchBillIds, unUseTempIds, matchIds, true, showSelectPrintForm, pkIds);
                return false;
            }
        }

        // A matcher error that reaches here is shown and stops the operation; otherwise the
        // operation goes ahead.
        if (null != matcherResult.getErrorMsg() && matcherResult.getErrorMsg().length() > 0)
        {
            this.getView().showTipNotification(matcherResult.getErrorMsg().toString());
            return false;
        }
        return true;
    }

    /**
     * True only when the view is a report view; reports may have no primary keys.
     */
    private boolean isPrintReport()
    {
        boolean isPrintReport = false;
        if (this.getView() instanceof IReportView)
        {
            isPrintReport = true;
        }
        return isPrintReport;
    }

    /**
     * Logs only a successful run that did not end on the selection form. The per-bill print log is
     * written only for bill-typed entities, and the operation log after it depends on the saved
     * logEnable flag.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult)
    {
        if (opResult.isSuccess() && !this.showSelectPrintForm)
        {
            boolean isContainBillType = this.isContainBillType();
            if (isContainBillType)
            {
                this.writePrintLog(printJobs);
            }
            addLog();
        }
        super.afterInvokeOperation(opResult);
    }

    /**
     * Reads the flag that initialize saved as a string; only "true" turns on logging.
     */
    private boolean logEnable() {
        return "true".equals(this.getParameter().get("logenable_logEnable"));
    }

    /**
     *  成功写日志
     */
    protected void addLog() {
        // PrintOpLogUtils.cancelOpLog decides which of the two arguments is built. getAppLogInfo
        // and getPrintLogParam test it in opposite ways, so when both calls see the same result,
        // one of them is null.
        if (!logEnable()) {
            return;
        }
        PrintLogParam logParam = getPrintLogParam();
        AppLogInfo appLogInfo = this.getAppLogInfo();
        PrintOpLogUtils.addOpLog(logParam,appLogInfo);
    }

    /**
     * Returns null when cancelOpLog is true. Otherwise it builds a description: with a bill
     * number, %1$s gets the number and %2$s the operation name; without one, only the operation
     * name goes into the short form.
     */
    private AppLogInfo getAppLogInfo() {
        if (PrintOpLogUtils.cancelOpLog()) {
            return null;
        }
        String billNo = this.getBillNo();
        String desc = "";
        if (StringUtils.isNotBlank(billNo)) {
            desc = String.format(ResManager.loadKDString("编号%1$s，%2$s成功","AbstractPrint_44",BOS_NOTEPRINT)
                    ,billNo,String.valueOf(getOperateName()));
        } else {
            desc = String.format(ResManager.loadKDString("%s成功","AbstractPrint_39",BOS_NOTEPRINT),String.valueOf(getOperateName()));
        }

        AppLogInfo appLogInfo = PrintOpLogUtils.buildLogInfo(this.getView(), String.valueOf(getOperateName()), desc);
        return appLogInfo;
    }

    /**
     * A list view gives a number only when exactly one row is selected; other views read it
     * through OpFieldValueReader. Any exception is logged and yields an empty string.
     */
    private String getBillNo() {
        String billNo = "";
        try {
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
            if (this.getView() instanceof IListView) {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                if (selectedRows.size() == 1) {
                    billNo = selectedRows.get(0).getBillNo();
                }
            } else {
                billNo = fieldValueReader.getBillNo(null);
            }
            return billNo;
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }

    /**
     * Builds the print log parameter only when cancelOpLog is true, the opposite test to
     * getAppLogInfo. It carries the form id, operation name and a key-to-bill-number map.
     */
    private PrintLogParam getPrintLogParam() {
        if (!PrintOpLogUtils.cancelOpLog()) {
            return null;
        }
        PrintLogParam logParam = new PrintLogParam();
        logParam.setEntityId(this.getFormId());
        logParam.setOpName(String.valueOf(getOperateName()));
        logParam.setPkBillNoMap(this.getPKIdBillNoMap());
        return logParam;
    }

    /**
     * True only for views that are none of list, report, mobile or bill; base data also uses bill
     * views and so counts as not dynamic.
     */
    private boolean isDynamicForm() {
        boolean isDynamicForm = false;
        if (this.getView() instanceof IListView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IReportView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IMobileView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IBillView) {// 基础资料都是billView
            isDynamicForm = false;
        } else {
            isDynamicForm = true;
        }
        return isDynamicForm;
    }

    /**
     * A mobile view takes the entity type from its form config, and a list view takes its bill
     * form id; any other view keeps the show parameter's form id. The mobile branch requires the
     * show parameter to be a MobileBillShowParameter.
     */
    protected String getFormId()
    {
        String id = this.getView().getFormShowParameter().getFormId();
        if (this.getView() instanceof IMobileView)
        {
            MobileBillShowParameter mo = (MobileBillShowParameter)this.getView().getFormShowParameter();
            id = mo.getFormConfig().getEntityTypeId();
        } else if (this.getView() instanceof IListView)
        {
            id = ((ListView)this.getView()).getBillFormId();
        }
        return id;
    }

    /**
     * The form config's entity type id is read first for every view, then replaced for mobile and
     * list views by the same rules as getFormId.
     */
    protected String getEntityTypeId()
    {
        String entityTypeId = this.getView().getFormShowParameter().getFormConfig().getEntityTypeId();
        if (this.getView() instanceof IMobileView)
        {
            MobileBillShowParameter mo = (MobileBillShowParameter)this.getView().getFormShowParameter();
            entityTypeId = mo.getFormConfig().getEntityTypeId();
        } else if (this.getView() instanceof IListView)
        {
            entityTypeId = ((ListView)this.getView()).getEntityTypeId();
        }
        return entityTypeId;
    }

    /**
     * Collects the bill ids of all jobs into a set, so a bill in two jobs is passed once, and
     * hands them to the helper. Null jobs do nothing.
     */
    protected void updatePrintCountField(List<PrintJob> jobs)
    {
        if (jobs == null)
        {
            return;
        }
        String formId = this.getEntityTypeId();
        Set<Object> billIds = new HashSet<>(16);
        for (PrintJob job : jobs)
        {
            billIds.addAll(job.getBillIds());
        }
        PrintOperationHelper.updatePrintCountField(formId, billIds.stream().collect(Collectors.toList()));
    }

    /**
     * True only for list or bill views whose BillEntityType names a bill type field; the metadata
     * must be a BillEntityType or the cast fails.
     */
    protected boolean isContainBillType()
    {
        IFormView view = this.getView();
        BillEntityType billDT = null;
        if (view instanceof IListView)
        {
            String billFormId = ((ListView)view).getEntityTypeId();
            billDT = (BillEntityType)EntityMetadataCache.getDataEntityType(billFormId);
            return StringUtils.isNotBlank(billDT.getBillType());
        } else if (view instanceof IBillView)
        {
            billDT = (BillEntityType)view.getModel().getDataEntityType();
            return StringUtils.isNotBlank(billDT.getBillType());
        }
        return false;
    }

    /**
     * 取允许打印的单据id：先按单据参数中的打印条件过滤，否则按单据类型和单据状态判断
     * @return 允许打印的单据id
     */
    @Deprecated
    protected List<Object> getPrintenablePKIds() {
        // Returns the keys allowed to print. A non-blank print condition in the bill parameter
        // decides on its own and returns early. Otherwise bills with both a status and a type
        // field are checked one by one, and any other entity allows all keys.
        IFormView view = this.getView();
        List<Object> printEnableIds = new ArrayList<>();
        String entityTypeId = getEntityTypeId();
        BillEntityType billDT =
            (BillEntityType)EntityMetadataCache.getDataEntityType(entityTypeId);
        String billTypeFieldKey = billDT.getBillType();
        String billStatusFieldKey = billDT.getBillStatus();
        // The print condition is read as serialized JSON of a FilterCondition.
        DynamicObject obj = ParameterReader.getBillParameter(entityTypeId);
        String printcondition = null;
        if (obj != null) {
            printcondition = obj.getString("printconditionvalue");
        }

        if (StringUtils.isNotBlank(printcondition)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(printcondition, FilterCondition.class);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.buildFilter(true);
            QFilter qfFormBillParameter = filterBuilder.getQFilter();
            // If the condition builds no QFilter, the code falls through to the bill type and
            // status checks.
            if (qfFormBillParameter != null) {
                // 符合打印条件的单据数据
                Map<Object, DynamicObject> filterObjs =
                    BusinessDataServiceHelper.loadFromCache(entityTypeId,
                        new QFilter[] {qfFormBillParameter, new QFilter(
                            dt.getPrimaryKey().getName(), "in", this.getPKIds())});
                // Only keys that are both among getPKIds and match the condition come back, in the
                // order of the loaded map.
                printEnableIds = filterObjs.values().stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());

                // 记录符合条件单据的单据类型
                for (Iterator<Map.Entry<Object, DynamicObject>> it =
                    filterObjs.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry<Object, DynamicObject> itEntry = it.next();
                    Object key = itEntry.getKey();
                    DynamicObject dynamicObject = itEntry.getValue();
                    // The bill type of each matching row is recorded for the print log; rows with
                    // no bill type are left out.
                    if (StringUtils.isNotBlank(billTypeFieldKey))
                    {
                        DynamicObject billType = dynamicObject.getDynamicObject(billTypeFieldKey);
                        if (billType != null)
                        {
                            billidToBillTypeId.put(key, Long.parseLong(billType.getPkValue()
                                .toString()));
                        }
                    }
                }
                return printEnableIds;
            }
        }
        // 单据设置了单据状态和单据类型字段时按单据类型判断，否则全部允许打印
        if (StringUtils.isNotBlank(billStatusFieldKey) && StringUtils.isNotBlank(billTypeFieldKey))
        {
            // For lists, status values come from one batched load. isBillPrintenable then checks
            // each selected row that has a bill type id, while rows without one are allowed.
            if (view instanceof IListView)
            {
                Map<Object, String> pkStatusMap = this.getBillPkAndStatusMap(billStatusFieldKey);
                ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
                String billStatus;
                Long billTypeId;
                Object pkValue;
                Set<String> billNos = new HashSet<>();
                Set<Object> pks = new HashSet<>();
                for (ListSelectedRow listSelectedRow : selectedRows)
                {
                    pkValue = listSelectedRow.getPrimaryKeyValue();
                    billTypeId = listSelectedRow.getBillTypeID();
                    billStatus = pkStatusMap.get(pkValue);
                    String billNo = listSelectedRow.getBillNo();

                    // 复制行会产生pk重复问题
                    if (pks.contains(pkValue))
                    {
                        // Copied rows can repeat a key; only the first occurrence is checked.
                        continue;
                    } else
                    {
                        pks.add(pkValue);
                    }

                    if (billTypeId != null && !isBillPrintenable(billTypeId , billStatus, pkValue, billNo))
                    {
                        continue;
                    }
                    if (!printEnableIds.contains(pkValue))
                    {
                        printEnableIds.add(pkValue);
                    }
                    billNos.add(billNo);
                }
                // Names of disabled bill types found during the loop are added to errorMsg once,
                // after it.
                this.addUnEnableBillTypeTips();
            } else if (view instanceof IBillView)
            {
                String billStatus = "";
                String billNo = "";
                if (StringUtils.isNotBlank(billStatusFieldKey))
                {
                    billStatus = (String)view.getModel().getValue(billStatusFieldKey);
                    billNo = (String)view.getModel().getValue(billDT.getBillNo());
                }
                // A bill view with no bill type value or a blank status is allowed without the
                // bill type rules.
                DynamicObject billTypeObj = (DynamicObject)view.getModel().getValue(billTypeFieldKey);
                if (billTypeObj != null && StringUtils.isNotBlank(billStatus))
                {
                    boolean isBillPrintenable =
                        this.isBillPrintenable((Long)billTypeObj.getPkValue(), billStatus,
                            view.getModel().getDataEntity().getPkValue(), billNo);
                    if (isBillPrintenable)
                    {
                        printEnableIds.add(view.getModel().getDataEntity().getPkValue());
                    }
                } else
                {
                    printEnableIds.add(view.getModel().getDataEntity().getPkValue());
                }
                this.addUnEnableBillTypeTips();
            }
        } else {
            // Without both a status and a type field, every key from getPKIds may print.
            printEnableIds = this.getPKIds();
        }
        return printEnableIds;
    }

    /**
     * Adds one message listing every disabled bill type name collected so far, joined with a
     * full-width comma; an empty set adds nothing.
     */
    private void addUnEnableBillTypeTips()
    {
        if (!this.unEnableBillType.isEmpty())
        {
            errorMsg.append(String.format(ResManager.loadKDString("单据类型%s已经被禁用。", "AbstractPrint_42", BOS_NOTEPRINT,
                    new Object[0]), StringUtils.join(unEnableBillType.toArray(), "，")));
        }
    }

    /**
     * Maps each key to its bill type id. Duplicate list rows keep the last value, and a bill view
     * without a bill type field or value maps to null.
     */
    @Deprecated
    protected Map<Object, Long> getBillPKidsAndBillType(IFormView view)
    {
        Map<Object, Long> billTypeAndPkids = new HashMap<>(135);
        if (view instanceof IListView)
        {
            ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
            for (ListSelectedRow listSelectedRow : selectedRows)
            {
                billTypeAndPkids.put(listSelectedRow.getPrimaryKeyValue(), (Long)listSelectedRow.getBillTypeID());
            }
        } else if (view instanceof IBillView)
        {
            BillEntityType billDT = (BillEntityType)view.getModel().getDataEntityType();
            String billTypeFieldKey = billDT.getBillType();
            Long billTypeId = null;
            if (StringUtils.isNotBlank(billTypeFieldKey))
            {
                DynamicObject billTypeObj = (DynamicObject)view.getModel().getValue(billTypeFieldKey);
                if (billTypeObj != null)
                {
                    billTypeId = (Long)billTypeObj.getPkValue();
                }
            }
            billTypeAndPkids.put(view.getModel().getDataEntity().getPkValue(), billTypeId);
        }
        return billTypeAndPkids;
    }

    /**
     * Loads the id and status field for all keys in one call. A blank status is left out of the
     * map, so lookups for it give null, which isBillPrintenable treats as having no status and
     * allows.
     */
    private Map<Object, String> getBillPkAndStatusMap(String billStatusFieldKey)
    {
        Map<Object, String> mp = new HashMap<>(135);
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", this.getPKIds())};

        String entityTypeId = getEntityTypeId();
        Map<Object, DynamicObject> cacheDatas =
            BusinessDataServiceHelper.loadFromCache(entityTypeId, "id," + billStatusFieldKey, qFilters);
        if (!cacheDatas.isEmpty())
        {
            for (Map.Entry<Object, DynamicObject> cacheData : cacheDatas.entrySet())
            {
                Object id = cacheData.getKey();
                DynamicObject obj = cacheData.getValue();
                Object statusObj = obj.get(billStatusFieldKey);
                if (StringUtils.isNotBlank(statusObj))
                {
                    mp.put(id, statusObj.toString());
                }
            }
        }
        return mp;
    }

    /**
     * Names of bill types whose enable value is "0", filled by isBillPrintenable and reported by
     * addUnEnableBillTypeTips; the set lasts for the life of the instance.
     */
    Set<String> unEnableBillType = new HashSet<>(10);
    /**
     * 按单据类型的“审核后打印”和“最大打印次数”设置判断单据是否允许打印
     *@return true 允许打印；单据类型不存在或没有单据状态时也返回true
     */
    @Deprecated
    protected boolean isBillPrintenable(Long billTypeId, String billStatus, Object pkid, String billNo)
    {
        // Checks one bill against its type's print-after-audit and maximum print count settings,
        // and records the type for logging. A missing type or a blank status allows printing.
        Long[] ids = {billTypeId};
        MainEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_BILLTYPE);
        Map<Object, DynamicObject> cacheData = BusinessDataReader.loadFromCache(ids, dt);
        DynamicObject billTypeObj = cacheData.get(billTypeId);
        // An unknown bill type is logged and allowed, and it is then recorded in neither map.
        if (billTypeObj == null)
        {
            log.error("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
            return true;
        }

        Long billTypePKId = (Long)billTypeObj.getPkValue();
        // A disabled type is only noted for the tip; the bill is still judged by the rules below.
        if ("0".equals(billTypeObj.get(ENABLE)))
        {
            this.unEnableBillType.add(billTypeObj.get("name").toString());
        }
        // Both caches are filled before the status test, so bills with no status are still mapped
        // for the print log.
        billTypeObjCache.put(billTypePKId, billTypeObj);
        billidToBillTypeId.put(pkid, billTypePKId);
        if (StringUtils.isBlank(billStatus)) {// 没有单据状态无法进行审核判断
            return true;
        }

        boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");
        boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
        int maxPrintCount = billTypeObj.getInt("maxprintcount");

        OperateOption option = this.getOption();
        // The audit check runs only when BOS_AUDIT_OPENCUSTOMCHECKAUDIT is missing or "0" and the
        // type requires audit before printing.
        String bosAuditOpencustomCheckAudit = option.getVariableValue("BOS_AUDIT_OPENCUSTOMCHECKAUDIT", "0");
        if ("0".equals(bosAuditOpencustomCheckAudit) && printAfterAudit)
        {
            String customAuditValue = option.getVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", AUDIT);
            boolean match;
            // A custom value equal to AUDIT, ignoring case, is compared with the status exactly.
            // Any other value is read as a comma list, so "B,C" matches a status of either B or C.
            if (AUDIT.equalsIgnoreCase(customAuditValue))
            {
                match = customAuditValue.equals(billStatus);
            } else
            {
                String[] customAuditArr = customAuditValue.split(",");
                match = isContainInCustomAuditArr(customAuditArr, billStatus);
            }
            if (!match) {
                // A bill already named in errorMsg fails without another message.
                if (errorMsg.toString()
                        .contains(ResManager.loadKDString("[单据%1$s]", "AbstractPrint_45", BOS_NOTEPRINT, new Object[] {billNo}))) {
                    return false;
                }
                // 已经存在未审核提示时，合并为一条提示
                String unauditedText =ResManager.loadKDString("未审核","AbstractPrint_0",BOS_NOTEPRINT);
                String andText = ResManager.loadKDString("和","AbstractPrint_1",BOS_NOTEPRINT);
                String unauditedSentenceEnd = ResManager.loadKDString("未审核。","AbstractPrint_31",BOS_NOTEPRINT);
                String billUnauditedText =
                    ResManager.loadKDString("[单据%1$s]未审核。", "AbstractPrint_30", BOS_NOTEPRINT,
                        new Object[] {billNo});
                // If unaudited text is already present, each "and" fragment becomes an enumeration
                // comma and the unaudited ending is replaced by the bill-specific unaudited text,
                // folding this bill into the same sentence. Otherwise a full sentence names the
                // bill type and the bill.
                String auditErrMsg = errorMsg.toString().contains(unauditedText)
                        ?
                        errorMsg.toString().replace(andText, "、").replace(unauditedSentenceEnd, billUnauditedText)
                    : String.format(
                        ResManager.loadKDString("单据类型“%1$s”中设置了“审核后打印”，而[单据%2$s]未审核。",
                            "AbstractPrint_18", "bos-noteprint", new Object[0]),
                        billTypeObj.getLocaleString("name").getLocaleValue(), billNo);
                // The whole builder is replaced by the merged message, not appended to.
                errorMsg.delete(0, errorMsg.length()).append(auditErrMsg);
                return false;
            }
        }
        // Blocks the bill once its count of print-log rows reaches the maximum. With a maximum of
        // 3 and 3 rows it fails, and a maximum of 0 blocks every bill while the control is on.
        if (controlPrintCount && maxPrintCount <= currentPrintCount(pkid))
        {
            errorMsg.append(ResManager.loadKDString("单据类型", "AbstractPrint_17", BOS_NOTEPRINT, new Object[0])).append('“')
                .append(billTypeObj.getLocaleString("name").getLocaleValue()).append('”').append(ResManager.loadKDString("中设置了“最大打印次数”",
                    "AbstractPrint_20", "bos-noteprint", new Object[0])).append(maxPrintCount)
                .append(ResManager.loadKDString("次，当前单据", "AbstractPrint_26", BOS_NOTEPRINT, new Object[0]))
                .append("“").append(billNo).append("”").append(ResManager.loadKDString("已到达最大打印次数。", "AbstractPrint_27", BOS_NOTEPRINT, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * True when an element equals the status or when an element is null; a null or empty array
     * gives false.
     */
    private static boolean isContainInCustomAuditArr(String[] arr, String billStatus)
    {
        if (arr == null || arr.length == 0)
        {
            return false;
        }
        for (int i = 0; i < arr.length; i++)
        {
            if (billStatus != null && billStatus.equals(arr[i]))
            {
                return true;
            }
            if (arr[i] == null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys to print, without duplicates and in first-seen order. A printPkIds JSON list in the
     * option wins; if it fails to parse, the error is logged and the keys come from the view.
     */
    protected List<Object> getPKIds()
    {
        // 优先取操作参数中直接传入的printPkIds
        String printPkIds;
        // A list from printPkIds is returned as parsed, so duplicates in it are kept.
        if (this.getOption().containsVariable("printPkIds")
            && StringUtils.isNotBlank(printPkIds = this.getOption().getVariableValue("printPkIds")))
        {
            try
            {
                return SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
            } catch (Exception e)
            {
                log.error("printPkIds反序列化异常", e);
            }
        }
        Set<Object> pkIdSet = new LinkedHashSet<>(16);
        // A mobile form adds its single key unless the key comparator's compareValue returns true
        // for it. Mobile lists and report views add none.
        if (this.getView() instanceof IMobileView)
        {
            // 移动端列表不取数据主键，只处理移动端表单
            if (!(this.getView() instanceof IMobileListView))
            {
                Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
                PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue))
                {
                    pkIdSet.add(pkValue);
                }
            }
        } else if (this.getView() instanceof IListView)
        {
            ListSelectedRowCollection listSelectedRowCollection =
                ((IListView)this.getView()).getSelectedRows();
            // A list view adds the key of every selected row; the set drops repeated keys from
            // copied rows.
            if (!listSelectedRowCollection.isEmpty())
            {
                for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection)
                {
                    Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                    pkIdSet.add(pkv);
                }
            }
        } else if (this.getView() instanceof IReportView)
        {
            // do nothing
        } else
        {
            // A desktop form also skips a null key, then applies the same comparator test as the
            // mobile form.
            Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
            if (pkValue != null)
            {
                PKFieldProp pkProp =
                    (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue))
                {
                    pkIdSet.add(pkValue);
                }
            }
        }
        return new ArrayList<>(pkIdSet);
    }

    /**
     * The bill number property of a bill entity; an empty string for non-bill entities or if the
     * metadata lookup throws.
     */
    private String getBillNoPropName(String entityId) {
        try {
            // 1、确定属性名是否是单据编码
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if (!(dataEntityType instanceof BillEntityType)) {
                return "";
            }
            BillEntityType billEntityType = (BillEntityType) dataEntityType;
            return billEntityType.getBillNo();
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }

    /**
     * Key to bill number map for the print log. It follows the same sources as getPKIds and, when
     * printPkIds is given, keeps only those ids.
     */
    private Map<Object,String> getPKIdBillNoMap() {
        Map<Object, String> res = new HashMap<>(16);

        String entityId = this.getFormId();
        String billNoPropName = this.getBillNoPropName(entityId);
        // 非单据没有单据编号
        if (StringUtils.isBlank(billNoPropName)) {
            // Entities without a bill number property map every key to null.
            List<Object> pkIds = this.getPKIds();
            for (Object pkId : pkIds) {
                res.put(pkId, null);
            }
            return res;
        }
        String printPkIds;
        if (this.getOption().containsVariable("printPkIds")
                && StringUtils.isNotBlank(printPkIds = this.getOption().getVariableValue("printPkIds"))) {
            try {
                List<Object> pkIds = SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
                if (CollectionUtils.isEmpty(pkIds)) {
                    return new HashMap<>(0);
                }
                // With printPkIds, only listed keys are kept: from the selected rows in a list
                // view, or from the single entity otherwise. An empty list, empty selection or
                // missing entity gives an empty map.
                Set<Object> pkIdSet = new HashSet<>(pkIds);
                if (this.getView() instanceof IListView) {
                    ListSelectedRowCollection listSelectedRowCollection =
                            ((IListView)this.getView()).getSelectedRows();
                    if (listSelectedRowCollection.isEmpty()) {
                        return new HashMap<>(0);
                    }
                    for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                        Object pkv = selectedRow.getPrimaryKeyValue();
                        if (pkIdSet.contains(pkv)) {
                            res.put(pkv, selectedRow.getBillNo());
                        }
                    }
                    return res;
                }
                // bos single View
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                if (dataEntity == null) {
                    return new HashMap<>(0);
                }
                Object pkValue = dataEntity.getPkValue();
                if (pkIdSet.contains(pkValue)) {
                    PKFieldProp pkProp =
                            (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                    if (!pkProp.getValueComparator().compareValue(pkValue)) {
                        res.put(pkValue, dataEntity.getString(billNoPropName));
                    }
                }
                return res;
            } catch (Exception e) {
                // A parse or read failure is logged and the view-based path below is used instead.
                log.error(e);
            }
        }

        if (this.getView() instanceof IMobileView) {
            // Mobile lists have no bill numbers available and give an empty map.
            if (this.getView() instanceof IMobileListView) {
                // 移动端列表拿不到 billNo
                return res;
            } else {
                // 移动端表单
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                Object pkValue = dataEntity.getPkValue();
                PKFieldProp pkProp = (PKFieldProp) this.getView().getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    res.put(pkValue, dataEntity.getString(billNoPropName));
                }
                return res;
            }
        } else if (this.getView() instanceof IListView) {
            // Every selected row is added by key; a repeated key keeps the last row's bill number.
            ListSelectedRowCollection listSelectedRowCollection =
                    ((IListView)this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                    Object pkv = selectedRow.getPrimaryKeyValue();
                    res.put(pkv, selectedRow.getBillNo());
                }
            }
            return res;
        } else if (this.getView() instanceof IReportView) {
            // do nothing
            return res;
        } else {
            // A desktop form adds its key only when it is non-null and the comparator test returns
            // false.
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            if (pkValue != null) {
                PKFieldProp pkProp =
                        (PKFieldProp) this.getView().getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    res.put(pkValue, dataEntity.getString(billNoPropName));
                }
            }
        }
        return res;
    }

    /**
     * Builds one bos_print_logs row for each bill in each job and saves them all in one call. A
     * bill in two jobs gets two rows, and each row later counts toward currentPrintCount.
     */
    protected void writePrintLog(List<PrintJob> jobs)
    {
        if (jobs == null)
        {
            return;
        }

        String formId = this.getEntityTypeId();
        List<DynamicObject> objs = new ArrayList<>();
        MainEntityType printLog = EntityMetadataCache.getDataEntityType(FORMID_PRINTLOG);
        for (int i = 0; i < jobs.size(); i++)
        {
            PrintJob current = jobs.get(i);
            for (Object billid : current.getBillIds())
            {
                DynamicObject printLogObj = (DynamicObject)printLog.createInstance();
                printLogObj.set("formId", formId);
                // 单据类型
                Long billtypeId = billidToBillTypeId.get(billid);
                // Null when the bill's type was never recorded in billidToBillTypeId.
                printLogObj.set("billtype", billtypeId);
                printLogObj.set("createtime", new Date());
                printLogObj.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                printLogObj.set(TEMPLATE, current.getTemplateId());
                printLogObj.set("bizobjid", billid);
                // Stores the runtime subclass's simple name, so print and preview rows can be told
                // apart.
                printLogObj.set("operationtype", this.getClass().getSimpleName());
                objs.add(printLogObj);
            }
        }
        try
        {
            DynamicObject[] objArray = objs.toArray(new DynamicObject[objs.size()]);
            SaveServiceHelper.save(objArray);
        } catch (Exception e)
        {
            // A failed save is logged with only the exception's cause, and the operation result is
            // left as it is.
            log.error("记录打印日志时发生错误" + e.getCause());
        }
    }

    /**
     * Reads the user's _printcount setting as a map; a blank setting gives an empty LinkedHashMap.
     */
    protected Map<String, Integer> getPrintCount()
    {
        Map<String, Integer> jsonData = null;
        String userId = RequestContext.get().getUserId();
        String key = "_printcount";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        if (StringUtils.isNotBlank(settingData))
        {
            jsonData = (Map<String, Integer>)SerializationUtils.fromJsonString(settingData, Map.class);
        } else
        {
            jsonData = new LinkedHashMap<>(0);
        }
        return jsonData;
    }

    /**
     * Counts print-log rows whose bizobjid equals the key's string form; no result counts as 0.
     */
    protected int currentPrintCount(Object pkid)
    {
        QFilter[] qFilters = new QFilter[] {new QFilter("bizobjid", "=", pkid.toString())};
        DynamicObjectCollection printCount = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
        return printCount != null?printCount.size():0;
    }

    /**
     * 获取打印工具中的默认模板id
     * @return 默认模板id，没有时为空串
     */
    protected String getDefaulttplInManangeTool(String formId) {
        // Looks for a template marked default and enabled for the form and returns its
        // printtplid.id, or an empty string if there is none.
        String tplId = "";
        QFilter[] qFilters = new QFilter[] {
                new QFilter("billformid", "=", formId),
                new QFilter("isdefault", "=", Boolean.TRUE),
                new QFilter(ENABLE, "=", Boolean.TRUE)};
        DynamicObject defaultObj =
                QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
        if (defaultObj != null) {
            tplId = (String)defaultObj.get(PRINTTPLIDID);
        }
        return tplId;
    }

    /**
     * True if the management tool holds any template row for the form, whatever its enable state.
     */
    private boolean existAnyTplInManageTool(String formId) {
        return QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, new QFilter("billformid", "=", formId).toArray());
    }

    /**
     * Status code for a template: 0 not found, 2 enable value neither "1" nor empty, 1 usable, 3
     * usable but outside the user's permitted set when templates are isolated by organization.
     */
    protected int getTtplInManangeToolisenable(String tplId)
    {
        int result = 0;
        QFilter[] qFilters = new QFilter[] {
            new QFilter(PRINTTPLIDID, "=", tplId)};
        DynamicObject defaultObj =
            QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, ENABLE, qFilters);
        if (defaultObj != null) {
            String enable = (String)defaultObj.get(ENABLE);
            // An empty enable value counts as enabled, the same as "1".
            if (!enable.equals("1") && !enable.equals("")) {
                result = 2;
            } else {
                result = 1;
                // 模板组织隔离时判断用户是否有该模板权限
                if (ParamUtils.isTemplateOrgIsolated()) {
                    // Permission is checked only under organization isolation, against the lazily
                    // loaded permitted-template map.
                    boolean havePerm = checkUserHaveTemplate(tplId);
                    if (!havePerm) {
                        result = 3;
                    }
                }
            }
        }
        return result;
    }

    private boolean checkUserHaveTemplate(String templateId) {
        // The map is loaded for this entity and app, and loaded again only while it stays empty.
        if (CollectionUtils.isEmpty(hasPermTemplateMap)) {
            hasPermTemplateMap = PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(
                this.getEntityTypeId(), this.getView().getFormShowParameter().getAppId());
        }
        if (hasPermTemplateMap.containsKey(templateId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches on the printtplid reference itself, without the id suffix, and ignores the enable
     * flag.
     */
    private boolean isExistTplInManangeTool(Object tplId) {
        QFilter[] qFilters = new QFilter[] {
                new QFilter(PRINTTPLIDID.substring(0,PRINTTPLIDID.indexOf(".")), "=", tplId)};
        boolean isExist = QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, qFilters);
        return isExist;
    }

    /**
     * Returns the enabled preference printing scheme for this form, or null if there is none.
     */
    private DynamicObject getEnableScheme() {
        DynamicObject scheme = null;
        String formId = this.getEntityTypeId();
        QFilter[] filters = new QFilter[]{
            new QFilter("billformid", "=", formId),
            new QFilter("ispreference", "=", Boolean.TRUE),
            new QFilter(ENABLE, "=", "1")
        };
        Map<Object, DynamicObject> schemes =
            BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
        // When several schemes match, the first in the returned map's iteration order is used.
        if (!schemes.isEmpty()) {
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }
        return scheme;
    }
}
