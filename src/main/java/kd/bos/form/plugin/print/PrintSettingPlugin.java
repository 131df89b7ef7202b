/*
 * Backs a per-user print settings dialog for one form, whose id arrives as the custom parameter
 * formid. On creation it loads the form's print templates into combos, caching the template map as
 * JSON in the page cache, and fills one grid row per bill type with that bill type's default
 * template. It then overlays the user's saved JSON setting, or falls back to the manage-tool
 * default template and the request language. On OK the advanced condition rows are validated and
 * the model is serialized back to the user config under the form id plus "_printsetting". The
 * reset button sets a page-cache flag that makes the next save drop every per-bill-type template.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 打印设置界面插件。
 */
public class PrintSettingPlugin extends AbstractFormPlugin implements ClickListener, TabSelectListener, BeforeF7SelectListener {
    /**
     * Entry grid keys: the advanced grid holds user-defined filter conditions, and the base grid
     * holds one row per bill type of the form.
     */
    private static final String KEY_ADVGRID = "adventryentity";
    private static final String KEY_BASEGRID = "baseentryentity";
    /**
     * Appended to the form id to build the user-config key, e.g. form "xx_bill" is stored under
     * "xx_bill_printsetting".
     */
    private static final String CONFIG_COMMON_SUFFIX = "_printsetting";
    private static final String KEY_FILTERNAME = "filtername";
    public static final String KEY_FORMID = "formid";

    private static final String KEY_DEFAULTTEMPLATE = "defaulttemplate";
    private static final String KEY_TEMPLATEID = "templateid";
    private static final String KEY_FILTERTEMPLATEID = "filtertemplateid";
    private static final String KEY_DEFAULTPRINTER = "defaultprinter";
    private static final String KEY_FILTERCONDITION = "filtercondition";

    private static final String KEY_BILLTYPEID = "billtypeid";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_FILTERTYPE = "filtertype";

    /**
     * Entity queried for the enabled and default flags of each template; isExistEnableTpl and
     * getManageDefaultTemplateId both read it.
     */
    private static final String BAS_MANAGEPRINTTPL = "bas_manageprinttpl";
    private static final String RESET = "reset";
    private static final String PRINTLANG = "printlang";
    private static final String PRINTTPLID = "printtplid";
    private static final String NAME = "name";

    private static final String PRINTERID = "printerid";

    /**
     * Page-cache slot for the JSON map of template id to name, so repeated isExistEnableTpl checks
     * during one page reuse a single template query.
     */
    private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY";

