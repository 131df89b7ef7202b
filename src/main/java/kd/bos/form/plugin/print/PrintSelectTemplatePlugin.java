/*
 * Runs a print dialog where the user picks a print template, and optionally precise or standard
 * printing, then prints the chosen bills and delivers the output. afterCreateNewData fills the
 * template combo from the show parameters and saved user settings, and restores the last file type
 * and printer. Confirming calls doPrint, which creates one task id and runs doNewPreview and then
 * doOldPreview under it. It then reads that task's attachments and downloads them, sends them to a
 * printer or previews them, depending on the "type" custom parameter. The two print paths share
 * the ids list, which is used for print counting. They also share the existNewTpl/existOldTpl
 * flags, which print reads after both paths have run.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;
import kd.bos.url.UrlService;

/**
 * 打印模板选择界面
 */
public class PrintSelectTemplatePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Key of the template combo, and also the key under which the chosen template is saved in the
     * per-form user config.
     */
    private static final String SELECT_TEMPLATE = "selecttemplate";
	/**
	 * Panel holding the template combo: hidden for precise printing (radio value "1") and shown
	 * for standard printing (value "2").
	 */
	private static final String SELECT_TEMPLATE_FLEX = "flexpanelap2";
    private static final String FILE_TYPE = "filetype";
    /**
     * Suffix appended to the form id by getCacheKey to build the user-config key for the saved
     * file type and template.
     */
    private static final String CONFIG_CACHE_KEY = "_printSelectTplConfig";
    private static final String FORMID = "formid";
    private static final String BOS_NOTEPRINT = "bos-noteprint";

    private static final Log log = LogFactory.getLog(PrintSelectTemplatePlugin.class);
    private static final String SELECT_PRINTER = "selectprinter";
    /**
     * Page-cache key for the JSON of the last used cloud printer; afterCreateNewData writes it and
     * getCloudPrinter reads it.
     */
    private static final String CLOUD_PRINTER = "cloudPrinter";

    /**
     * Null until the first getCloudPrinter call, which fills it from the page cache or with an
     * empty printer.
     */
    private PrintClientUtil.CloudPrinter cloudPrinter;

    /**
     * Set by doNewPreview once at least one new-template task is sent; print reads it together
     * with existOldTpl.
     */
    private boolean existNewTpl = false;
    /**
     * Set by doOldPreview once at least one old-template job is built; print uses it to reject
     * old-only output on a "B" service-type printer.
     */
    private boolean existOldTpl = false;
    // 记录被打印的billid
    private List<Object> ids = new ArrayList<>(10);

    /**
     * Only the confirm and cancel buttons are registered; click treats every key other than
     * confirm as cancel.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnconfilm", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the saved file type and printer, fills the template combo and sets control
        // visibility from the show parameters.
        super.afterCreateNewData(e);
        // 获取自定义参数, 标识来判断, 根据不同的打印操作来选择不同的返回数据进行组装
        String formId = (String) getView().getFormShowParameter().getCustomParam(FORMID);

        // The file-type choice only applies when the dialog was opened with type "selectTpl";
        // otherwise its panel is hidden and no saved file type is restored.
        if (!checkPrintType("selectTpl")) {
            getView().setVisible(Boolean.FALSE, new String[]{"filetypeflexap"});
        } else {
            //获取文件类型
            String printSelectTplConfigJson = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), getCacheKey());
            if (StringUtils.isNotBlank(printSelectTplConfigJson)) {
                Map<String, String> selectTplConfigMap = SerializationUtils.fromJsonString(printSelectTplConfigJson, Map.class);
                String fileType = selectTplConfigMap.get(FILE_TYPE);
                if (StringUtils.isNotBlank(fileType)) {
                    this.getModel().setValue(FILE_TYPE, fileType);
                }
            }
        }

        String text = (String) getView().getFormShowParameter().getCustomParam("text");
        // This check comes after the file type is restored, so a blank form id still shows the
        // message but leaves the combo and printer unfilled.
        if (StringUtils.isBlank(formId)) {
            this.getView().showMessage(
                    ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", BOS_NOTEPRINT));
            return;
        }
        // The caption comes from the "text" parameter. A null text hides both the image and the
        // label, while any non-null text shows the image.
        Label label = (Label) this.getControl("labelap");
        label.setText(text);
        if (text != null) {
            this.getView().setVisible(true, new String[]{"imageap"});
        } else {
            this.getView().setVisible(false, new String[]{"imageap"});
            this.getView().setVisible(false, new String[]{"labelap"});
        }
        // 是否显示进行打印类型的切换
        boolean isShowPrintType = isShowPrintType();
        // With the print-type switch shown, the template panel starts hidden and only appears when
        // propertyChanged sees radio value "2".
        if (!isShowPrintType) {
            this.getView().setVisible(false, new String[]{"printtypepanelap"});
        } else {
			this.getView().setVisible(Boolean.FALSE, new String[]{SELECT_TEMPLATE_FLEX});
		}
        // 初始化模板下拉框
        initDefaultCombo();
        // Print settings are stored per user under "<formId>_printsetting". The user id string is
        // parsed as a long.
        String userId = RequestContext.get().getUserId();
        String key = formId + "_printsetting";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        if (StringUtils.isNotBlank(settingData)) {
            Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
            String curLang = (String)jsonData.get("printlang");
            if (curLang == null) {
                curLang = RequestContext.get().getLang().toString();
            }
            // Caches the chosen language, falling back to the request language; getPrintLang
            // re-reads the settings itself rather than this cache.
            getPageCache().put("CACHE_LANG", curLang);

            // 上次的打印机
            Object printerId = jsonData.get("printerid");
            // Stores the raw saved printer id; print later requires the field to hold a
            // DynamicObject, and shows its no-printer message otherwise.
            this.getModel().setValue(SELECT_PRINTER, printerId);
            
            if (printerId != null) {
                // Only a printer that PrintClientUtil finds is cached; otherwise CLOUD_PRINTER
                // stays unset and getCloudPrinter falls back to an empty CloudPrinter.
                PrintClientUtil.CloudPrinter cloudPrinter = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
                if (cloudPrinter != null) {
                    getPageCache().put(CLOUD_PRINTER, SerializationUtils.toJsonString(cloudPrinter));
                }
            }
        }
    }

    /**
     * 获取打印机信息
     */
    public PrintClientUtil.CloudPrinter getCloudPrinter() {
        // Resolution order is the field, then the page-cache JSON, then a new empty CloudPrinter.
        // The method never returns null, so callers call getServiceType on the result without a
        // null check.
        if (cloudPrinter != null) {
            return cloudPrinter;
        }

        String str = getPageCache().get(CLOUD_PRINTER);
        if (StringUtils.isNotBlank(str)) {
            cloudPrinter = SerializationUtils.fromJsonString(str, PrintClientUtil.CloudPrinter.class);
        }

        if (cloudPrinter == null) {
            cloudPrinter = new PrintClientUtil.CloudPrinter();
        }

        return cloudPrinter;
    }

    /**
     * 是否显示打印类型
     */
    private boolean isShowPrintType() {
        // 获取自定义参数, 标识来判断, 根据不同的打印操作来选择不同的返回数据进行组装
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 是否显示打印类型
        boolean isShowPrintType = false;
        // Boolean.parseBoolean accepts only "true" in any case, so a missing key, a null value
        // (which becomes "null") or any other text gives false.
        if (customParams.containsKey("isShowPrintType")) {
            // 打印类型
            isShowPrintType = Boolean.parseBoolean(String.valueOf(customParams.get("isShowPrintType")));
        }
        return isShowPrintType;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button btn = (Button) evt.getSource();
        // Confirm has two flows: with the print-type switch it handles precise or standard
        // printing; without it, a template is required and the selection may be saved first.
        if ("btnconfilm".equals(btn.getKey())) {
            // 是否显示打印类型
            boolean isShowPrintType = isShowPrintType();
            // Radio value "1" prints with a null template, so only jobs already present in the
            // newPrintJobs/oldPrintJobs parameters are printed. Any other value needs a template
            // and first narrows those job lists to it.
            if (isShowPrintType) {
                // 选择打印类型
                // 1:精准打印; 2:标准打印;
                Object printType = this.getView().getModel().getValue("radiogroupfield");
                if (StringUtils.equals(String.valueOf(printType), "1")) {
                    // 精准打印
                    doPrint(null);
                } else {
                    // 标准打印
                    String templateId = (String) this.getModel().getValue(SELECT_TEMPLATE);
                    if (StringUtils.isBlank(templateId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择模板。",
                                "PrintSelectTemplatePlugin_3", BOS_NOTEPRINT));
                        return;
                    }
                    // 指定选择的打印任务, 目的是根据所选模板过滤打印任务中的单据
                    setParamJob(templateId, "newPrintJobs");
                    setParamJob(templateId, "oldPrintJobs");
                    // A null template here means no job is built from pkids; only the filtered
                    // preset jobs are printed.
                    doPrint(null);
                }
                return;
            }

            // 模板界面选择
            String templateId = (String) this.getModel().getValue(SELECT_TEMPLATE);
            if (StringUtils.isBlank(templateId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择模板。",
                        "PrintSelectTemplatePlugin_3", BOS_NOTEPRINT));
                return;
            }

            // Only in selectTpl mode are the file type and template remembered, so the next
            // afterCreateNewData and initDefaultCombo can restore them.
            if (checkPrintType("selectTpl")) {
                Map<String, String> config = new HashMap<>(1);
                config.put(FILE_TYPE, String.valueOf(this.getModel().getValue(FILE_TYPE)));
                config.put(SELECT_TEMPLATE, String.valueOf(this.getModel().getValue(SELECT_TEMPLATE)));
                UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), getCacheKey(), SerializationUtils.toJsonString(config));
            }
            // The template id is passed on so that doPrint can decide whether it goes to the
            // new-template path or the old-template path.
            doPrint(templateId);
        } else {
            // Cancel, or any other source, closes the dialog without printing.
            this.getView().close();
        }
    }

    /**
     * 写操作日志
     */
    private void log() {
        // 操作日志
        AppLogInfo appLogInfo = getBean("appLogInfo", AppLogInfo.class);
        // Both beans are read from JSON custom parameters. Either may be null when its parameter
        // is absent, and both are passed to PrintOpLogUtils as they are.
        PrintLogParam logParam = getBean("printLogParam", PrintLogParam.class);
        // 操作日志
        PrintOpLogUtils.addOpLog(logParam, appLogInfo);
    }

    /**
     * 获取参数中保存的对象
     * @param key  信息保存key
     * @param t 对象类型
     */
    private <T> T getBean(String key, Class<T> t) {
        // Deserializes a custom parameter into type t. A blank or missing value gives null, and a
        // non-blank value must be a String for the cast to succeed.
        FormShowParameter parameter = getView().getFormShowParameter();
        Object appLogInfoJson = parameter.getCustomParam(key);
        if(StringUtils.isBlank(appLogInfoJson)) {
            return null;
        }
        T appLogInfo = SerializationUtils.fromJsonString((String) appLogInfoJson, t);
        return appLogInfo;
    }

    /**
     * 获取父界面
     */
    private IFormView getParentView() {
        // Falls back to looking up the parent page by its id, without plugins, when getParentView
        // returns null or throws. The exception is logged and not rethrown.
        try {
            IFormView parentView = getView().getParentView();
            if(parentView == null) {
                parentView =  getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            }
            return parentView;
        } catch (Exception e) {
            log.error(e);
            return getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        }
    }

    /**
     * 设置打印内容, 只包含被打印模板中的单据信息
     * @param templateId  模板ID
     * @param jobKey 打印任务key
     */
    private void setParamJob(String templateId, String jobKey) {
        List<PrintJob> jobs = getPrintJobs(jobKey);

        List<PrintJob> newJobs = new ArrayList<>(1);
        for (PrintJob job: jobs) {
            // Ids are compared as strings, so a job holding the numeric template id 123 matches
            // the selected "123". When nothing matches, "[]" is written back.
            if (StringUtils.equals(String.valueOf(job.getTemplateId()), templateId)) {
                newJobs.add(job);
            }
        }
        getView().getFormShowParameter().setCustomParam(jobKey, SerializationUtils.toJsonString(newJobs));
    }

    private List<PrintJob> getPrintJobs(String jobKey) {
        Object printJobs = getView().getFormShowParameter().getCustomParam(jobKey);
        List<PrintJob> jobs = new ArrayList<>(0);
        // An absent or blank parameter gives an empty list, so callers can loop over the result
        // directly.
        if(StringUtils.isNotBlank(printJobs)) {
            jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
        }
        return jobs;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();

        // Only radiogroupfield changes are handled. "1" hides the template panel, "2" shows it,
        // and any other value leaves visibility unchanged.
        if (StringUtils.equals(property.getName(), "radiogroupfield")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet == null || changeSet[0] == null) {
                return;
            }
            // 获取属性的新值
            String newValue = String.valueOf(changeSet[0].getNewValue());
            if (StringUtils.equals(newValue, "1")) {
                // 选择精准打印, 不显示选择模板
                this.getView().setVisible(Boolean.FALSE, new String[]{SELECT_TEMPLATE_FLEX});
            }
            if (StringUtils.equals(newValue, "2")) {
                // 选择标准打印, 显示选择模板
                this.getView().setVisible(Boolean.TRUE, new String[]{SELECT_TEMPLATE_FLEX});
            }
        }
    }

    /**
     * 根据参数, 过滤打印模板
     */
    private void initDefaultCombo() {
        String formId = (String) getView().getFormShowParameter().getCustomParam(FORMID);
        String invisibleFilterTemplateId = (String) getView().getFormShowParameter().getCustomParam("invisibleFilterTemplateId");
        String matchFilterTemplateIdJson = (String) getView().getFormShowParameter().getCustomParam("matchFilterTemplateId");
        Set<String> matchFilterTemplateId = new LinkedHashSet<>();
        // A JSON array of template ids that, when the print-type switch is shown, are the only
        // ones offered; LinkedHashSet keeps their order.
        if (StringUtils.isNotBlank(matchFilterTemplateIdJson)) {
            matchFilterTemplateId = SerializationUtils.fromJsonString(matchFilterTemplateIdJson, LinkedHashSet.class);
        }
        List<String> invisibleFilterTemplateIdList = new ArrayList<>();
        // A JSON array of template ids to hide from the combo when the print-type switch is not
        // shown.
        if (StringUtils.isNotBlank(invisibleFilterTemplateId)) {
            invisibleFilterTemplateIdList = SerializationUtils.fromJsonStringToList(invisibleFilterTemplateId, String.class);
        }
        // With org isolation, the templates come from the permission-filtered service for this
        // form and app; otherwise getTemplates reads the managed template records.
        Map<String, String> templates = ParamUtils.isTemplateOrgIsolated()
            ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, getView().getFormShowParameter().getAppId())
            : getTemplates(formId);
		// With no templates, the combo items are left as they were and no default template is
		// selected.
		if(!templates.isEmpty()){
            boolean isShowPrintType = isShowPrintType();
            ComboEdit defaultCombo = (ComboEdit) this.getView().getControl(SELECT_TEMPLATE);
            List<ComboItem> comboItems = new ArrayList<>(10);
            if (isShowPrintType) {
                //只显示匹配到的模板
                for (String matchId : matchFilterTemplateId) {
                    if (templates.containsKey(matchId)) {
                        String value = templates.get(matchId);
                        ComboItem item = new ComboItem();
                        item.setValue(matchId);
                        item.setCaption(new LocaleString(value));
                        comboItems.add(item);
                    }
                }
            } else {
                //不显示按单过滤掉的模板
                for (Map.Entry<String, String> entry : templates.entrySet()) {
                    if (!invisibleFilterTemplateIdList.contains(entry.getKey())) {
                        ComboItem item = new ComboItem();
                        item.setValue(entry.getKey());
                        item.setCaption(new LocaleString(entry.getValue()));
                        comboItems.add(item);
                    }
                }
            }
            defaultCombo.setComboItems(comboItems);
            // 判断是否是标准打印, 标准打印才记录上次打印的模板
            if (checkPrintType("selectTpl")) {
                String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), getCacheKey());
                if (StringUtils.isNotBlank(setting)) {
                    Map<String, String> configMap = SerializationUtils.fromJsonString(setting, Map.class);
                    String tpl = configMap.get(SELECT_TEMPLATE);
                    // 未获取到默认模板则获取管理的默认模板
                    if (StringUtils.isBlank(tpl)) {
                        tpl = PrintSettingPlugin.getManageDefaultTemplateId(formId);
                    }

                    if (templates.containsKey(tpl)) {
                        getModel().setValue(SELECT_TEMPLATE, tpl);
                    }
                } else {
                    // With no saved config, the managed default is set without checking it against
                    // the loaded templates.
                    String defaultTemplateId = PrintSettingPlugin.getManageDefaultTemplateId(formId);
                    getModel().setValue(SELECT_TEMPLATE, defaultTemplateId);
                }
            }
        }
    }

    private String getCacheKey() {
        String formId = (String) getView().getFormShowParameter().getCustomParam(FORMID);
        // Example: form id "demo" gives "demo_printSelectTplConfig"; a missing form id gives
        // "null_printSelectTplConfig".
        return formId + CONFIG_CACHE_KEY;
    }

    private Map<String, String> getTemplates(String formId) {
        // Resolves the form number to its metadata and then to the number of its entity, because
        // the managed templates below are queried by that entity number.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata fm = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String oriFormId = MetadataDao.getNumberById(fm.getEntityId());
        // LinkedHashMap keeps the load order, which becomes the combo order when no filter
        // reorders it.
        Map<String, String> templateMap = new LinkedHashMap<>(16);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_manageprinttpl", "number, name, enable,type,printtplid",
                new QFilter[]{new QFilter("billformid", "=", oriFormId)});
        for (DynamicObject obj : dynamicObjects) {
            DynamicObject printtpObj = obj.getDynamicObject("printtplid");
            Object tplId = obj.get("printtplid_id");
            String enable = obj.getString("enable");
            // Managed entries with enable "0" are skipped.
            if ("0".equals(enable)) {
                continue;
            }
            // For a referenced template of type "B", the name comes from the managed record.
            // Otherwise the name is looked up through OldPrintTemplateUtil, and the entry is
            // skipped if nothing is found.
            if (printtpObj != null && "B".equals(printtpObj.get("type"))) {
                templateMap.put(tplId.toString(), printtpObj.getLocaleString("name").getLocaleValue());
            } else {
                QFilter qFilter = new QFilter("id", "=", tplId);
                DynamicObject formMeta = OldPrintTemplateUtil.loadSingleFromCache("id,number,name,bizappid,basedatafield,modifierid", new QFilter[]{qFilter});
                if (formMeta != null) {
                    templateMap.put(tplId.toString(), formMeta.getLocaleString("name").getLocaleValue());
                }
            }
        }
        return templateMap;
    }

    private void doPrint(String tplId) {
        // A null template id counts as not new, so both paths then get a null template.
        boolean isNewTpl = isNewTpl(tplId);

        // Both print paths write under this one task id, and the attachments read back later are
        // those of this id.
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        try {
            // 执行新模板打印
            doNewPreview(taskId, isNewTpl ? tplId : null);
            log.info("新模版打印成功。");
            log();
            // 执行旧模板打印
            if(!doOldPreview(taskId, isNewTpl ? null : tplId)) {
                return;
            }
            log.info("旧模版打印成功。");

            // webview客户端打印
            if (checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
                getView().close();
                return;
            }

            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
            List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
            IFormView parentView = getParentView();

            // Routing by "type": printexportexcel downloads, print sends to the printer, selectTpl
            // follows the file type, and anything else previews.
            if (checkPrintType("printexportexcel")) {
                xlsPrint(taskId, attachList);
            } else if (checkPrintType("print")) {
                print(taskId, attachList, parentView);
            } else if (checkPrintType("selectTpl")) {
                Object filetype = this.getModel().getValue(FILE_TYPE);
                if ("excel".equals(filetype)) {
                    xlsPrint(taskId, attachList);
                } else {
                    printPreview(taskId, attachList, parentView);
                }
            } else {
                printPreview(taskId, attachList, parentView);
            }

            // A bill that appears in several jobs or in both paths is counted only once when print
            // counts are updated.
            List<Object> distinctIds = ids.stream().distinct().collect(Collectors.toList());
            // 更新打印次数
            PrintOperationHelper.updatePrintCountField((String) getView().getFormShowParameter().getCustomParam(FORMID), distinctIds);

            getView().close();
        } catch (Exception e) {
            // Business exceptions become a tip on the parent page and close the dialog; all other
            // exceptions are rethrown.
            if (e instanceof KDBizException) {
                IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                parentView.showTipNotification(e.getMessage());
                getView().sendFormAction(parentView);
                getView().close();
            } else {
                throw e;
            }
        }
    }

    /**
     * 预览打印
     * @param taskId 任务ID
     * @param attachList 附件信息
     * @param parentView 父界面
     */
    private void printPreview(String taskId, List<PrtTaskResult.Attach> attachList, IFormView parentView) {
        // Up to three attachments each open in their own main tab: for example, two attachments
        // open two preview tabs. Four or more open a single modal result view for the task.
        IFormView sourceView = parentView;
        // 附件数量不超过3个时, 直接在新页签打开
        if (attachList.size() <= 3) {
            // 预览
            for (PrtTaskResult.Attach attach : attachList) {
                // The download URL is built from the task id and the attachment id, with the
                // domain context URL in front.
                String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
                downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());

                FormShowParameter para = new FormShowParameter();
                para.setFormId("bos_printpreview");
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, String> reservedSpace = new HashMap<>();
                // A reservedSpace flag is passed in the open style's custom parameters of the
                // preview tab.
                reservedSpace.put("reservedSpace", "true");
                para.getOpenStyle().setCustParam(reservedSpace);
                para.setCustomParam("src", downloadUrl);
                parentView.showForm(para);
                // Each showForm on the parent is followed by sendFormAction on the parent, so that
                // the parent's new form is sent along with this dialog's response.
                getView().sendFormAction(sourceView);
            }
            return;
        }

        // 附件数量较多时, 弹出界面显示
        FormShowParameter para = new FormShowParameter();
        para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", BOS_NOTEPRINT));
        para.setFormId("bos_print_resultview");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("taskId", taskId);

        parentView.showForm(para);
        getView().sendFormAction(sourceView);
    }

    /**
     * Sends the output to the printer selected in the dialog, or reports why it cannot.
     */
    private void print(String taskId, List<PrtTaskResult.Attach> attachList, IFormView parentView) {
        NotePrintService printSvr = new NotePrintService();

        boolean printResult = true;
        Object printer = getModel().getValue(SELECT_PRINTER);
        // The printer field must hold a loaded DynamicObject. A null or raw id value shows the
        // no-printer message, as a success-style notification, and nothing is printed.
        if (! (printer instanceof DynamicObject)) {
            String msg = ResManager.loadKDString(
                "没有设置打印机，请在“打印”->“打印设置”中进行设置。",
                "AbstractPrint_6",
                BOS_NOTEPRINT);
            parentView.showSuccessNotification(msg);
            getView().sendFormAction(parentView);
            return;
        }

        DynamicObject printerObj = (DynamicObject)printer;
        Object printerId = printerObj.getPkValue();

        // 上次的打印方式
        if (!"B" .equals(getCloudPrinter().getServiceType())) {
            for (PrtTaskResult.Attach attach : attachList) {
                printResult = printSvr.createPrintJob(attach.getAttachId(), attach.getAttachId(), attach.getFilePath(),
                        new LocaleString(attach.getFileName()), printerId);
                if (!printResult) {
                    break;
                }
            }

        } else {
            // 新打印机时, 不支持旧模板
            if (existOldTpl && !existNewTpl) {
                String message =
                    ResManager.loadKDString("旧模板不支持客户端打印，请升级新模板后使用。", "Print_6", BOS_NOTEPRINT);
                parentView.showTipNotification(message);
                getView().sendFormAction(parentView);
                return;
            }
        }

        // If any job failed, no message is shown at all.
        if (printResult) {
            String message = ResManager.loadKDString("打印请求发送成功。", "Print_7", BOS_NOTEPRINT);
            parentView.showSuccessNotification(message);
            getView().sendFormAction(parentView);
        }
    }

    /**
     * excel导出
     * @param taskId 任务ID
     * @param attachList  附件信息
     */
    private void xlsPrint(String taskId, List<PrtTaskResult.Attach> attachList) {
        // Each attachment triggers its own browser download; an empty list downloads nothing.
        for (PrtTaskResult.Attach attach : attachList) {
            // 导出
            String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());
            getView().download(downloadUrl);
        }
    }

    /**
     * 构建旧模板打印任务
     * @param tplId 模板ID
     */
    private List<PrintJob> buildOldPrintJobs(String tplId) {
        // Collects old-template jobs from the preset oldPrintJobs parameter and, when a template
        // is given, adds one job for pkids.
        String formId = (String) getView().getFormShowParameter().getCustomParam(FORMID);
        Object pkids = getView().getFormShowParameter().getCustomParam("pkids");
        Object sortPkids = getView().getFormShowParameter().getCustomParam("sortPkids");
        getView().getFormShowParameter().getCustomParam("type");
        Object printJobs = getView().getFormShowParameter().getCustomParam("oldPrintJobs");

        String jobName = (String) getView().getFormShowParameter().getCustomParam("jobname");
        List<PrintJob> jobs = new ArrayList<>();
        if(!ObjectUtils.isEmpty(printJobs)) {
            jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
        }
        // A pkids job is added only when a template is given. The template must resolve to a
        // metadata number, otherwise a KDBizException is thrown, which doPrint turns into a tip.
        if (pkids != null && tplId != null) {
            // 获取所选模板ID绑定的单据
            Object templateFormId = MetadataDao.getNumberById(tplId);
            if (StringUtils.isBlank(templateFormId)) {
                throw new KDBizException(ResManager.loadKDString("请选择打印模板。", "PrintSelectTemplatePlugin_1", BOS_NOTEPRINT));
            }

            // The job carries this dialog's page id, while the new-template path uses the parent
            // page id.
            PrintJob jb = new PrintJob(getView().getPageId(), formId);
            jb.setBillIds((List<Object>) pkids);
            jb.setName(jobName);
            jb.setTemplateId(tplId);
            jobs.add(jb);
        }

        // A non-empty sortPkids list makes the helper reorder and merge the jobs to match that
        // bill order.
        if (sortPkids instanceof List && !CollectionUtils.isEmpty((List)sortPkids)) {
            jobs = PrintOperationHelper.sortAndMergeJobs((List)sortPkids, jobs);
        }

        return jobs;
    }

    /**
     * 执行旧模板打印
     * @param taskId 任务标识
     * @param tplId 模板标识
     * @return 是否继续后续处理
     */
    private boolean doOldPreview(String taskId, String tplId) {
        // 生成打印任务
        List<PrintJob> jobs = buildOldPrintJobs(tplId);
        // With no old jobs there is nothing to print, and doPrint continues.
        if(jobs == null || jobs.isEmpty()) {
            return true;
        }
        existOldTpl = true;
        Map<String, Object> extParam = getExtParam();

        //获取单据编号
        for(PrintJob job : jobs){
            if(job.getBillIds()!=null && !job.getBillIds().isEmpty()){
                ids.addAll(job.getBillIds());
            }
        }

        // 根据不同类型生成预览, 模板打印
        if (checkPrintType("printexportexcel")) {
            // excel导出
            OldPrintOperationHelper.doPrint(taskId, "xls", jobs, extParam);
        } else if (checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
            // webview客户端预览
            if (jobs.size() > 0) {
                oldTemplateUpgradeTips();
                return false;
            }
        } else if (checkPrintType("selectTpl")) {
            Object filetype = this.getModel().getValue(FILE_TYPE);
            if ("excel".equals(filetype)) {
                // excel类型
                OldPrintOperationHelper.doPrint(taskId, "xls", jobs, extParam);
            } else {
                // pdf类型
                OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
            }
        } else if (checkPrintType("print")){
            // "B" printers are served by the client export of the new path, so old jobs are not
            // rendered here.
            if ("B".equals(getCloudPrinter().getServiceType())) {
                return true;
            }
            // PDF客户端打印、服务端打印
            OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
        } else {
            // PDF客户端打印、服务端打印
            OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
        }
        return true;
    }

    /**
     * 获取扩展参数
     */
    private Map<String, Object> getExtParam() {
        Object extParamJson = getView().getFormShowParameter().getCustomParam("extParam");
        // A missing or blank parameter gives an empty map, so callers never receive null.
        if (StringUtils.isNotBlank(extParamJson)) {
            return SerializationUtils.fromJsonString((String) extParamJson, Map.class);
        }

        return new HashMap<>(0);
    }

    /**
     * 弹出旧模板升级提示
     */
    private void oldTemplateUpgradeTips() {
        // Shows the tip on the parent page and closes the dialog; doOldPreview then returns false
        // so that doPrint stops.
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        // 旧模板时弹出提示
        parentView.showTipNotification(
            ResManager.loadKDString("旧模板不支持客户端打印，请升级新模板后使用。", "Print_6", BOS_NOTEPRINT));
        getView().sendFormAction(parentView);
        getView().close();
    }

    /**
     * 构建新模板打印参数
     * @param taskId 任务ID
     * @param tplId 模板ID
     * @return 打印参数, 无打印任务时为null
     */
    private PrintParam buildNewPrintJobs(String taskId, String tplId) {

        String formId = (String) getView().getFormShowParameter().getCustomParam(FORMID);
        Object pkids = getView().getFormShowParameter().getCustomParam("pkids");
        Object sortPkids = getView().getFormShowParameter().getCustomParam("sortPkids");
        Object printJobs = getView().getFormShowParameter().getCustomParam("newPrintJobs");

        List<PrintTask> taskList = new ArrayList<>(10);
        List<PrintJob> jobs = new ArrayList<>(10);

        // 获取父页面
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // 根据单号信息和单据标识创建PrintJob信息
        if (pkids != null && tplId != null) {
            // A job is built from pkids only when a template is given. It carries the parent page
            // id, so the print task refers to the calling page.
            PrintJob job = new PrintJob();
            job.setBillIds((List<Object>)pkids);
            job.setFormId(formId);
            job.setPageId(parentPageId);
            job.setTemplateId(tplId);
            jobs.add(job);
        }

        // Preset jobs from newPrintJobs are appended after the pkids job.
        if(!ObjectUtils.isEmpty(printJobs)) {
            List<PrintJob> selectJobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
            jobs.addAll(selectJobs);
        }

        if (sortPkids instanceof List && !CollectionUtils.isEmpty((List)sortPkids)) {
            // 获取合并的打印任务
            jobs = PrintOperationHelper.sortAndMergeJobs((List)sortPkids, jobs);
        }
        // Each job becomes a billForm PrintTask with its bill ids, form, page and template id as a
        // string.
        for (PrintJob job: jobs) {
            // 复制到打印任务
            PrintTask task = new PrintTask();
            task.setPkIds(job.getBillIds());
            task.setFormId(job.getFormId());
            task.setPageId(job.getPageId());
            task.setTplId(String.valueOf(job.getTemplateId()));
            task.setPrintType("billForm");
            taskList.add(task);
        }

        List<PrintTask> sortTaskList = new ArrayList<>(10);
        // No tasks gives null, and doNewPreview then returns without setting existNewTpl.
        if (taskList.isEmpty()) {
            return null;
        }

        sortTaskList.addAll(taskList);


        PrintParam param = new PrintParam();
        // The parameter's page id is taken from the first task, after any sorting by sortPkids.
        param.setPageId(sortTaskList.get(0).getPageId());
        param.setPrintLang(getPrintLang());
        param.setPrinterName(getCloudPrinter().getPrinterName());
        param.setServiceN(getCloudPrinter().getServiceN());
        // The export type follows the "type" parameter. For print it also depends on whether the
        // cloud printer's service type is "B".
        if (checkPrintType("printexportexcel")) {
            // excel导出
            param.setExpType("xls");
        } else if (checkPrintType("print")) {
            // PDF客户端打印、服务端打印
            if ("B".equals(getCloudPrinter().getServiceType())) {
                param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENT.getCode());
            } else {
                param.setExpType("pdf");
            }
        } else if (checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
            // webview客户端预览
            param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());

            // 客户端预览后台预执行, 发送数据到父界面
            PrintOperationHelper.clientPreview(getView(), getView().getParentView(), taskId, (List<Object>)sortPkids, SerializationUtils.toJsonString(jobs));
        } else if (checkPrintType("selectTpl")) {
            Object filetype = this.getModel().getValue(FILE_TYPE);
            if ("excel".equals(filetype)) {
                param.setExpType("xls");
            } else {
                param.setExpType("pdf");
            }
        } else {
            // PDF客户端打印、服务端打印
            param.setExpType("pdf");
        }

        param.setTaskList(sortTaskList);

        // The bill form id comes from the parent view: a mobile view uses its config's entity
        // type, a list view uses its bill form id, and any other view uses its own form id.
        IFormView parentView = (IFormView)getView().getViewNoPlugin(parentPageId);
        // 单据标识设置
        String billFormId = parentView.getFormShowParameter().getFormId();
        if (parentView instanceof IMobileView) {
            // 手机端填写实体
            MobileBillShowParameter mo = ((MobileBillShowParameter)parentView.getFormShowParameter());
            billFormId = mo.getFormConfig().getEntityTypeId();
        } else if (parentView instanceof IListView) {
            // 列表界面(基础资料等)时, 显示实体编码
            billFormId = ((ListView)parentView).getBillFormId();
        }
        param.setBillFormId(billFormId);

        // 扩展场景
        Map<String, Object> extParam = getExtParam();
        param.setExtParam(extParam);

        return param;
    }

    private boolean checkPrintType(String printType) {
        // Compares against the string form of the "type" parameter; a missing parameter becomes
        // "null" and matches no print type used here.
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        boolean isPrintExcel = StringUtils.equals(printType, String.valueOf(type));
        return isPrintExcel;
    }

    private void doNewPreview(String taskId, String tplId) {
        // 生成打印任务
        PrintParam param = buildNewPrintJobs(taskId, tplId);
        // Nothing is printed and existNewTpl stays false when no tasks were built.
        if (param == null) {
            return;
        }
        List<PrintTask> taskList = param.getTaskList();
        if (taskList.isEmpty()) {
            return;
        }
        existNewTpl = true;
        // Bill ids are collected for the print-count update in doPrint.
        for (PrintTask task : taskList) {
            ids.addAll(task.getPkIds());
        }

        // The print service renders the tasks under the shared task id, and doPrint later reads
        // the attachments for that id.
        BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
        service.doPrint(taskId, param);
    }

    /**
     * 判断模板是否是新模板
     * @param tplId 模板ID
     * @return 是否新模板
     */
    private boolean isNewTpl(String tplId) {
        if(tplId == null) {
            return false;
        }
        // Looks up the managed template record that references tplId. A missing record counts as
        // an old template, and type "B" counts as new.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "id,type,printtplid_id",
                new QFilter[] { new QFilter("PRINTTPLID", "=", tplId) });
        if (dynamicObject == null) {
            return false;
        }

        String type = dynamicObject.getString("type");
        return "B".equals(type);
    }

    /**
     * 获取打印语言
     */
    private String getPrintLang() {
        String userId = RequestContext.get().getUserId();
        String formId = (String) getView().getFormShowParameter().getCustomParam(FORMID);
        String key = formId + "_printsetting";
        // Starts from the request language and is overridden by printlang from the saved per-form
        // print settings when one is set.
        String curLang = RequestContext.get().getLang().toString();
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        if (StringUtils.isNotBlank(settingData)) {
            Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
            String printlang = (String)jsonData.get("printlang");
            if (printlang != null) {
                curLang = printlang;
            }
        }

        return curLang;
    }
}
