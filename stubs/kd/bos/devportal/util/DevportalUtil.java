// Stand-in for the host platform's page builder of the developer portal: saves the new print template's
// metadata through the MetadataWriter stand-in (registry and bos_formmeta row), writes its unit relation row
// (bos_devportal_unitrelform) and answers {success, id, number} or {success: false, message}.
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DevportalUtil {
    public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId, IFormView view,
            boolean isPrintTemplate) {
        Map<String, Object> result = new HashMap<>();
        String number = (String) map.get("id");
        if (number == null || number.isEmpty() || MetadataDao.getIdByNumber(number, MetaCategory.Form) != null) {
            result.put("success", false);
            result.put("message", "number is empty or exists: " + number);
            return result;
        }
        FormMetadata meta = isPrintTemplate ? new PrintMetadata() : new FormMetadata();
        meta.setId(DBServiceHelper.genStringId());
        meta.setKey(number);
        Object name = map.get("name");
        meta.setName(name instanceof ILocaleString ? LocaleString.fromMap((ILocaleString) name) : null);
        meta.setEntityId((String) map.get("entityId"));
        meta.setBizappId(bizAppId);
        new MetadataWriter((String) map.get("modelType")).save(false, new AbstractMetadata[] {meta});
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        rel.set("bizapp", bizAppId);
        rel.set("bizunit", bizUnitId);
        rel.set("form", meta.getId());
        SaveServiceHelper.save(new DynamicObject[] {rel});
        result.put("success", true);
        result.put("id", meta.getId());
        result.put("number", number);
        return result;
    }
}
