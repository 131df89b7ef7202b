/*
 * Base print data provider that stores the print context handed to it through setters or
 * constructors and, by default, returns no rows from getData, leaving real data loading to
 * subclasses. Alongside that state it offers helpers that subclasses can share: building a
 * string-typed entity type from field names, filling objects from string maps, checking whether
 * the current user may print a field, and resolving the print language. The field check runs
 * through two per-instance caches, first rules per form and then rules merged per form and
 * organization, so repeated checks on one provider reuse earlier lookups.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.kingdee.bos.ctrl.reportone.r1.print.data.AbstractPrintDataProvider;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.lang.Lang;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.userconfig.UserConfigQuery;

public class BaseDataProvider extends AbstractPrintDataProvider {

	private static final long serialVersionUID = 1L;
	/**
	 * 智能报表格式Id
	 */
	private Long inteFormatId;
	/**
	 * 页面ID
	 */
	private String pageId;
	/**
	 * 主实体主键Id
	 */
	private List<Object> pkIds;
	
	/**
	 * Stored by setModelType and returned by its getter; nothing else here reads it.
	 */
	private String modelType;
	/**
	 * 实体类型
	 */
	private MainEntityType mainEntityType;
	
	/**
	 * Rows supplied by the caller; ListDataProvider copies them for every data source except
	 * "common".
	 */
	private DynamicObjectCollection dataEntities;
	
	/**
	 * Keyed by data source ID; each value holds the custom field names that subclasses pass to the
	 * plugin for that source.
	 */
	private Map<String, Set<String>> customFieldsMap;

	/**
	 * When null, subclasses skip the plugin event and return their own rows unchanged.
	 */
	private PrintServicePluginProxy pluginProxy;

	/**
	 * 模板DynamicObjectType映射
	 */
	private Map<String, DynamicObjectType> customDynamicObjectTypes;

	/**
	 * 工作流参数
	 */
	private Map<String, Object> workFlowParams;
	
	/**
	 * 报表查询参数
	 */
	private ReportQueryParam queryParam;

	/**
	 * Single entity stored by setDataEntity; not read elsewhere in this class.
	 */
	private DynamicObject dataEntity;
	
	public Long getInteFormatId() {
		return inteFormatId;
	}

	@Override
	public void setInteFormatId(Long inteFormatId) {
		this.inteFormatId = inteFormatId;
	}

	public String getPageId() {
		return pageId;
	}	
		
	public List<Object> getPkIds() {
		return pkIds;
	}

	@Override
	public void setPkIds(List<Object> pk) {
		this.pkIds = pk;
	}
	
	public String getModelType() {
		return modelType;
	}

	@Override
	public void setModelType(String type) {
		this.modelType = type;
	}
	
	public MainEntityType getMainEntityType() {
		return mainEntityType;
	}

	public DynamicObjectCollection getDataEntities() {
		return dataEntities;
	}

	@Override
	public void setDataEntities(DynamicObjectCollection value) {
		 this.dataEntities = value;
	}
	
	public Map<String, Set<String>> getCustomFieldsMap() {
		return customFieldsMap;
	}

	public PrintServicePluginProxy getPluginProxy() {
		return pluginProxy;
	}

	public Map<String, DynamicObjectType> getCustomDynamicObjectTypes() {
		return customDynamicObjectTypes;
	}

	public BaseDataProvider() {		
	}
	
	/**
	 * Passes null for the custom type map, so subclasses find no custom type and hand null to the
	 * plugin.
	 */
	public BaseDataProvider(String pageId, MainEntityType mainEntityType,Map<String, Set<String>> customFieldsMap,PrintServicePluginProxy pluginProxy) {	
		this(pageId, mainEntityType, customFieldsMap, pluginProxy, null);
	}

	public BaseDataProvider(String pageId, MainEntityType mainEntityType,
			Map<String, Set<String>> customFieldsMap, PrintServicePluginProxy pluginProxy,
			Map<String, DynamicObjectType> customDynamicObjectTypes) {	
		this.pageId = pageId;
		this.mainEntityType = mainEntityType;
		this.customFieldsMap = customFieldsMap;
		this.pluginProxy = pluginProxy;
		this.customDynamicObjectTypes = customDynamicObjectTypes;
	}
	
	/**
	 * The default yields a new empty list on each call; subclasses override it to supply rows.
	 */
	@Override
	public List<DynamicObject> getData(R1PrintDataSource ds) throws Exception {

		return new ArrayList<>();
	}
	
	/**
	 * Every property is a String with a null default: first a primary key named "Id", then one per
	 * selected field in the set's iteration order with its name lower-cased, so {"BillNo",
	 * "Amount"} yields Id, billno and amount.
	 */
	public static DynamicObjectType createEntityType(String name, Set<String> selectFields) {
		DynamicObjectType dt = new DynamicObjectType(name);
		DynamicSimpleProperty property = new DynamicSimpleProperty("Id", String.class, null);
		property.setPrimaryKey(true);
		dt.registerSimpleProperty(property);
		for (Iterator<String> it = selectFields.iterator(); it.hasNext();) {
			String f = it.next();
			property = new DynamicSimpleProperty(f.toLowerCase(), String.class, null);
			dt.registerSimpleProperty(property);
		}
		return dt;
	}
	
	/**
	 * Returns one new object per input map, in input order; each entry whose key names a property
	 * of dt sets that property to its string value, and entries with no such property are dropped
	 * silently.
	 */
	public List<DynamicObject> convertToDynamicObject(DynamicObjectType dt,List<Map<String, String>> wfObjs)
	{
		List<DynamicObject> lst = new ArrayList<>(wfObjs.size());
		for(Iterator<Map<String, String>> it = wfObjs.iterator();it.hasNext();)
		{
			Map<String, String> wf = it.next();
			DynamicObject dynWf = new DynamicObject(dt);
			for(Map.Entry<String, String> entry:wf.entrySet())
			{
				DynamicProperty prop = dt.getProperty(entry.getKey());
				if(prop!=null)
				{
					prop.setValue(dynWf,entry.getValue());
				}
			}
			lst.add(dynWf);
		}
		return lst;
	}

	public Map<String, Object> getWorkFlowParams() {
		return workFlowParams;
	}
	
	@Override
	public void setWorkFlowParams(Map<String, Object> arg) {
		this.workFlowParams = arg;
	}

	@Override
	public void setCustomDynamicObjectTypes(Map<String, DynamicObjectType> value) {
		this.customDynamicObjectTypes = value;
	}

	@Override
	public void setCustomFieldsMap(Map<String, Set<String>> value) {
		this.customFieldsMap = value;
	}

	@Override
	public void setMainEntityType(MainEntityType value) {
		this.mainEntityType = value;
	}

	@Override
	public void setPlunginProxy(PrintServicePluginProxy value) {
		this.pluginProxy = value;
	}

	@Override
	public void setPageId(String value) {
		this.pageId = value;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	@Override
	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	/**
	 * 获取当前打印单据的过滤条件key/values
	 * 
	 * <p>
	 * 1. key=简单属性，value={值}
	 * <p>
	 * 2. key=基础资料属性，value={值.id，值.number，值.name ...}
	 * <p>
	 * 3. key=基础资料表头扩展属性，value={值.id，值.number，值.name ...}
	 * <p>
	 * 4. key=基础资料扩展空间，value={扩展属性1.id，扩展属性1.number，扩展属性1.name ...}
	 * <p>
	 * 
	 * @return
	 */
	public Map<String, List<String>> getFilterExps() {
		return super.getFilterExps();
	}
	/**
	 * K-表单标识，v-FieldControlRules对象
	 */
	private Map<String, FieldControlRules> fieldControlRulesMap = new HashMap<>(16);

	/**
	 * 获取表单标识的FieldControlRules
	 *
	 * @param formId 表单标识
	 * @return FieldControlRules对象信息
	 */
	private FieldControlRules getFieldControlRules(String formId) {
		// The user ID is parsed before the cache check, so a non-numeric ID throws even on a cache
		// hit; the cache is keyed by form ID alone, so rules loaded once are reused for the rest
		// of this instance's life.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		if (fieldControlRulesMap.containsKey(formId)) {
			return fieldControlRulesMap.get(formId);
		} else {
			String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
			// A form with no owning app gets null and nothing is cached, so the app lookup runs
			// again on the next call.
			if (StringUtils.isBlank(appId)) {
				return null;
			}
			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
			FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
			// Null rules are likewise left uncached.
			if (fieldControlRules == null) {
				return null;
			}
			fieldControlRulesMap.put(formId, fieldControlRules);
			return fieldControlRules;
		}
	}

	/**
	 * K-表单标识@_组织id，v-FieldControlRule对象
	 */
	private Map<String, FieldControlRule> fieldControlRuleMap = new HashMap<>(16);

	/**
	 * 获取表单标识在组织下合并后的FieldControlRule
	 *
	 * @param formId 表单标识
	 * @return FieldControlRule对象信息
	 */
	private FieldControlRule getFieldControlRule(String formId, long orgId) {
		// Created before the cache check so it can be returned as-is when the form has no rules;
		// that fallback is not cached.
		FieldControlRule fieldControlRule = new FieldControlRule();
		// Form and organization together form the key, e.g. form "sal_order" with org 100 gives
		// "sal_order@_100".
		String cacheKey = formId + "@_" + orgId;
		if (fieldControlRuleMap.containsKey(cacheKey)) {
			return fieldControlRuleMap.get(cacheKey);
		}
		FieldControlRules fieldControlRules = getFieldControlRules(formId);
		if (fieldControlRules == null) {
			return fieldControlRule;
		}
		// All four collections start empty so that each matching DTO's restrictions can be merged
		// in with addAll.
		fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotReadFields(new HashSet<>());
		fieldControlRule.setCanNotWriteFields(new HashSet<>());
		// An org ID of 0 merges every DTO's rule. Any other ID merges only DTOs whose main org is
		// that ID, or that include sub-orgs and list it, so org 100 picks up a DTO with main org
		// 1, sub-orgs included and sub-org list [100, 101].
		if (orgId != 0){
			for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
				if (Objects.equals(listField.getMainOrgId(), orgId)
						|| (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(orgId))
						) {
					FieldControlRule temp = listField.getFieldControlRule();
					// DTOs without a rule add nothing.
					if (temp != null) {
						fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
						fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
						// The field sets drop duplicates across DTOs; the rule-field lists keep
						// them.
						fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
						fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
					}
				}
			}
		} else {
			for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
				FieldControlRule temp = listField.getFieldControlRule();
				if (temp != null) {
					fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
					fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
					fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
					fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
				}
			}
		}
		// Only a merged rule is cached, including an empty merge when no DTO matched.
		fieldControlRuleMap.put(cacheKey, fieldControlRule);
		return fieldControlRule;
	}

	/**
	 * 用户是否能打印该字段
	 *
	 * @param formId 表单标识
	 * @return
	 */
	public boolean isCanPrint(String formId, long orgId, String field) {
		// Returns false only when the field is in the merged cannot-read set; cannot-write
		// restrictions do not affect printing.
		FieldControlRule fieldControlRule = getFieldControlRule(formId, orgId);
		if (fieldControlRule.getCanNotReadFields().contains(field)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * 获取多语言设置
	 *
	 * @param formId 当前表单标识
	 * @return 多语言标识
	 */
	public Lang getPrintLang(String formId) {
		// Looks up the user's setting under formId plus "_printsetting", e.g.
		// "sal_order_printsetting". A blank setting, or a JSON map without a non-blank
		// "printlang", falls back to the request's language.
		String userId = RequestContext.get().getUserId();
		String key = formId + "_printsetting";
		String settingData = getSetting(Long.parseLong(userId), key);
		if (StringUtils.isBlank(settingData)) {
			return RequestContext.get().getLang();
		}
		// The setting is parsed as a JSON object, and the printlang value is cast to String before
		// Lang.from.
		@SuppressWarnings("unchecked")
		Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
		Object printLang = jsonData.get("printlang");
		if (StringUtils.isNotBlank(printLang)) {
			return Lang.from((String) printLang);
		}

		return RequestContext.get().getLang();
	}


	/**
	 * 获取用户配置的设置
	 *
	 * @param userID 用户ID
	 * @param key    key
	 * @return
	 */
	private String getSetting(long userID, String key) {
		UserConfig userConfig = getUserConfigByCache(userID, key);
		// A missing config becomes an empty string, which getPrintLang treats as no setting.
		return userConfig != null ? userConfig.getSetting() : "";
	}


	/**
	 * 获取用户配置缓存
	 *
	 * @param userID 用户ID
	 * @param key    key
	 * @return
	 */
	private UserConfig getUserConfigByCache(long userID, String key) {
		// Delegates straight to getUserConfig; nothing is kept between calls here, so each call
		// queries again.
		return getUserConfig(userID, key);
	}

	/**
	 * 获取用户配置
	 *
	 * @param userID 用户ID
	 * @param key    key
	 * @return
	 */
	private static UserConfig getUserConfig(long userID, String key) {
		UserConfigQuery userConfigQuery = new UserConfigQuery();
		// The argument order is key first, then user ID.
		return userConfigQuery.getUserConfig(key, userID);
	}

}
