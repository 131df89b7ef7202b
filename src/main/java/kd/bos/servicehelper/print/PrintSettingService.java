/*
 * Works out which print template each requested bill is printed with, and returns a map from
 * template id to the bill primary keys that use it. getTemplateIdByPK chooses one path. It uses
 * the print-condition utility when the form has one. Otherwise it uses the user's saved print
 * setting, read from user config as JSON in the constructor, then the enabled preference printing
 * scheme, and finally bill-type and manage-tool defaults. On the way, filterPKIds drops bills
 * whose bill type forbids printing. Templates picked by filter conditions, bill types and the user
 * default are checked against the manage-print-template table, with their status cached in
 * templateStatusMap. Problems are appended to errorMsg instead of being thrown, and caches and
 * messages persist in the instance between calls.
 */
package kd.bos.servicehelper.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.condition.PrintConditionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.form.operate.printop.PrintTypes;
import kd.bos.form.plugin.print.ComplexSettingItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserService;

public class PrintSettingService {
    private static final Log log = LogFactory.getLog(PrintSettingService.class);
    /**
     * Bill status value that counts as audited when a bill type has print-after-audit switched on.
     */
    private static final String AUDIT = "C";
    /**
     * Print log form queried by currentPrintCount to count how often a bill was printed.
     */
    private static final String FORMID_PRINTLOG = "bos_print_logs";
    private static final String FORMID_BILLTYPE = "bos_billtype";

    /**
     * Appended to formId to build the user config key for the JSON print setting, so form
     * "sal_order" reads key "sal_order_printsetting".
     */
    private static final String CFG_SUFFIX = "_printsetting";

    /**
     * Bill type objects loaded by isBillPrintenable, keyed by bill type id. The same map instance
     * is handed to each PrintTemplateMatcher, and in both matcher paths filterPKIds fills it
     * before the matcher is asked for a template.
     */
    private Map<Long, DynamicObject> billTypeObjCache = new HashMap<>();
    /**
     * Maps each bill primary key to its bill type id, filled in step with billTypeObjCache.
     */
    private Map<Object, Long> billidToBillTypeId = new HashMap<>();
    /**
     * User-facing messages gathered across calls on this instance. Several branches add text only
     * while it is empty, so an earlier message holds back later ones, and isBillPrintenable can
     * replace the whole content.
     */
    private StringBuilder errorMsg = new StringBuilder();
    private Object dPrinter;
    // 缓存所有过滤条件所关联的模板是否可用状态
    private Map<String, Integer> templateStatusMap = new HashMap<>(16);
    protected PrintTypes printTypes;
    private static final String PRINTERID = "printerid";
    private static final String TEMPLATEID = "templateid";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    private static final String BASESETTING = "basesetting";
    private static final String COMPLEXSETTING = "complexsetting";
    private static final String TEMPLATE = "template";
    private static final String ENABLE = "enable";
    private static final String PRINTTPLIDID = "printtplid.id";
    private static final String BAS_MANAGEPRINTTPL = "bas_manageprinttpl";
    /**
     * The user's saved setting decoded from JSON. Keys read here are templateid, template,
     * selecttpl, basesetting and complexsetting. It stays empty when the user has saved nothing.
     */
    private Map<String, Object> printSetting = new HashMap<>(16);
    private String userId;
    /**
     * Last result of getDefaultTemplateId. It is only reset from printSetting when that map is
     * non-empty, so with no user setting a later call reuses a value already found.
     */
    private Object dTemplateId;
    private String formId;
    private String caption;

