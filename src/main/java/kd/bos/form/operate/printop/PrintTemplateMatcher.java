/*
 * Resolves which print template ID to use for one bill primary key. It tries three sources in
 * order: a bill-type rule in the print setting, then the bill type's own default template number,
 * then the print setting's default template. The caller supplies the print setting map, a cache of
 * bill type objects keyed by type ID, and a map from each bill's primary key to its bill type ID;
 * the class only reads these. findMatchedPrintTemplate is the entry point, and it skips the two
 * bill-type steps when isContainBillType is false.
 */
package kd.bos.form.operate.printop;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 打印模板匹配
 */
public class PrintTemplateMatcher {

    //打印模板规则
    Map<String, Object> printSetting;

    /**
     * Bill type objects keyed by bill type ID; getTemplateByDefault reads their defprinttemplate
     * number.
     */
    Map<Long, DynamicObject> billTypeObjCache;
    //数据对应的单据类型缓存
    Map<Object, Long> billidToBillTypeId;

    /**
     * When false, findMatchedPrintTemplate goes straight to the print setting's default template.
     */
    boolean isContainBillType;

    public PrintTemplateMatcher(Map<String, Object> printSetting,  Map<Long, DynamicObject> billTypeObjCache,Map<Object, Long> billidToBillTypeId, boolean isContainBillType){
        this.printSetting = printSetting;
        this.billidToBillTypeId = billidToBillTypeId;
        this.billTypeObjCache = billTypeObjCache;
        this.isContainBillType =isContainBillType;
    }

    /**
     * 从单据类型获取打印模板
     */
    public  String getTemplateByDefault(Object currentPKid) {
        String templateId = null;
        // A key missing from either map leads to a null lookup, so the method returns null rather
        // than an empty string.
        Long billTypeId = billidToBillTypeId.get(currentPKid);
        DynamicObject billTypeObj = billTypeObjCache.get(billTypeId);
        if(billTypeObj != null){
            String templateNumber = billTypeObj.getString("defprinttemplate");
            String idByNumber;
            // The stored value is a template number and is converted to a form metadata ID; a
            // blank ID leaves the result null.
            if (StringUtils.isNotBlank(idByNumber = MetadataDao.getIdByNumber(templateNumber,
                    MetaCategory.Form))) {
                templateId = idByNumber;
            }
        }
        return templateId;
    }

    /**
     *  从打印设置决定是否选择模板
     */
    public String getTemplateBySetting(Object currentPKid) {

        if (printSetting == null) {
            return "";
        }
        List<Map<String, Object>> billTypePrintControls = (List<Map<String, Object>>) printSetting.get("basesetting");
        if(billTypePrintControls == null){
            return "";
        }
        for (Map<String, Object> billTypePrintControl : billTypePrintControls) {
            String billtypeid = (String)billTypePrintControl.get("billtypeid");
            String templateid = (String)billTypePrintControl.get("templateid");
            // 获取该单据行对应的单据类型ID
            Long billtypeidInCache = billidToBillTypeId.get(currentPKid);
            // Bill type IDs are Long in the cache but String in the setting, so they are compared
            // as text: a cached 1001L matches a rule whose billtypeid is "1001". The first
            // matching rule with a non-blank templateid wins.
            if (billtypeidInCache != null && StringUtils.isNotBlank(templateid) && Objects.equals(billtypeidInCache.toString(), billtypeid)) {
                return templateid;
            }

        }
        return "";
    }

    public  String getDefaultTemplateBySetting() {
        Object defaultTemplate = printSetting.get("template");
        Object defaultTemplateId = printSetting.get("templateid");
        Object selectTpl = printSetting.get("selecttpl");
        // An explicit templateid takes priority. Otherwise the template number is used, or
        // selecttpl when that is blank, and the number is looked up as a form ID.
        if (StringUtils.isBlank(defaultTemplateId)) {
            if (StringUtils.isBlank(defaultTemplate)) {
                defaultTemplate = selectTpl;
            }
            if (StringUtils.isNotBlank(defaultTemplate)) {
                Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                defaultTemplateId = templateId;
            }
        }
        return StringUtils.isNotBlank(defaultTemplateId) ? defaultTemplateId.toString() : "";
    }

    // 查找打印模板的规则
    // 打印时根据设置项逐个获取打印单据类型、默认单据类型(参数)、默认模板(参数)
    public String findMatchedPrintTemplate(Object pkid) {
        String template = "";
        // 如果打印设置中启用了单据类型
        if(isContainBillType){
            template = getTemplateBySetting(pkid);
            if (StringUtils.isNotBlank(template)) {
                return template;
            }

            template = getTemplateByDefault(pkid);
            if (StringUtils.isNotBlank(template)) {
                return template;
            }

            // The result may be empty but never null here, because getDefaultTemplateBySetting
            // returns "" when nothing resolves.
            template = getDefaultTemplateBySetting();

        } else {
            template = getDefaultTemplateBySetting();
        }
        return template;
    }

}
