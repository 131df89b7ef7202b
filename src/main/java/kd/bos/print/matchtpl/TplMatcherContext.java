/*
 * Lazily loads and caches, per instance, the data used to pick print templates for one entity: the
 * current user's print setting, the preference scheme, template enable and permission status, bill
 * data and bill types. Each getter loads on first call and keeps the result in a field. setParam
 * must therefore be called first, and later param changes do not refresh values already loaded.
 * The bill-type getters share cacheBillTypeData, which fills three maps at once from
 * getBillDataMap. getDefaultTemplateId chains several sources, and later sources are used only
 * when earlier ones give nothing.
 */
package kd.bos.print.matchtpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TplMatcherContext {
    private static final String CFG_SUFFIX = "_printsetting";
    private static final String ENABLE = "enable";
    private static final String PRINTTPLIDID = "printtplid.id";
    private static final String BAS_MANAGEPRINTTPL = "bos_manageprinttpl";
    private static final String PRINTERID = "printerid";
    private TplMatcherParam param;
    private String defaultTemplateId = null;
    private String defaultPrinter = null;
    private Map<String, Object> printSetting = null;
    private Map<String, String> hasPermTemplateMap = null;
    private Map<String, Integer> templateStatusMap = null;
    private Map<Long, DynamicObject> billTypeObjCache = null;
    private Map<Object, DynamicObject> billDataMap = null;
    private Map<Object, Long> billIdToBillTypeId = null;
    private Map<Object, String> billPkAndStatusMap = null;
    private Set<String> unEnableBillType = null;
    /**
     * These single-entry maps can cache a null lookup result: containsKey separates "looked up,
     * found nothing" from "not looked up yet", which a null field cannot.
     */
    private Map<String, DynamicObject> enableSchemeMap = new HashMap<String, DynamicObject>(1);
    private Map<String, DynamicObject> billParameterMap = new HashMap<String, DynamicObject>(1);
    private Map<String, String> defaultTplInManangeToolMap = new HashMap<String, String>(1);
    private Map<String, Object> wfParams = null;
    private boolean psHeightPrioriy;

    /**
     * Only the no-scheme case is stored in the field. When a scheme exists, the four workflow
     * values are copied into a new map that is not stored, so each call rebuilds it.
     */
    public Map<String, Object> getWfParams() {
        if (this.wfParams != null) {
            return this.wfParams;
        }
        DynamicObject preferenceScheme = getEnableScheme();
        if (preferenceScheme == null) {
            this.wfParams = new HashMap<>(0);
            return this.wfParams;
        }
        Map<String, Object> wfParams = new HashMap<>();
        wfParams.put("approveline", preferenceScheme.get("approveline"));
        wfParams.put("ordertype", preferenceScheme.get("ordertype"));
        wfParams.put("includesubmit", preferenceScheme.get("includesubmit"));
        wfParams.put("includeimage", preferenceScheme.get("includeimage"));
        return wfParams;
    }

    public Map<String, Object> getPrintSetting() {
        if (this.printSetting == null) {
            // The setting is stored per user under the entity id plus "_printsetting", so entity
            // "abc" uses key "abc_printsetting".
            String configKey = this.param.getEntityId() + CFG_SUFFIX;
            long currUserId = RequestContext.get().getCurrUserId();
            String settingData = UserConfigServiceHelper.getSetting(currUserId, configKey);
            if (StringUtils.isBlank(settingData)) {
                // A blank setting becomes an empty map, which later getters check with isEmpty.
                this.printSetting = new HashMap<>(0);
            } else {
                this.printSetting = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
            }
        }
        return this.printSetting;
    }

    /**
     * Returns the printerid from the user print setting. The result is "" when the setting or the
     * key is missing, never null, and that "" is cached too.
     */
    public String getDefaultPrinter() {
        if (this.defaultPrinter != null) {
            return this.defaultPrinter;
        }
        Map<String, Object> printSetting = this.getPrintSetting();
        if (!printSetting.isEmpty()) {
            Object pd = printSetting.get(PRINTERID);
            this.defaultPrinter = pd == null ? "" : String.valueOf(pd);
        }
        if (this.defaultPrinter == null) {
            this.defaultPrinter = "";
        }
        return this.defaultPrinter;
    }

    public Map<String, String> getHasPermTemplateMap() {
        if (this.hasPermTemplateMap == null) {
            // Loaded once per entity and app. The status map uses it only when template org
            // isolation is on.
            this.hasPermTemplateMap = PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(
                    this.param.getEntityId(), this.param.getAppId());
        }
        return this.hasPermTemplateMap;
    }

    // Template status: 1 enabled, 2 disabled, 3 no permission under org isolation
    private Map<String, Integer> getTemplateStatusMap() {
        // Built once from the template management rows of this entity. A disabled row gets 2
        // before any permission check, and only when isolation is on can an enabled row get 3
        // instead of 1.
        if (this.templateStatusMap == null) {
            this.templateStatusMap = new HashMap<>(16);
            String entityId = this.param.getEntityId();
            QFilter billFilter = new QFilter("billformid", "=", entityId);
            String selectFields = "id,printtplid.id,enable";
            DynamicObject[] dataArray = BusinessDataServiceHelper.load(BAS_MANAGEPRINTTPL,
                    selectFields, new QFilter[]{billFilter});
            if (dataArray == null || dataArray.length == 0) {
                // With no rows, the empty map stays cached, so each template later resolves to 0
                // through getTplStatus.
                return this.templateStatusMap;
            }
            for (DynamicObject dynamicObject : dataArray) {
                String tplId = dynamicObject.getString(PRINTTPLIDID);
                String enable = dynamicObject.getString(ENABLE);
                if ("0".equals(enable)) {
                    this.templateStatusMap.put(tplId, 2);
                    continue;
                }
                if (ParamUtils.isTemplateOrgIsolated()) {
                    Map<String, String> hasPermMap = this.getHasPermTemplateMap();
                    if (!hasPermMap.containsKey(tplId)) {
                        this.templateStatusMap.put(tplId, 3);
                        continue;
                    }
                }
                this.templateStatusMap.put(tplId, 1);
            }
        }
        return this.templateStatusMap;
    }

    /**
     * A template absent from the management rows gets status 0. That 0 is written into the cached
     * map, so later calls find it directly.
     */
    public Integer getTplStatus(String tplId) {
        Map<String, Integer> templateStatusMap = this.getTemplateStatusMap();
        if (templateStatusMap.containsKey(tplId)) {
            return templateStatusMap.get(tplId);
        }
        templateStatusMap.put(tplId, 0);
        return 0;
    }

    public Map<Object, String> getBillPkAndStatusMap() {
        if (this.billPkAndStatusMap == null) {
            // Each of the three bill-type getters calls cacheBillTypeData, which rebuilds all
            // three maps together.
            this.cacheBillTypeData();
        }
        return this.billPkAndStatusMap;
    }

    public Map<Long, DynamicObject> getBillTypeObjCache() {
        if (this.billTypeObjCache == null) {
            this.cacheBillTypeData();
        }
        return this.billTypeObjCache;
    }

    public Map<Object, Long> getBillIdToBillTypeId() {
        if (this.billIdToBillTypeId == null) {
            this.cacheBillTypeData();
        }
        return this.billIdToBillTypeId;
    }

    /**
     * Collects the names of loaded bill types whose enable value is "0". Bill types with any other
     * value are left out.
     */
    public Set<String> getUnEnableBillType() {
        if (this.unEnableBillType == null) {
            this.unEnableBillType = new HashSet<>(16);
            Map<Long, DynamicObject> billTypeObjCache = this.getBillTypeObjCache();
            for (DynamicObject billTypeObj : billTypeObjCache.values()) {
                if (!"0".equals(billTypeObj.get(ENABLE))) {
                    continue;
                }
                this.unEnableBillType.add(billTypeObj.get("name").toString());
            }
        }
        return this.unEnableBillType;
    }

    /**
     * Rebuilds the three bill maps from the bill data. If the entity has no bill-type field, it
     * returns early with all three empty, status map included.
     */
    private void cacheBillTypeData() {
        this.billTypeObjCache = new HashMap<Long, DynamicObject>(16);
        this.billIdToBillTypeId = new HashMap<Object, Long>(16);
        this.billPkAndStatusMap = new HashMap<Object, String>(16);
        String entityId = this.param.getEntityId();
        BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
        String billTypeFieldKey = billDT.getBillType();
        if (StringUtils.isBlank(billTypeFieldKey)) {
            return;
        }
        String billStatusFieldKey = billDT.getBillStatus();
        Map<Object, DynamicObject> billDataMap = this.getBillDataMap();
        Iterator<Map.Entry<Object, DynamicObject>> billDataIt = billDataMap.entrySet().iterator();
        HashSet<Long> billTypeIdSet = new HashSet<Long>(16);
        while (billDataIt.hasNext()) {
            DynamicObject billType;
            Object pk;
            Map.Entry<Object, DynamicObject> it = billDataIt.next();
            pk = it.getKey();
            DynamicObject dynamicObject = it.getValue();
            // The status is recorded for every loaded bill, even one with no bill type set.
            this.billPkAndStatusMap.put(pk, dynamicObject.getString(billStatusFieldKey));
            if (!StringUtils.isNotBlank(billTypeFieldKey) || (billType = dynamicObject.getDynamicObject(billTypeFieldKey)) == null) {
                continue;
            }
            // Bill type ids are parsed as long, so their primary keys must be numeric.
            long billTypeId = Long.parseLong(billType.getPkValue().toString());
            this.billIdToBillTypeId.put(pk, billTypeId);
            billTypeIdSet.add(billTypeId);
        }
        if (!billTypeIdSet.isEmpty()) {
            // Distinct bill type ids are loaded in one batch, and keys are converted to Long so
            // they match billIdToBillTypeId.
            Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache(
                    billTypeIdSet.toArray(), "bos_billtype");
            for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
                Long pk = Long.valueOf(String.valueOf(entry.getKey()));
                DynamicObject value = entry.getValue();
                this.billTypeObjCache.put(pk, value);
            }
        }
    }

    /**
     * Picks the default template in order: "templateid" from the user print setting, then
     * "defaulttemplate" from the preference scheme, then the management-tool default. An empty or
     * null value moves on to the next source, and the final fallback is "", which is cached as
     * well.
     */
    public String getDefaultTemplateId() {
        if (this.defaultTemplateId != null) {
            return this.defaultTemplateId;
        }
        Map<String, Object> printSetting = this.getPrintSetting();
        if (!printSetting.isEmpty()) {
            this.defaultTemplateId = (String) printSetting.get("templateid");
        }
        if (StringUtils.isEmpty(this.defaultTemplateId)) {
            DynamicObject preferenceScheme = this.getEnableScheme();
            if (preferenceScheme != null) {
                this.defaultTemplateId = (String) preferenceScheme.get("defaulttemplate");
            }
        }
        if (StringUtils.isEmpty(this.defaultTemplateId)) {
            this.defaultTemplateId = this.getDefaultTplInManangeTool();
        }
        if (this.defaultTemplateId == null) {
            this.defaultTemplateId = "";
        }
        return this.defaultTemplateId;
    }

    /**
     * Loads enabled preference schemes of the entity and keeps the first value from the returned
     * map. A null result is cached when none exist.
     */
    public DynamicObject getEnableScheme() {
        String cacheKey = "enableScheme";
        if (this.enableSchemeMap.containsKey(cacheKey)) {
            return this.enableSchemeMap.get(cacheKey);
        }
        DynamicObject scheme = null;
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("billformid", "=", this.param.getEntityId());
        filters[1] = new QFilter("ispreference", "=", Boolean.TRUE);
        filters[2] = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
        if (!schemes.isEmpty()) {
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            scheme = firstScheme.get();
        }
        this.enableSchemeMap.put(cacheKey, scheme);
        return this.enableSchemeMap.get(cacheKey);
    }

    public DynamicObject getBillParameter() {
        String cacheKey = "billParameter";
        if (this.billParameterMap.containsKey(cacheKey)) {
            return this.billParameterMap.get(cacheKey);
        }
        // Read once per instance. A null result is cached like any other.
        DynamicObject obj = ParameterReader.getBillParameter(this.param.getEntityId());
        this.billParameterMap.put(cacheKey, obj);
        return this.billParameterMap.get(cacheKey);
    }

    /**
     * Finds the template id of the management row that is marked both default and enabled for this
     * entity. It gives "" when there is none, and the result is cached.
     */
    public String getDefaultTplInManangeTool() {
        String entityId = this.param.getEntityId();
        String key = "defaultTplInManangeTool";
        if (this.defaultTplInManangeToolMap.containsKey(key)) {
            return this.defaultTplInManangeToolMap.get(key);
        }
        String tplId = "";
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("billformid", "=", entityId);
        qFilters[1] = new QFilter("isdefault", "=", Boolean.TRUE);
        qFilters[2] = new QFilter(ENABLE, "=", Boolean.TRUE);
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get(PRINTTPLIDID);
        }
        this.defaultTplInManangeToolMap.put(key, tplId);
        return this.defaultTplInManangeToolMap.get(key);
    }

    /**
     * Must be called before any getter, because each one reads param. Caches built earlier are not
     * cleared.
     */
    public void setParam(TplMatcherParam param) {
        this.param = param;
    }

    public Map<Object, DynamicObject> getBillDataMap() {
        if (this.billDataMap == null) {
            // Loads the bills of the param's pk ids for the entity. Ids that do not load are
            // absent from the map, so they get no status or bill type.
            this.billDataMap = BusinessDataServiceHelper.loadFromCache(this.param.getPkIds().toArray(), this.param.getEntityId());
        }
        return this.billDataMap;
    }

    /**
     * Follows bill id to bill type id, then to the bill type object, then to its defprinttemplate
     * number, then to a form id through MetadataDao. The result is null when any step yields
     * nothing; an unknown bill id, for example, finds no bill type.
     */
    public String getDefaultTemplateByBillType(Object pkId) {
        String templateId = null;
        Long billTypeId = this.getBillIdToBillTypeId().get(pkId);
        DynamicObject billTypeObj = this.getBillTypeObjCache().get(billTypeId);
        if (billTypeObj == null) {
            return templateId;
        }
        String templateNumber = billTypeObj.getString("defprinttemplate");
        String idByNumber = MetadataDao.getIdByNumber(templateNumber, MetaCategory.Form);
        if (StringUtils.isNotBlank(idByNumber)) {
            templateId = idByNumber;
        }
        return templateId;
    }

    /**
     * Only stored and returned here. The matching code decides what it changes.
     */
    public boolean isPsHeightPrioriy() {
        return this.psHeightPrioriy;
    }

    public void setPsHeightPrioriy(boolean psHeightPrioriy) {
        this.psHeightPrioriy = psHeightPrioriy;
    }
}