    /**
     * userId must be a decimal number because it is parsed with Long.parseLong.
     */
    public PrintSettingService(String formId, String userId) {
        this.formId = formId;
        this.userId = userId;
        this.caption = FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue();
        // The field starts as a new empty map, so the saved setting is read on each construction.
        if(printSetting.isEmpty()) {
            String configKey = formId + CFG_SUFFIX;
            String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(this.userId), configKey);
            // A blank or missing config entry leaves printSetting empty, which makes
            // isExistUserSetting return false later.
            if (StringUtils.isNotBlank(settingData)) {
                printSetting = SerializationUtils.fromJsonString(settingData, Map.class);
            }
        }
    }

    /**
     * The lookup order is the user's templateid, then the preference scheme's defaulttemplate, then
     * the manage-tool default. The result is kept in dTemplateId.
     */
    public Object getDefaultTemplateId(){
        // With a non-empty setting this overwrites any cached value, with null if templateid is
        // absent, so the scheme and manage-tool lookups run again.
        if (!printSetting.isEmpty()) {
            dTemplateId = printSetting.get(TEMPLATEID);
        }
        if (ObjectUtils.isEmpty(dTemplateId)){
            DynamicObject preferenceScheme = this.getEnableScheme();
            if (preferenceScheme != null){
                dTemplateId = preferenceScheme.get("defaulttemplate");
            }
        }
        // getDefaulttplInManangeTool returns "" when there is no default, so the result can be an
        // empty string instead of null.
        if (ObjectUtils.isEmpty(dTemplateId)) {
            dTemplateId = getDefaulttplInManangeTool(formId);
        }
        return dTemplateId;
    }

    /**
     * 根据pk id入口
     *
     * @return 适用当前设置的，有效的模板ID及对应单据集合
     */
    public Map<Object, List<Object>> getTemplateIdByPK(List<Object> pks) {
        // The print-condition path returns directly, so none of the user, scheme, status or
        // template checks below apply to it.
        if (PrintConditionUtils.haveNewPrintCondition(this.formId)) {
            return PrintConditionUtils.getMatchIdsWithTemplate(this.formId, pks);
        }
        Map<Object, List<Object>> myjobs;
        // Precedence: a usable user setting wins, then the first enabled preference scheme, then
        // bill-type and manage-tool defaults.
        boolean isExistUserSetting = isExistUserSetting();
        if(isExistUserSetting) {
            myjobs = buildPrintJobsForPC(pks);
        } else {
            DynamicObject scheme = getEnableScheme();
            if(scheme!=null) {
                myjobs = buildJobsByScheme(pks, scheme);
            } else {
                myjobs = buildJobsByDefault(pks);
            }
        }
        return myjobs;
    }

    /*
    判断缓存中是否存在个人用户设置
     */
    private boolean isExistUserSetting() {
        // A setting counts when templateid is non-blank or basesetting or complexsetting is
        // non-empty. For example, {"template":"x"} alone does not count, so that user goes to the
        // scheme or default path even though buildPrintJobsForPC would read "template".
        boolean isExistUserSetting = false;
        if (printSetting.containsKey(TEMPLATEID)) {
            if(StringUtils.isNotBlank(printSetting.get(TEMPLATEID))){
                isExistUserSetting = true;
            }
        }
        if (!isExistUserSetting && printSetting.containsKey(BASESETTING)) {
            Object baseSetting = printSetting.get(BASESETTING);
            if (!ObjectUtils.isEmpty(baseSetting) ) {
                isExistUserSetting = true;
            }
        }

        if (!isExistUserSetting && printSetting.containsKey(COMPLEXSETTING)) {
            Object complexSetting = printSetting.get(COMPLEXSETTING);
            if (!ObjectUtils.isEmpty(complexSetting)) {
                isExistUserSetting = true;
            }
        }
        return isExistUserSetting;
    }


    /**
     * 构建待打印数据
     *
     * @param pkids 打印单据ID
     * @return 适用当前设置的，有效的模板ID及对应单据集合
     */
    private Map<Object, List<Object>> buildPrintJobsForPC(List<Object> pkids) {
        // Order of use: enabled complex (filter) settings, then bill-type matching when
        // basesetting is set, then one default template for every printable bill.
        Map<Object, List<Object>> pcJobs = new HashMap<>();
        //templateId-pk
        Object defaultTemplateId = printSetting.get(TEMPLATEID);
        Object defaultTemplate = printSetting.get(TEMPLATE);
        Object selectTpl = printSetting.get("selecttpl");
        Object complexSettingJson = printSetting.get(COMPLEXSETTING);
        Object baseSetting = printSetting.get(BASESETTING);
        //存在高级设置
        boolean hasEnableComplexSetting = false;
        List<ComplexSettingItem> objs = new ArrayList();
        // complexsetting may be a JSON string or an already decoded structure from the map JSON.
        // The structure is serialized again so that both forms go through the same list decoding.
        if (ObjectUtils.isEmpty(complexSettingJson) == false) {
            if (complexSettingJson instanceof String) {
                objs = SerializationUtils.fromJsonStringToList(complexSettingJson.toString(), ComplexSettingItem.class);
            } else {
                objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSettingJson), ComplexSettingItem.class);
            }
            // A complex setting whose items are all disabled is ignored, and control falls through
            // to the base and default logic.
            hasEnableComplexSetting = objs.stream().anyMatch(p -> p.isEnable() == true);
        }
        // 包含高级设置
        if (hasEnableComplexSetting) {
            // Only enabled items that name a template take part, including a filter type 2 "other"
            // item if it qualifies; getPrintJobByFilter handles that item separately.
            List<ComplexSettingItem> availableFilterSetting = objs.stream().filter(p -> p.isEnable() == true && StringUtils.isNotBlank(p.getFiltertemplateid())).collect(Collectors.toList());
            if (availableFilterSetting.isEmpty() == false) {
                // pkids is replaced by the printable ids, so both the condition queries and the
                // "other" bucket only see bills that passed the bill-type rules.
                pkids = filterPKIds(pkids);
                pcJobs = getPrintJobByFilter(pkids, availableFilterSetting, null);
                // A generic message is added only when nothing earlier explained the empty result.
                // The lookup for the "other" item searches every decoded item, enabled or not, to
                // choose the wording.
                if (pcJobs.isEmpty() == true && errorMsg.length() == 0) {
                    // 检查是否存在其他
                    Optional<ComplexSettingItem> other = objs.stream().filter(o1 -> o1.getFiltertype() == 2).findFirst();
                    if (other.isPresent()) {
                        ComplexSettingItem item = other.get();
                        if (StringUtils.isBlank(item.getFiltertemplateid())) {
                            errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，并且类型为【其它】的条件没有设置打印模板，请检查单据或重新设置【打印设置】。", "AbstractPrint_12", "bos-noteprint"));
                        } else {
                            errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。", "AbstractPrint_13", "bos-noteprint"));
                        }
                    } else {
                        errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。", "AbstractPrint_13", "bos-noteprint"));
                    }
                }
            } else {
                errorMsg.append(ResManager.loadKDString("已启用打印的高级设置，但未设置打印模板，请到【打印设置】-【高级】中重新设置。", "AbstractPrint_14", "bos-noteprint"));
            }
            // Once any complex item is enabled, the method returns here even with an empty map and
            // never reaches the bill-type or default-template steps.
            return pcJobs;
        }
        //非指定值，先通过单据类型
        if (ObjectUtils.isEmpty(baseSetting) == false) {
            // basesetting matters only for forms whose entity has a bill type field. Other forms
            // go straight to the default template.
            boolean isContainBillType = isContainBillType();
            if (isContainBillType) {
                //检查dt，是否可打印(单据状态)
                List<Object> printenablePKIds = filterPKIds(pkids);
                // Any text in errorMsg stops this path with an empty map, including text left by
                // an earlier call on this instance.
                if (errorMsg.length() != 0) {
                    return pcJobs;
                }
                if (printenablePKIds.isEmpty() == false) {
                    pcJobs = getPrintJobByBillType(printenablePKIds);
                }
                // An empty bill-type result falls through to the default template, but messages
                // added by getPrintJobByBillType stay in errorMsg.
                if (pcJobs.isEmpty() == false) {
                    return pcJobs;
                }
            }
            //未指定打印类型，继续往下走，走默认，
        }
        //先用当前选择的模板
        if (StringUtils.isBlank(defaultTemplateId)) {
            if (StringUtils.isBlank(defaultTemplate)) {
                defaultTemplate = selectTpl;
            }
            if (StringUtils.isNotBlank(defaultTemplate)) {
                Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                defaultTemplateId = templateId;
            }
        }

        if (StringUtils.isNotBlank(defaultTemplateId)) {
            // The cast requires the id, whether stored or looked up, to be a String. Status 1
            // means enabled, 0 means no manage-tool row, and 2 means disabled.
            int result = getTtplInManangeToolisenable((String) defaultTemplateId);
            if (result == 1) {
                // Bills that fail filterPKIds are dropped, so the template can be keyed to an
                // empty list.
                List<Object> printenablePKIds = filterPKIds(pkids);
                pcJobs.put(defaultTemplateId, printenablePKIds);
            } else if (result == 0) {
                // Only the first message is kept. A disabled or missing template gives no entry at
                // all.
                if (errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_10", "bos-noteprint"));
                }
            } else {
                if (errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_11", "bos-noteprint"));
                }
            }
        }
        return pcJobs;
    }

    /**
     * 找出通过过滤条件可打印的单据
     *
     * @return 通过过滤条件的可打印的单据pkid；
     */
    private Map<Object, List<Object>> getPrintJobByFilter(List<Object> pkids, List<ComplexSettingItem> objs, Map<String, Object> wfParams) {
        // Each enabled filter type 1 condition is run as a database query limited to the given
        // bills, and hits are grouped by template. The type 2 "other" item then collects bills
        // that no condition matched.
        Map<Object, List<Object>> fJobs = new HashMap<Object, List<Object>>(16);
        String entityTypeId = this.formId;
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
        Iterator<ComplexSettingItem> iterator = objs.iterator();
        while (iterator.hasNext()) {
            ComplexSettingItem item = iterator.next();
            // Items of other filter types, or with a blank condition, are skipped in this loop.
            if (StringUtils.isNotBlank(item.getFiltercondition()) && item.getFiltertype() == 1) {
                //检查删除、禁用情况
                int result = 1;
                // The status cache spares repeated manage-tool queries when several conditions,
                // bills or later calls use the same template id.
                if (templateStatusMap.containsKey(item.getFiltertemplateid())) {
                    result = templateStatusMap.get(item.getFiltertemplateid());
                } else {
                    result = getTtplInManangeToolisenable(item.getFiltertemplateid());
                    templateStatusMap.put(item.getFiltertemplateid(), result);
                }
                // A deleted or disabled template skips only its own condition. The other
                // conditions still run, and a message is appended for each such item, so the same
                // text can repeat.
                if (0 == result) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_19", "bos-noteprint"));
                    continue;
                } else if (2 == result) {// 模板包括删除和禁用状态，删除的没加载，只有两种可能，禁用/启用
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_21", "bos-noteprint"));
                    continue;
                } else {
                    FilterCondition filterCondition = null;
                    // The condition may be a JSON string or a decoded structure. Both are
                    // normalized the same way as complexsetting.
                    if (item.getFiltercondition() instanceof String) {
                        filterCondition = SerializationUtils.fromJsonString(item.getFiltercondition().toString(), FilterCondition.class);
                    } else {
                        filterCondition = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(item.getFiltercondition()), FilterCondition.class);
                    }
                    // The condition is turned into a QFilter over the form's main entity type,
                    // with a UserService supplied before building.
                    FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
                    filterBuilder.setUserService(new UserService());
                    filterBuilder.buildFilter(true);
                    String pkName = dt.getPrimaryKey().getName();
                    // The id filter limits matches to the requested bills. If two conditions share
                    // a template id, their bill lists are merged under that template.
                    QFilter[] filters = new QFilter[]{filterBuilder.getQFilter(), new QFilter(pkName, "in", pkids)};
                    Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityTypeId, filters);
                    // Only the keys of the loaded map, the matching bill primary keys, are used.
                    if (filterObjs.size() > 0) {
                        List<Object> pkIds = fJobs.computeIfAbsent(item.getFiltertemplateid(), k -> new ArrayList<>());
                        // Duplicates are removed only within one template. A bill matching
                        // conditions with different templates appears under each, for example bill
                        // 7 matching A (template X) and B (template Y) gives X:[7] and Y:[7].
                        filterObjs.keySet().stream().filter(id -> !pkIds.contains(id)).forEach(pkIds::add);
                    }
                    if(filterObjs.size()<pkids.size()) {

                    }
                }
            }
        }
        //计算其它
        Optional<ComplexSettingItem> other = objs.stream().filter(o1 -> o1.getFiltertype() == 2).findFirst();
        if (other.isPresent()) {
            ComplexSettingItem item = other.get();
            if (StringUtils.isNotBlank(item.getFiltertemplateid())) {
                int result = 1;
                if (templateStatusMap.containsKey(item.getFiltertemplateid())) {
                    result = templateStatusMap.get(item.getFiltertemplateid());
                } else {
                    result = getTtplInManangeToolisenable(item.getFiltertemplateid());
                    templateStatusMap.put(item.getFiltertemplateid(), result);
                }
                if (0 == result) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_19", "bos-noteprint"));
                } else if (2 == result) {
                    errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_21", "bos-noteprint"));
                } else {
                    List<Object> otherMatchIds = new ArrayList<>();
                    // Example: pkids [1,2,3] with bill 1 matched under template X puts [2,3] into
                    // the "other" bucket. Every id is compared against every existing bucket.
                    for (int i = 0; i < pkids.size(); i++) {
                        Object id = pkids.get(i);
                        //是否在其它单据集合中存在
                        boolean isMatch = fJobs.values().stream().anyMatch(p -> p.contains(id));
                        if (isMatch == false) {
                            otherMatchIds.add(id);
                        }
                    }
                    if (otherMatchIds.isEmpty() == false) {
                        fJobs.put(item.getFiltertemplateid(), otherMatchIds);
                    }
                }
            }
        }
        return fJobs;
    }

    /**
     * 单据类型获取模板
     */
    private Map<Object, List<Object>> getPrintJobByBillType(List<Object> pkids) {
        // The matcher receives the user setting and the caches filled by filterPKIds. For each
        // bill it tries the setting, then the matcher's default, then getDefaultTemplateId.
        PrintTemplateMatcher printTemplateMatcher =
                new PrintTemplateMatcher(printSetting, billTypeObjCache, billidToBillTypeId, true);

        Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
        for (Object pkid : pkids) {
            // get template
            Object templateId = printTemplateMatcher.getTemplateBySetting(pkid);
            if (StringUtils.isBlank(templateId)) {
                templateId = printTemplateMatcher.getTemplateByDefault(pkid);
            }
            if (StringUtils.isBlank(templateId)) {
                // getDefaultTemplateId may run scheme and manage-tool queries again for each bill
                // that neither matcher lookup covers.
                templateId = getDefaultTemplateId();
            }
            // 单据的单据类型可能没有指定打印模板，回落到底下默认的方式
            if (StringUtils.isNotBlank(templateId)) {
                int result = 1;
                // templateId must be a String here because of the casts used for the status lookup
                // and cache key.
                if (templateStatusMap.containsKey(templateId)) {
                    result = templateStatusMap.get(templateId);
                } else {
                    result = getTtplInManangeToolisenable((String) templateId);
                    templateStatusMap.put((String) templateId, result);
                }
                // continue drops only this bill, and the other bills are still grouped. A message
                // is appended for each affected bill, so one template can add the same text
                // several times.
                if (0 == result) {
                    errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_22", "bos-noteprint"));
                    continue;
                } else if (2 == result) {// 模板包括删除和禁用状态，删除的没加载，只有两种可能，禁用/启用
                    errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_23", "bos-noteprint"));
                    continue;
                }
                // match template with billid
                if (tplBillIdMap.containsKey(templateId)) {
                    tplBillIdMap.get(templateId).add(pkid);
                } else {
                    List<Object> pks = new ArrayList<>();
                    pks.add(pkid);
                    tplBillIdMap.put(templateId, pks);
                }
            }
        }
        return tplBillIdMap;
    }

    /**
     * 是否有单据类型
     */
    private boolean isContainBillType() {
        // The cast requires the form's entity type to be a BillEntityType, otherwise a
        // ClassCastException is thrown.
        BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(this.formId);
        return StringUtils.isNotBlank(billDT.getBillType());
    }

    /**
     * 过滤不符合打印的单据
     */
    private List<Object> filterPKIds(List<Object> pkids) {
        // Keeps bills with a non-blank status and a bill type that pass isBillPrintenable. Only
        // id, status, number and bill type are loaded. Bills missing from the load result are
        // dropped, and the order follows the loaded map rather than pkids. As a side effect it
        // fills billTypeObjCache and billidToBillTypeId.
        List<Object> printEnableIds = new ArrayList<>();
        String entityTypeId = this.formId;
        BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(entityTypeId);
        String billTypeFieldKey = billDT.getBillType();
        String billStatusFieldKey = billDT.getBillStatus();
        String billNOKey = billDT.getBillNo();// 由于这里使用了单据类型，那么单据编号也是有的，但是为了减少影响，这里判断一下
        // Without both a status field and a bill type field, the input list object itself is
        // returned unfiltered.
        if (StringUtils.isNotBlank(billStatusFieldKey) && StringUtils.isNotBlank(billTypeFieldKey)) {
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkids)};

            StringBuilder sb = new StringBuilder();
            sb.append("id").append(",");
            sb.append(billStatusFieldKey).append(", ");
            if (StringUtils.isNotBlank(billNOKey)) {
                sb.append(billNOKey).append(", ");
            }
            sb.append(billTypeFieldKey);
            Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache(entityTypeId, sb.toString(), qFilters);

            for (Map.Entry<Object, DynamicObject> cacheData : cacheDatas.entrySet()) {
                Object pkId = cacheData.getKey();
                DynamicObject obj = cacheData.getValue();

                Object statusObj = obj.get(billStatusFieldKey);
                DynamicObject billTypeObj = (DynamicObject) obj.get(billTypeFieldKey);
                // A blank status or missing bill type drops the bill here, so isBillPrintenable is
                // not reached for it.
                if (StringUtils.isNotBlank(statusObj) && !ObjectUtils.isEmpty(billTypeObj)) {
                    Long billTypeId = (Long) billTypeObj.getPkValue();
                    String billNO = "";
                    if (StringUtils.isNotBlank(billNOKey)) {
                        billNO = obj.get(billNOKey).toString();
                    }
                    boolean isCanPt = isBillPrintenable(billTypeId, statusObj.toString(), pkId, billNO);
                    if (isCanPt && !printEnableIds.contains(pkId)) {
                        printEnableIds.add(pkId);
                    }
                }
            }
        } else {
            printEnableIds = pkids;
        }
        return printEnableIds;
    }

    /**
     * 根据单据转态、单据类型判断单据是否可以打印
     *
     * @param billTypeId  单据类型ID
     * @param billStatus  单据状态
     * @param pkId        单据主键
     * @return true 可打印
     */
    private boolean isBillPrintenable(Long billTypeId, String billStatus, Object pkId, String billNo) {
        String selectProperties = "id, printafteraudit, controlprintcount, maxprintcount";
        DynamicObject billTypeObj = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, FORMID_BILLTYPE, selectProperties);
        // A missing bill type allows printing and is not cached, so matchers find no bill type
        // entry for this bill.
        if (billTypeObj == null) {
            log.error("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
            return true;
        } else {
            billTypeObjCache.put(billTypeId, billTypeObj);
            billidToBillTypeId.put(pkId, billTypeId);
        }
        // 没有单据状态时不做限制
        if (StringUtils.isBlank(billStatus)) {
            return true;
        }
        boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");
        boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
        int maxPrintCount = billTypeObj.getInt("maxprintcount");
        // The audit rule is checked first, so an unaudited bill is refused without its print count
        // being checked.
        if (printAfterAudit && !AUDIT.equals(billStatus)) {
            // If errorMsg already mentions an unaudited bill, the existing text is edited so this
            // bill's number joins the same sentence. Otherwise a new sentence naming the bill type
            // and number is built, and that branch discards any earlier text in errorMsg.
            String auditErrMsg = errorMsg.toString().contains(ResManager.loadKDString("未审核", "PrintSettingService_0", "bos-noteprint")) ?
                    errorMsg.toString().replace(ResManager.loadKDString("和", "PrintSettingService_1", "bos-noteprint"), "、")
                            .replace(ResManager.loadKDString("未审核。", "PrintSettingService_5", "bos-noteprint"), String.format(ResManager.loadKDString("单据%s未审核。", "PrintSettingService_4", "bos-noteprint"), billNo))
                    : String.format(ResManager.loadKDString("单据类型:%1$s中设置了【审核后打印】，而单据：\"%2$s\"未审核。", "AbstractPrint_34", "bos-noteprint"), billTypeObj.getLocaleString("name").getLocaleValue(), billNo);
            errorMsg.delete(0, errorMsg.length()).append(auditErrMsg);

            return false;
        } else if (controlPrintCount) {
            // The limit is compared with the number of print-log rows for the bill. For example, a
            // maximum of 3 with 3 rows is refused, and a maximum of 0 refuses every bill while
            // control is on.
            if (maxPrintCount <= currentPrintCount(pkId)) {
                errorMsg
                        .append(ResManager.loadKDString("单据类型:", "AbstractPrint_35", "bos-noteprint"))
                        .append(billTypeObj.getLocaleString("name").getLocaleValue())
                        .append(ResManager.loadKDString("中设置了【最大打印次数】", "AbstractPrint_36", "bos-noteprint"))
                        .append(maxPrintCount)
                        .append(ResManager.loadKDString("次，当前单据已到达最大打印次数", "AbstractPrint_37", "bos-noteprint"));
                return false;
            }

        }
        return true;
    }

    /**
     * Counts print-log rows whose bizobjid equals the bill key as text. A null query result counts
     * as zero.
     */
    private int currentPrintCount(Object pkid) {
        QFilter[] qFilters = new QFilter[]{new QFilter("bizobjid", "=", pkid.toString())};
        DynamicObjectCollection printCount = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
        return printCount != null ? printCount.size() : 0;
    }

    /*
     获取管理工具里面对应常用模版中是否有默认模板
     */
    private String getDefaulttplInManangeTool(String formId) {

        // Looks for a manage-tool row for this form that is both default and enabled. The returned
        // id must be a String because of the cast, and "" means none was found.
        QFilter[] qFilters = new QFilter[]{new QFilter("billformid", "=", formId), new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
        String tplId = "";
        if (defaultObj != null) {
            tplId = (String) defaultObj.get(PRINTTPLIDID);
        }
        return tplId;
    }

    /*
    检查管理工具里面对应模板是否被删除、模板和是否禁用
     */
    private int getTtplInManangeToolisenable(String tplId) {
        // Returns 0 when the template has no manage-tool row, 1 when enable is "1" or blank, and 2
        // for any other value.
        int result = 0;
        QFilter[] qFilters = new QFilter[]{new QFilter(PRINTTPLIDID, "=", tplId)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, ENABLE, qFilters);
        if (defaultObj != null) {
            String enable = (String) defaultObj.get(ENABLE);
            if (enable.equals("1") || enable.equals("")) {
                result = 1; // 启用 或者原来就是空，相当于启用
            } else {
                result = 2;// 禁用
            }
        }
        return result;
    }


    // 从缓存中取打印方案，取第一个
    private DynamicObject getEnableScheme() {
        DynamicObject scheme = null;
        String formId = this.formId;
        QFilter[] filters = {new QFilter("billformid", "=", formId),
                new QFilter("ispreference", "=", Boolean.TRUE),
                new QFilter("enable", "=", Boolean.TRUE)};
        // Loads every enabled preference scheme for the form and takes the first in the returned
        // map's iteration order.
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
        if (!schemes.isEmpty()) {
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }
        return scheme;
    }


    /**
     * 基于BOS原有打印方案生成打印任务
     */
    private Map<Object, List<Object>> buildJobsByScheme(List<Object> pkids, DynamicObject preferenceScheme) {
        // Without complex settings, every bill goes to the scheme's default template, with no bill
        // status filtering and no template status check.
        Map<Object, List<Object>> jobs = new HashMap<>();
        Object template = preferenceScheme.get("defaulttemplate");

        Map<String, Object> wfParams = new HashMap<>();
        wfParams.put("approveline", preferenceScheme.get("approveline"));

        DynamicObjectCollection complexSetting = preferenceScheme.getDynamicObjectCollection("complexsetting");
        //没高级设置
        if (complexSetting.isEmpty()) {
            if (ObjectUtils.isEmpty(template)) {
                errorMsg.append(ResManager.loadKDString("已配置打印方案，但未设置打印模板，请重新设置。", "AbstractPrint_24", "bos-noteprint"));
            } else {
                jobs.put(template, pkids);
            }
        }
        //有高级设置
        else {
            boolean isExistEnableFilter = false;
            List<ComplexSettingItem> filters = new ArrayList<ComplexSettingItem>();
            // isExistEnableFilter records enabled rows whether or not they have a template.
            // Disabled rows are ignored even when they name one.
            for (Iterator iterator = complexSetting.iterator(); iterator.hasNext(); ) {
                DynamicObject o1 = (DynamicObject) iterator.next();
                String filterTemplateid = o1.getString("filtertemplateid");
                boolean isEnable = o1.getBoolean("ischecked");
                if (isEnable && isExistEnableFilter == false) {
                    isExistEnableFilter = true;
                }
                if (isEnable && StringUtils.isNotBlank(filterTemplateid)) {//需要设置模板
                    ComplexSettingItem item = new ComplexSettingItem();
                    item.setEnable(true);
                    item.setFiltercondition(o1.getString("filtercondition"));
                    item.setFiltername(o1.getString("filtername"));
                    item.setFiltertemplateid(o1.getString("filtertemplateid"));
                    item.setFiltertype(o1.getInt("filtertype"));
                    filters.add(item);
                }
            }
            if (filters.isEmpty() == false) {
                // Unlike the user-setting path, pkids are passed here without filterPKIds, so
                // bill-type print rules are not applied.
                jobs = getPrintJobByFilter(pkids, filters, wfParams);
                if (jobs.isEmpty() && errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印方案。", "AbstractPrint_32", "bos-noteprint"));
                }
            } else {
                // 存在已经启用但是没设置模板的过滤条件，不能走默认设置，直接提示
                if (isExistEnableFilter) {
                    // An enabled row without a template blocks the fallback to the default
                    // template, so no jobs are produced.
                    errorMsg.append(ResManager.loadKDString("打印方案中存在已启用但未设置模板的过滤条件，请检查并进行设置。", "AbstractPrint_25", "bos-noteprint"));
                } else {
                    // Reached only when no row is enabled. The scheme then acts as if it had no
                    // complex settings.
                    jobs.put(template, pkids);
                }

            }
        }

        return jobs;
    }

    /**
     * 扩展功能未设置打印设置时，使用默认规则
     */
    private Map<Object, List<Object>> buildJobsByDefault(List<Object> pkids) {
        // Uses only the bill-type defaults from PrintTemplateMatcher, with no user setting, and
        // then the manage-tool default.
        Map<Object, List<Object>> mjobs = new HashMap<Object, List<Object>>(16);
        List<Object> printenablePKIds = pkids;
        if (isContainBillType()) {
            printenablePKIds = filterPKIds(pkids);
            if (printenablePKIds.isEmpty()) {
                // When every bill is filtered out, an empty map is returned and the manage-tool
                // fallback is skipped.
                return mjobs;
            }

            PrintTemplateMatcher printTemplateMatcher = new PrintTemplateMatcher(null, billTypeObjCache, billidToBillTypeId, true);

            Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
            for (int i = 0; i < printenablePKIds.size(); i++) {
                Object pkid = printenablePKIds.get(i);
                // get template
                String templateId = printTemplateMatcher.getTemplateByDefault(pkid);
                if (StringUtils.isNotBlank(templateId)) {
                    int result = 1;
                    if (templateStatusMap.containsKey(templateId)) {
                        result = templateStatusMap.get(templateId);
                    } else {
                        result = getTtplInManangeToolisenable(templateId);
                        templateStatusMap.put(templateId, result);
                    }
                    // A deleted or disabled template leaves its bill out and appends a message for
                    // each such bill.
                    if (0 == result) {
                        errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_22", "bos-noteprint"));
                    } else if (2 == result) {// 模板包括删除和禁用状态，删除的没加载，只有两种可能，禁用/启用
                        errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_23", "bos-noteprint"));
                    } else {
                        // match template with billid
                        if (tplBillIdMap.containsKey(templateId)) {
                            tplBillIdMap.get(templateId).add(pkid);
                        } else {
                            List<Object> pks = new ArrayList<>();
                            pks.add(pkid);
                            tplBillIdMap.put(templateId, pks);
                        }
                    }
                }
            }

            mjobs = tplBillIdMap;
        }
        // The fallback maps the manage-tool default template, possibly the empty string, to the
        // ids that passed filterPKIds, or the original list when there is no bill type.
        if (mjobs.isEmpty()) {
            String tplId = getDefaulttplInManangeTool(this.formId);
            mjobs.put(tplId, printenablePKIds);
        }
        return mjobs;
    }

}
