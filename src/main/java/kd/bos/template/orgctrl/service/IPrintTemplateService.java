package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.template.orgctrl.model.PrintTemplateInfo;
import kd.bos.template.orgctrl.model.TemplateInfo;

/**
 * Contract for listing print templates a user may use on a bill form; the default methods return
 * empty results or an empty config, so implementers that skip them still compile.
 */
public interface IPrintTemplateService {

	/**
	 * 获取指定单据下用户有权限的套打模板
	 *
	 * @param billFormId    单据标识
	 * @return Map列表，割槽key:
	 *                      templateId   模板id（新）
	 *                      templateNo   模板编号
	 *                      tempalteName 模板名称
	 *                      templateNumber 模板编码（旧）
	 */
	List<Map<String, String>> getUserPermPrintTemplates(String billFormId);

	/**
	 * 获取指定单据下用户有权限的套打模板
	 *
	 * @param billFormId 单据标识
	 * @return Map列表
	 */
	List<Map<String, Object>> getUserPermPrintTemplateList(String billFormId);

	/**
	 * 获取指定单据下被用户授权的模板
	 * @param billFormId 单据标识
	 * @return Map列表，割槽key: 模板id，模板名称
	 */
	@Deprecated
	Map<String, String> getUserPermPrintTemplateMap(String billFormId);

	/**
	 * 获取指定单据下被用户授权的模板
	 * 
	 * @param billFormId 单据标识
	 * @param appId      应用id
	 * @return Map列表，割槽key: 模板id，模板名称
	 */
	default Map<String, String> getUserPermPrintTemplateMap(String billFormId, String appId) {
		// Default yields an empty map, not null, so callers can iterate without a null check.
		return new HashMap<String, String>(0);
	}

	/**
	 * 获取单据被用户授权的旧打模板
	 *
	 * @param billFormId 单据标识
	 * @return Map列表，割槽key: 模板id，模板名称
	 */
	@Deprecated
	Map<String, String> getUserPermOldPrintTemplateMap(String billFormId);

	/**
	 * 获取单据被用户授权的旧打模板
	 *
	 * @param billFormId 单据标识
	 * @param appId      应用id
	 * @return Map列表，割槽key: 模板id，模板名称
	 */
	default Map<String, String> getUserPermOldPrintTemplateMap(String billFormId, String appId) {
		// Default yields an empty map, not null, so callers can iterate without a null check.
		return new HashMap<String, String>(0);
	}

	/**
	 * 获取单据被用户授权的新打模板
	 * @param billFormId 单据标识
	 * @return Map列表
	 */
	@Deprecated
	List<Map<String, Object>> getUserPermNewPrintTemplates(String billFormId);

	/**
	 * 获取单据被用户授权的新打模板
	 * @param billFormId 单据标识
	 * @return Map列表，割槽key: 模板id，模板名称
	 */
	@Deprecated
	Map<String, String> getUserPermNewPrintTemplateMap(String billFormId);

	/**
	 * 校验用户是否有模板权限
	 *
	 * @param billFormId 单据标识
	 * @param templateId 模板id
	 * @return ture-有权访问模板，反之无权访问
	 */
	@Deprecated
	boolean checkUserHaveTemplate(String billFormId, String templateId);

	/**
	 * 获取用户打印配置及可用模板
	 * 
	 * @param userId 用户id
	 * @param formId 表单id
	 * @return 打印配置
	 */
	default PrintTemplateInfo getPrintTemplate(Long userId, String formId) {
		// Default yields an empty config with no form id and no template list.
		return new PrintTemplateInfo();
	}

	/**
	 * 获取单据关联的套打模板,  包含旧套打和新模板
	 * @param formId  表单id
	 * @param includeNew 是否包含新套打
	 * @return  套打模板列表
	 */
	default List<TemplateInfo>  getTemplates(String formId, Boolean includeNew){
		// Default yields an empty list whatever includeNew is.
		return new ArrayList<TemplateInfo>(0);
	}

}
