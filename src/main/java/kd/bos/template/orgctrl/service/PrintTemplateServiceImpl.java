/*
 * Answers print-template queries for a bill form by calling PrintTemplateDataService and reshaping
 * its row maps (keys metaId, name, number, type) into string maps or TemplateInfo lists. The
 * one-argument map methods forward a null appId to their two-argument forms, and
 * checkUserHaveTemplate builds on the combined id-to-name map. getPrintTemplate merges a user's
 * stored print settings with a template list chosen by the tenant's org-isolation switch. When
 * isolation is on it uses the permission-filtered list; otherwise it uses getTemplates, which
 * reads bindings from bos_manageprinttpl and resolves unnamed or unloaded entries through
 * OldPrintTemplateUtil's cache.
 */
package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.model.PrintTemplateInfo;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.utils.ParamUtils;

public class PrintTemplateServiceImpl implements IPrintTemplateService {

	private static Log logger = LogFactory.getLog(PrintTemplateServiceImpl.class);

	@Override
	public List<Map<String, String>> getUserPermPrintTemplates(String billFormId) {
		// Only old-style templates feed this list, and each row becomes a four-key string map with
		// missing values as empty strings; metaId fills both templateNumber and templateId.
		List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermOldPrintTemplate(billFormId);
		if (!CollectionUtils.isEmpty(templates)) {
			List<Map<String, String>> results = new ArrayList<>(templates.size());
			for (Map<String, Object> t : templates) {
				Map<String, String> temp = new HashMap<>(4);
				temp.put("tempalteName", t.get("name") != null ? t.get("name").toString() : "");
				temp.put("templateNumber", t.get("metaId") != null ? t.get("metaId").toString() : "");
				temp.put("templateId", t.get("metaId") != null ? t.get("metaId").toString() : "");
				temp.put("templateNo", t.get("number") != null ? t.get("number").toString() : "");
				results.add(temp);
			}
			return results;
		}
		// A null or empty result yields an immutable empty list, so callers must not add to it.
		return Collections.emptyList();
	}

	@Override
	public List<Map<String, Object>> getUserPermPrintTemplateList(String billFormId) {
		return PrintTemplateDataService.getUserPermAllPrintTemplate(billFormId);
	}

	@Override
	public Map<String, String> getUserPermPrintTemplateMap(String billFormId) {
		return getUserPermPrintTemplateMap(billFormId, null);
	}

	/**
	 * Rows without a metaId are dropped because the id is what every caller keys on; name and type
	 * default to empty strings.
	 */
	private List<TemplateInfo> getUserPerPrintTemplateList(String billFormId,String appId) {
		List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermAllPrintTemplate(billFormId,appId);
		if (CollectionUtils.isEmpty(templates)) {
			return Collections.emptyList();
		}
		List<TemplateInfo>tplList=new ArrayList<>(templates.size());
		for (Map<String, Object> t : templates) {
			if (t.get("metaId") != null) {
				TemplateInfo info=new TemplateInfo();
				info.setId(String.valueOf(t.get("metaId")));
				info.setName(t.get("name") != null ? String.valueOf(t.get("name")) : "");
				info.setType(t.get("type")!=null? String.valueOf(t.get("type")) :"");
				tplList.add(info);
			}
		}
		return tplList;
	}


	@Override
	public Map<String, String> getUserPermPrintTemplateMap(String billFormId, String appId) {
		// Builds an id-to-name map; if two rows share an id, the later row's name overwrites the
		// earlier one.
		List<TemplateInfo> templateList = getUserPerPrintTemplateList(billFormId, appId);
		if(CollectionUtils.isEmpty(templateList)){
			return Collections.emptyMap();
		}
		Map<String, String> results = new HashMap<>(templateList.size());
		for (TemplateInfo t : templateList) {
			if (t.getId() != null) {
				results.put(t.getId(), t.getName() != null ? t.getName() : "");
			}
		}
		return results;
	}

	@Override
	public Map<String, String> getUserPermOldPrintTemplateMap(String billFormId) {
		return getUserPermOldPrintTemplateMap(billFormId, null);
	}

	@Override
	public Map<String, String> getUserPermOldPrintTemplateMap(String billFormId, String appId) {
		// Same reshaping as the combined map but limited to old-style templates; rows lacking
		// metaId are skipped.
		List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermOldPrintTemplate(billFormId, appId);
		if (!CollectionUtils.isEmpty(templates)) {
			Map<String, String> results = new HashMap<>(templates.size());
			for (Map<String, Object> t : templates) {
				if (t.get("metaId") != null) {
					results.put(t.get("metaId").toString(), t.get("name") != null ? t.get("name").toString() : "");
				}
			}
			return results;
		}
		return Collections.emptyMap();
	}

	@Override
	public List<Map<String, Object>> getUserPermNewPrintTemplates(String billFormId) {
		return PrintTemplateDataService.getNewPrintTemplateByBillId(billFormId);
	}

	@Override
	public Map<String, String> getUserPermNewPrintTemplateMap(String billFormId) {
		// Rows without metaId are skipped, and a null or empty result gives an immutable empty
		// map.
		List<Map<String, Object>> templates = PrintTemplateDataService.getNewPrintTemplateByBillId(billFormId);
		if (!CollectionUtils.isEmpty(templates)) {
			Map<String, String> results = new HashMap<>(templates.size());
			for (Map<String, Object> t : templates) {
				if (t.get("metaId") != null) {
					results.put(t.get("metaId").toString(), t.get("name") != null ? t.get("name").toString() : "");
				}
			}
			return results;
		}
		return Collections.emptyMap();
	}