    @Override
    public void initialize() {
        super.initialize();
        // Both tab pages are hidden when the caller says it is a report, or when the parent view
        // is not a list, report, mobile or bill view.
        String formType = (String) this.getView().getFormShowParameter().getCustomParam("formtype");
        boolean isDynamicForm = isDynamicForm();
        if ("IReportView".equals(formType) || isDynamicForm)
            this.getView().setVisible(false, new String[]{"tabpageap", "tabpageap1"});
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Printer F7 lookups are narrowed in beforeF7Select; clicking the filtername field opens
        // the filter editor through the same click handler as the buttons.
        BasedataEdit printer = this.getControl(KEY_DEFAULTPRINTER);
        printer.addBeforeF7SelectListener(PrintSettingPlugin.this);
        this.addClickListeners(new String[]{"btnok", "btncancel", "btnreset", KEY_FILTERNAME});
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
        // Without a form id there is no config key or template source, so the dialog stops here
        // with empty combos and grids.
        if (StringUtils.isBlank(formId)) {
            this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", "bos-noteprint"));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        // The same id-to-name map feeds the default-template combo and the advanced-row template
        // combo, and it also serves as the permission list used by isExistEnableTpl.
        Map<String, String> templates = getCacheTemplates(formId, appId);
        if (!templates.isEmpty()) {
            initDefaultCombo(KEY_DEFAULTTEMPLATE, templates, false);

            // The bill-type grid combo has its own source: under org isolation the user's
            // permitted old-style template map, otherwise getNewTemplates with includeNew false.
            Map<String, String> templateForBill = ParamUtils.isTemplateOrgIsolated()?PrintTemplateServiceFactory.getService().getUserPermOldPrintTemplateMap(formId, appId):
                                                    getNewTemplates(formId, false);
            initDefaultCombo(KEY_TEMPLATEID, templateForBill, false);
            initDefaultCombo(KEY_FILTERTEMPLATEID, templates, true);
        }
        this.initPrintLangCombo();
        //初始化表格内的记录
        if (StringUtils.isNotBlank(formId)) {
            this.initBaseGrid(formId);
            String userId = RequestContext.get().getUserId();
            String key = formId + CONFIG_COMMON_SUFFIX;
            // The user id from the request context must parse as a long; settings are stored per
            // user and per form.
            String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
            if (StringUtils.isNotBlank(settingData)) {
                this.initSetting(settingData);
            } else {
                // No saved setting: use the template flagged default in the manage tool and the
                // request language, e.g. a zh_CN locale gives "zh_CN".
                String defaultTemplateId = getManageDefaultTemplateId(formId);
                if (StringUtils.isNotBlank(defaultTemplateId)) {
                  this.getModel().setValue(KEY_DEFAULTTEMPLATE, defaultTemplateId);
                }
                Lang lang = RequestContext.get().getLang();
                this.getModel().setValue(PRINTLANG, lang == null ? "" : lang.getLocale().toString());
            }
        }
    }

    /**
     * Looks for a manage-tool row for this form that is both default and enabled and returns its
     * printtplid.id, or "" when no such row exists.
     */
    static String getManageDefaultTemplateId(String formId){
        // 取管理工具中该单据标记为默认的模板
        String entityId = formId;
        String tplId = "";
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("billformid", "=", entityId);
        qFilters[1] = new QFilter("isdefault", "=", Boolean.TRUE);
        qFilters[2] = new QFilter(KEY_ENABLE, "=", Boolean.TRUE);
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, "printtplid.id", qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get("printtplid.id");
        }
        return tplId;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey){
            case "btnok":
            	// An empty message means every advanced row passed validation; saveSetting then
            	// stores the data and closes the dialog, otherwise the dialog stays open.
            	String message = this.validAdvSetting();
                if(StringUtils.isEmpty(message)){
                	this.saveSetting();
                } else{
                	getView().showErrorNotification(message);
                }
                break;
            case KEY_FILTERNAME:
                this.showFilterEditer();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "btnreset":
                // Reset only changes the model; nothing is stored until OK is pressed.
                String formId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
                this.getModel().setValue(KEY_DEFAULTTEMPLATE, getManageDefaultTemplateId(formId));
                this.getModel().setValue(KEY_DEFAULTPRINTER,"");
                Lang lang = RequestContext.get().getLang();
                this.getModel().setValue(PRINTLANG,lang==null?"":lang.getLocale().toString());
                //清空打印模板等信息，恢复默认值
                this.getModel().deleteEntryData(KEY_BASEGRID);
                this.initBaseGrid(formId);
                this.getModel().deleteEntryData(KEY_ADVGRID);
                this.getModel().setValue("hsavepage","");
                this.getModel().setValue("vsavepage","");
                this.getModel().setValue("pagenumtype","");
                this.getModel().setValue("pageseparation","");
                // The flag stays in the page cache for the rest of the page, so buildSettingData
                // writes no per-bill-type templates even if rows are edited again after reset.
                this.getPageCache().put(RESET,"true");
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // Only results of the filter editor, opened with action id filtername, are handled; a null
        // result means the editor returned nothing and the row is left unchanged.
        if (KEY_FILTERNAME.equals(evt.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> retData = (Map<String, Object>) evt.getReturnData();
            if (retData != null) {
                // The row index is read when the callback fires, so the name and condition go to
                // whichever advanced row is current at that moment.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ADVGRID);
                this.getModel().setValue(KEY_FILTERNAME, retData.get(NAME), currentRowIndex);
                this.getModel().setValue(KEY_FILTERCONDITION, retData.get("condition"), currentRowIndex);
            }

        }
    }

    /**
     * Creates all rows in one batch and fills them by index, so row i corresponds to the i-th bill
     * type returned by the query; nothing is created when the form has no bill types.
     */
    private void initBaseGrid(String formId) {

        DynamicObjectCollection billtypeObjs = BillTypeQueryHelper.queryAllBillType(formId, "id,name,defprinttemplate");
        if (billtypeObjs != null && !billtypeObjs.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(KEY_BASEGRID, billtypeObjs.size());
            for (int i = 0; i < billtypeObjs.size(); i++) {
                DynamicObject billtypeObj = billtypeObjs.get(i);
                Long id = (Long) billtypeObj.getPkValue();
                ILocaleString localeName = (ILocaleString) billtypeObj.getLocaleString(NAME);
                String name = localeName.getLocaleValue();
                String defprinttemplate = billtypeObj.getString("defprinttemplate");
                this.getModel().setValue("billtypename", name, i);
                this.getModel().setValue(KEY_BILLTYPEID, id, i);

                // defprinttemplate may hold a template id or a form number: it is first checked as
                // an id, then translated from a number to an id and checked again; if neither is
                // enabled and permitted, the row's template stays empty.
                if (StringUtils.isNotBlank(defprinttemplate) && isExistEnableTpl(defprinttemplate)) {
                    this.getModel().setValue(KEY_TEMPLATEID, defprinttemplate, i);
                } else if (StringUtils.isNotBlank(defprinttemplate)) {
                    Object templateId = MetadataDao.getIdByNumber(defprinttemplate, MetaCategory.Form);
                    if (isExistEnableTpl(templateId)) {
                        this.getModel().setValue(KEY_TEMPLATEID, templateId, i);
                    }
                }
            }
        }
    }

    private void initSetting(String settingData) {
        @SuppressWarnings("unchecked")
        Map<String, Object> jsonData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
        Object defaultTemplate = jsonData.get("template");
        Object defaultTemplateId = jsonData.get(KEY_TEMPLATEID);
        Object printerId = jsonData.get(PRINTERID);
        Object printLang = jsonData.get(PRINTLANG);
        if (StringUtils.isNotBlank(printLang)) {
          this.getModel().setValue(PRINTLANG, printLang);
        } else {
            Lang lang = RequestContext.get().getLang();
            this.getModel().setValue(PRINTLANG, lang.getLocale().toString());
        }
        // 兼容之前的设置，如果之前设置过模版，在用户门户设置里还有显示
        if (StringUtils.isBlank(defaultTemplateId) && StringUtils.isNotBlank(defaultTemplate)) {
            Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
            defaultTemplateId = templateId;
        }

        // A saved template that is disabled, or not permitted under org isolation, is dropped, and
        // the default-template field keeps its created value.
        if (isExistEnableTpl(defaultTemplateId)) {
            this.getModel().setValue(KEY_DEFAULTTEMPLATE, defaultTemplateId);
        }

        // The printer is set even when the saved value is absent, which leaves the printer field
        // empty.
        this.getModel().setValue(KEY_DEFAULTPRINTER, printerId);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> baseEntity = (List<Map<String, Object>>) jsonData.get("basesetting");
        if (baseEntity != null && !baseEntity.isEmpty()) {
            for (Map<String, Object> map : baseEntity) {
                String billtypeid = (String) map.get(KEY_BILLTYPEID);
                String templateid = (String) map.get(KEY_TEMPLATEID);
                // Entries missing either id are skipped; each remaining entry is compared against
                // every base row, and each matching row gets the template if it is still enabled.
                if (billtypeid == null || templateid == null)
                    continue;
                int entryRowCount = this.getModel().getEntryRowCount(KEY_BASEGRID);
                for (int i = 0; i < entryRowCount; i++) {

                    if (billtypeid.equals(this.getModel().getValue(KEY_BILLTYPEID, i))) {
                        if (isExistEnableTpl(templateid)) {
                            this.getModel().setValue(KEY_TEMPLATEID, templateid, i);
                        }
                    }

                }
            }
        }

        Object complexSetting = jsonData.get("complexsetting");
        if (StringUtils.isNotBlank(complexSetting)) {
            List<ComplexSettingItem> objs = new ArrayList<>();
            // complexsetting may arrive as a JSON string or as a structure already parsed from the
            // outer JSON; the latter is re-serialized so both paths parse into ComplexSettingItem
            // objects.
            if (complexSetting instanceof String){
                objs = (List<ComplexSettingItem>) SerializationUtils.fromJsonStringToList(complexSetting.toString(), ComplexSettingItem.class);
            }
            else{
                objs = (List<ComplexSettingItem>) SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting), ComplexSettingItem.class);
            }
            if (objs != null && objs.size() > 0) {
                // New advanced rows are appended in saved order; every field is restored, but the
                // row's template only when isExistEnableTpl accepts it.
                this.getModel().batchCreateNewEntryRow(KEY_ADVGRID, objs.size());

                for (int i = 0; i < objs.size(); i++) {
                    ComplexSettingItem filterItem = objs.get(i);
                    this.getModel().setValue(KEY_ENABLE, filterItem.isEnable(), i);
                    this.getModel().setValue(KEY_FILTERTYPE, filterItem.getFiltertype(), i);
                    this.getModel().setValue(KEY_FILTERNAME, filterItem.getFiltername(), i);
                    this.getModel().setValue(KEY_FILTERCONDITION, filterItem.getFiltercondition(), i);
                    if (isExistEnableTpl(filterItem.getFiltertemplateid())) {
                        this.getModel().setValue(KEY_FILTERTEMPLATEID, filterItem.getFiltertemplateid(), i);
                    }
                }
            }
        }

