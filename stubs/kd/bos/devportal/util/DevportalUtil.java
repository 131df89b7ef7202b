// Stand-in for the host platform's page builder of the developer portal: registers the new print template's
// metadata with the MetadataDao stand-in and answers {success, id, number} or {success: false, message}.
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.DBServiceHelper;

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
        MetadataDao.register(meta);
        result.put("success", true);
        result.put("id", meta.getId());
        result.put("number", number);
        return result;
    }
}