	@Override
	public boolean checkUserHaveTemplate(String billFormId, String templateId) {
		// Checks only the combined map with a null appId, so templateId must equal a metaId string
		// exactly; a null templateId never matches because no null key is ever inserted.
		Map<String, String> permTemplate = getUserPermPrintTemplateMap(billFormId);
		if (permTemplate.isEmpty() || !permTemplate.containsKey(templateId))
			return false;

		return true;
	}

	@Override
	public PrintTemplateInfo getPrintTemplate(Long userId, String formId) {

		// Both ids are required up front because the settings key and the template lookup each
		// depend on them.
		if (null == userId || null == formId) {
			throw new KDBizException(ResManager.loadKDString("请输入用户Id和表单Id。", "PrintTplServiceInterface_0", "bos-noteprint"));
		}
		PrintTemplateInfo pTpl = new PrintTemplateInfo();
		pTpl.setFormId(formId);
		// Settings are stored per form; for example, formId "abc" reads the user setting named
		// "abc_printsetting".
		String key = formId + "_printsetting";
		String settingData = UserConfigServiceHelper.getSetting(userId, key);
		// 加载用户打印配置
		if (StringUtils.isNotBlank(settingData)) {
			// The setting is JSON, and printlang, printerid and templateid are each copied only
			// when present, so absent keys leave the object's defaults.
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData,
					Map.class);
			if (!CollectionUtils.isEmpty(jsonData)) {
				Object printlang = jsonData.get("printlang");
				if (null != printlang) {
					pTpl.setPrintLang(String.valueOf(printlang));
				}
				Object printerid = jsonData.get("printerid");
				if (null != printerid) {
					// printerid is parsed from its string form, so "123" becomes 123L, while a
					// non-numeric value throws NumberFormatException.
					pTpl.setPrinterId(Long.valueOf(printerid.toString()));
				}
				Object templateid = jsonData.get("templateid");
				if (null != templateid) {
					pTpl.setUserSettingTplId(String.valueOf(templateid));
				}
			}
		}

		// 加载模板
		List<TemplateInfo> list = ParamUtils.isTemplateOrgIsolated() ? getUserPerPrintTemplateList(formId, null)
				: getTemplates(formId, true);
		// The list above comes from the permission lookup with no appId when org isolation is on,
		// else from getTemplates with new templates included; an empty result leaves tplList
		// unset.
		if (!CollectionUtils.isEmpty(list)) {
			pTpl.setTplList(list);
		}
		return pTpl;
	}

	@Override
	public List<TemplateInfo> getTemplates(String formId, Boolean includeNew) {
		// The form number is resolved to its metadata id, and the number of the form's entity is
		// what the binding table is filtered on as billformid.
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		FormMetadata fm = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		String oriFormId = MetadataDao.getNumberById(fm.getEntityId());
		List<TemplateInfo> tplList = new ArrayList<>(10);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_manageprinttpl",
				"number, name, enable,type,printtplid",new QFilter[]{new QFilter("billformid","=",oriFormId)});
		List<Object> oldList = new ArrayList<Object>();
		// Each binding row takes one of three paths; rows whose enable is "0" are skipped before
		// any of them.
		for (DynamicObject obj : dynamicObjects) {
			DynamicObject printtpObj = obj.getDynamicObject("printtplid");
			Object tplId = obj.get("printtplid_id");
			String enable=obj.getString("enable");
			if("0".equals(enable)){
				continue;
			}
			// When the referenced template object did not load, only its raw id is kept for the
			// cache lookup below.
			if (printtpObj == null) {
				oldList.add(tplId);
			}else if (!"B".equals(printtpObj.get("type"))) {
				ILocaleString localeString = printtpObj.getLocaleString("name");
				if (null == localeString) {
					oldList.add(tplId);
				} else {
					TemplateInfo tplInfo = new TemplateInfo();
					tplInfo.setId(String.valueOf(tplId));
					tplInfo.setName(localeString.getLocaleValue());
					tplInfo.setType("A");
					tplList.add(tplInfo);
				}
			} else {
				// Type "B" names take the first non-blank of the current-locale value, the GLang
				// entry and the zh_CN value.
				ILocaleString localeString = printtpObj.getLocaleString("name");
				String name = localeString.getLocaleValue();
				if (StringUtils.isBlank(name)) {
					name = (String) localeString.get("GLang");
					if (StringUtils.isBlank(name)) {
						name = localeString.getLocaleValue_zh_CN();
					}
				}
				// includeNew is unboxed here, so a null value throws NullPointerException once a
				// type "B" row is reached.
				if (includeNew){
					TemplateInfo tplInfo = new TemplateInfo();
					tplInfo.setId(String.valueOf(tplId));
					tplInfo.setType("B");
					tplInfo.setName(name);
					tplList.add(tplInfo);
				}
			}
		}

		// The cache query is skipped entirely when every row was resolved directly.
		if (oldList.isEmpty()) {
			return tplList;
		}
		QFilter qFilter = new QFilter("id", "in", oldList);
		Map<Object, DynamicObject> formMetaMap = OldPrintTemplateUtil
				.loadFromCache("id,number,name,bizappid,basedatafield,modifierid", new QFilter[]{qFilter});
		// Cache results are appended after the directly resolved entries in the map's iteration
		// order, each typed "A".
		for (Map.Entry<Object, DynamicObject> entry : formMetaMap.entrySet()) {
			TemplateInfo tplInfo = new TemplateInfo();
			tplInfo.setId(String.valueOf(entry.getKey()));
			tplInfo.setName(entry.getValue().getLocaleString("name").getLocaleValue());
			tplInfo.setType("A");
			tplList.add(tplInfo);
		}

		return tplList;
	}
}