        Object hSavePage = jsonData.get("hSavePage");
        // The page options are applied only when they have the expected shape: the two save-page
        // flags only as Booleans, the page-number and separation values only when non-blank, and
        // the copy count whenever present.
        if (hSavePage instanceof Boolean){
        	this.getModel().setValue("hsavepage", hSavePage);
        }

        Object vSavePage = jsonData.get("vSavePage");
        if (vSavePage instanceof Boolean){
        	this.getModel().setValue("vsavepage", vSavePage);
        }

        Object pageNumType = jsonData.get("pageNumType");
        if (StringUtils.isNotBlank(pageNumType)){
        	this.getModel().setValue("pagenumtype", pageNumType);
        }

        Object pageSeparation = jsonData.get("pageSeparation");
        if (StringUtils.isNotBlank(pageSeparation)){
        	this.getModel().setValue("pageseparation", pageSeparation);
        }

        Object copyNum = jsonData.get("copyNum");
        if (copyNum != null){
            this.getModel().setValue("copynum", copyNum);
        }

    }

    /**
     * 读取模板集合
     */
    public static Map<String, String> getTemplates(String formId, String appId) {
        // Uses the same sources as getCacheTemplates but without the page cache, so each call
        // queries again.
        Map<String, String> templates = ParamUtils.isTemplateOrgIsolated()?PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId)
                                            :getNewTemplates(formId, true);
        return templates;
    }

    private Map<String, String> getCacheTemplates(String formId, String appId) {
        // Cache hit: the stored JSON is parsed back into a map. Miss: the map is loaded and
        // cached, so later calls in this page return the same set even if templates change
        // meanwhile.
        String cacheJson = this.getPageCache().get(TEMPLATE_CACHE_KEY);
        if (StringUtils.isNotBlank(cacheJson)) {
            @SuppressWarnings("unchecked")
            Map<String, String> templatesMap = (Map<String, String>) SerializationUtils.fromJsonString(cacheJson, Map.class);
            return templatesMap;
        }

        Map<String, String> templates = ParamUtils.isTemplateOrgIsolated()?PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId)
                :getNewTemplates(formId, true);
        this.getPageCache().put(TEMPLATE_CACHE_KEY, SerializationUtils.toJsonString(templates));

        return templates;
    }

    /**
     * The LinkedHashMap keeps the service's order, which becomes the combo order; a repeated id
     * keeps its first position but takes the later name. A null or empty list gives an empty map.
     */
    private static Map<String, String> getNewTemplates(String formId, boolean includeNew){
        List<TemplateInfo> templates =  PrintTemplateServiceFactory.getService().getTemplates(formId, includeNew);
        Map<String, String> templateMap = new LinkedHashMap<>(3);
        if (CollectionUtils.isEmpty(templates)) return templateMap;
        for (TemplateInfo info: templates){
            templateMap.put(info.getId(), info.getName());
        }
        return templateMap;
    }

    private void initPrintLangCombo() {
        List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
        ComboEdit printLangCombo = (ComboEdit) this.getView().getControl(PRINTLANG);
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // Each enabled language becomes a combo item whose value is the language number, which is
        // what printlang stores and initSetting restores.
        List<EnabledLang> enableLangs = inteService.getLocalLangForPrint("1");
        for (EnabledLang lang : enableLangs) {
            ComboItem item = new ComboItem();
            item.setValue(lang.getNumber());
            item.setCaption(new LocaleString(lang.getName()));
            comboItems.add(item);
        }
        printLangCombo.setComboItems(comboItems);
    }

    /**
     * Replaces the combo's items with one item per map entry in iteration order, with the template
     * id as value and its name as caption.
     */
    private void initDefaultCombo(String controlKey, Map<String, String> templatesMap, boolean notEmpty) {
        ComboEdit defaultCombo = (ComboEdit) this.getView().getControl(controlKey);
        List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
        Iterator<Entry<String, String>> it = templatesMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            comboItems.add(item);
        }
        defaultCombo.setComboItems(comboItems);
    }

    private void saveSetting() {
        String settingData = this.buildSettingData();
        String formId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
        String userId = RequestContext.get().getUserId();
        String key = formId + CONFIG_COMMON_SUFFIX;
        String reset = this.getPageCache().get(RESET);
        // A blank result means the dialog holds nothing to keep, so the stored setting is removed;
        // any non-blank result, after a reset or not, overwrites the stored JSON.
        if (StringUtils.isBlank(settingData) || (StringUtils.isNotBlank(reset)&&Boolean.parseBoolean(reset))) {
            if(StringUtils.isBlank(settingData)){
                UserConfigServiceHelper.clearSetting(Long.parseLong(userId), key);
            }else{
                UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
            }
        } else {
            UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
        }
        // The dialog closes after either outcome, so the setting is written once per OK click.
        this.getView().close();
    }

    private String buildSettingData() {
        // Only non-blank values are added, so a dialog with nothing chosen yields "" and
        // saveSetting clears the stored entry instead of saving an empty object.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        String printLang = (String) this.getModel().getValue(PRINTLANG);
        if (StringUtils.isNotBlank(printLang)) {
          data.put(PRINTLANG, printLang);
        }
        String defaulttemplate = (String) this.getModel().getValue(KEY_DEFAULTTEMPLATE);
        if (StringUtils.isNotBlank(defaulttemplate)) {
            // The default template is stored under "templateid", which initSetting reads before
            // the legacy "template" key.
            data.put(KEY_TEMPLATEID, defaulttemplate);
        }

        Object printerObj = this.getModel().getValue(KEY_DEFAULTPRINTER);
        if (printerObj != null) {
            // The printer field holds a base-data object; only its primary key is saved, and
            // initSetting assigns that key back to the field.
            data.put(PRINTERID, ((DynamicObject) printerObj).getPkValue());
        }

        List<Map<String, Object>> baseEntity = new ArrayList<>();
        int entryRowCount = this.getModel().getEntryRowCount(KEY_BASEGRID);
        String reset = this.getPageCache().get(RESET);
        for (int i = 0; i < entryRowCount; i++) {
            String billtypeid = (String) this.getModel().getValue(KEY_BILLTYPEID, i);
            String templateid = "";
            // After a reset every row's template is "", so no base rows pass the blank check below
            // and the basesetting key is omitted.
            if (!"true".equals(reset)) {
                templateid = (String) this.getModel().getValue(KEY_TEMPLATEID, i);
            }
            Map<String, Object> billtypeprint = new HashMap<>();
            billtypeprint.put(KEY_BILLTYPEID, billtypeid);
            billtypeprint.put(KEY_TEMPLATEID, templateid);
            // Rows without a template are skipped; e.g. three bill types with a template chosen
            // only on the second give a one-element list.
            if(StringUtils.isNotBlank(templateid)){
                baseEntity.add(billtypeprint);
            }

        }
        if (!baseEntity.isEmpty()) {
            data.put("basesetting", baseEntity);
        }

        DynamicObjectCollection objs = (DynamicObjectCollection) this.getModel().getEntryEntity(KEY_ADVGRID);
        int advSettingCount = this.getModel().getEntryRowCount(KEY_ADVGRID);
        if (advSettingCount > 0) {
            // The whole advanced entry collection is stored as is whenever it has rows;
            // initSetting turns it back into ComplexSettingItem objects.
            data.put("complexsetting", objs);
        }

        Object hSavePage = this.getModel().getValue("hsavepage");
        if (StringUtils.isNotBlank(hSavePage)){
        	data.put("hSavePage", hSavePage);
        }

        Object vSavePage = this.getModel().getValue("vsavepage");
        if (StringUtils.isNotBlank(vSavePage)){
        	data.put("vSavePage", vSavePage);
        }

        Object pageNumType = this.getModel().getValue("pagenumtype");
        if (StringUtils.isNotBlank(pageNumType)){
        	data.put("pageNumType", pageNumType);
        }

        Object pageSeparation = this.getModel().getValue("pageseparation");
        if (StringUtils.isNotBlank(pageSeparation)){
        	data.put("pageSeparation", pageSeparation);
        }

        Object copyNum = this.getModel().getValue("copynum");
        if (copyNum != null){
            data.put("copyNum", copyNum);
        }
        if (data.isEmpty()) {
            return "";
        } else {
            return SerializationUtils.toJsonString(data);
        }

    }

    private void showFilterEditer() {
        // The editor works on the current advanced row and is seeded with that row's saved name
        // and condition.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ADVGRID);

        Object name = this.getModel().getValue(KEY_FILTERNAME, currentRowIndex);
        Object condition = this.getModel().getValue(KEY_FILTERCONDITION, currentRowIndex);
        Object type = this.getModel().getValue(KEY_FILTERTYPE, currentRowIndex);
        // The row's type must be chosen first; type 2 is the free-form "other" kind, which has no
        // condition to edit.
        if (null == type || StringUtils.isEmpty(type.toString())){
            getView().showTipNotification(ResManager.loadKDString(
                    "条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint"));
            return;
        }

        // 其它的，用户自行设置，无需显示编辑
        if (Integer.parseInt(type.toString()) == 2){
        	return;
        }

        String formId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_FORMID);
        // The form may be built on a different entity; the editor then gets the entity's number so
        // conditions refer to the entity's fields.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String entityId = formMeta.getEntityId();
        if (!id.equals(entityId)) {
            formId = MetadataDao.getNumberById(entityId);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printfilterediter");
        showParameter.setCustomParam(KEY_FORMID, formId);
        showParameter.setCustomParam(NAME, name);
        showParameter.setCustomParam("condition", condition);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback's action id equals the filtername key, which is how closedCallBack
        // recognises this editor's result.
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_FILTERNAME);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns "" when all rows pass. A row with a blank type returns at once; otherwise more than
     * one type-2 row is reported ahead of an enabled row without a template, e.g. two type-2 rows
     * plus such a row yield only the first message.
     */
    private String validAdvSetting(){
    	String message = "";
    	DynamicObjectCollection objs = (DynamicObjectCollection) getModel().getEntryEntity(KEY_ADVGRID);

    	int filtertypecount = 0;
    	boolean existTemplateid = true;
    	for (DynamicObject obj : objs) {
    	    if (StringUtils.isEmpty(obj.getString(KEY_FILTERTYPE))){
    	    	return ResManager.loadKDString(
    	    			"条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint");
    	    }
    		// 其它类型只能添加一条
    	    if (Integer.parseInt(obj.getString(KEY_FILTERTYPE)) == 2){
    	    	filtertypecount++;
    	    }

    	    // 启用条件时，打印模板不能为空
    	    if (obj.getBoolean(KEY_ENABLE) && StringUtils.isEmpty(obj.getString(KEY_FILTERTEMPLATEID))){
    	    	existTemplateid =false;
    	    }
    	}

    	if (filtertypecount > 1){
    		message = ResManager.loadKDString(
					"只能添加一条类型为【其它】的条件。", "PrintSettingPlugin_1", "bos-noteprint")
					.replace("！", "。");
    	} else if (!existTemplateid){
    		message = ResManager.loadKDString(
					"启用条件时，打印模板不能为空。", "PrintSettingPlugin_2", "bos-noteprint")
					.replace("！", "。");
    	}
    	return message;
    }

    /**
     * Instance-level entry point to the static manage-tool lookup, which subclasses can override.
     */
    protected  String getDefaulttplInManangeTool(String formId){
    	return getManageDefaultTemplateId(formId);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    /**
     * True when the manage-tool entity has an enabled row for this template id; under org
     * isolation the id must also be a key of the cached template map, so templates the user may
     * not see are rejected.
     */
    private boolean isExistEnableTpl(Object tplId){
        boolean isExist = false;
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter(PRINTTPLID, "=", tplId);
        qFilters[1] = new QFilter(KEY_ENABLE, "=", "1");
        isExist = QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, qFilters);
        if (isExist && ParamUtils.isTemplateOrgIsolated()) {
            Map<String, String> cacheTemplates = getCacheTemplates((String) this.getView().getFormShowParameter().getCustomParam(KEY_FORMID), this.getView().getFormShowParameter().getAppId());
            if(cacheTemplates.containsKey(tplId))
                return true;
            else
                return false;
        }
        return isExist;
    }

    private boolean isDynamicForm(){
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // A parent view of none of the four checked kinds, or no parent view at all, counts as a
        // dynamic form, since instanceof is false for null.
        IFormView view = this.getView().getViewNoPlugin(parentPageId);
        boolean isDynamicForm = false;
        if (view instanceof IListView) {
            isDynamicForm = false;
        } else if (view instanceof IReportView) {
            isDynamicForm = false;
        } else if (view instanceof IMobileView) {
            isDynamicForm = false;
        } else if (view instanceof IBillView) {
            isDynamicForm = false;
        } else isDynamicForm = true;
        return isDynamicForm;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        // Only the default-printer F7 is narrowed: an organization-based base-data filter for
        // bos_cloudprintmanage, built from the current org, is added in place to the list's
        // filters, so the list shows only records that filter admits.
        if (KEY_DEFAULTPRINTER.equals(property.getName())) {
            // 获取BeforeF7SelectEvent中的参数
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // 获取列表过滤参数
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // 设置默认的F7过滤条件
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(orgFilter);
        }
    }
}
