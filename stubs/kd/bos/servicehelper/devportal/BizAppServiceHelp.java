// Stand-in for the host platform's app service helper: answers from the registered form metadata and from the
// store's apps (entity bos_devportal_bizapp: id, number, name, isv, type "2" = extension app, masterid).
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizAppServiceHelp {
    static final String APP = "bos_devportal_bizapp";

    /** The app id of the registered form with that number, or null. */
    public static String getAppIdByFormNum(String formNumber) {
        String id = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        FormMetadata meta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        return meta == null ? null : meta.getBizappId();
    }

    /** The app's ISV, "" when the app is unknown or has none. */
    public static String getAppIsvByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne(APP, "id,isv", new QFilter[] {new QFilter("id", "=", appId)});
        String isv = app == null ? null : app.getString("isv");
        return isv == null ? "" : isv;
    }

    /** Creates an extension app (type "2") of the app for the current ISV; answers {extappid}. */
    public static Map<String, Object> createExtAppMetadata(String appId, String name) {
        DynamicObject master = QueryServiceHelper.queryOne(APP, "id,number,name", new QFilter[] {new QFilter("id", "=", appId)});
        if (master == null) {
            return null;
        }
        String isv = ISVService.getISVInfo().getId();
        String extId = DBServiceHelper.genStringId();
        DynamicObject ext = BusinessDataServiceHelper.newDynamicObject(APP);
        ext.set("id", extId);
        ext.set("number", master.getString("number") + "_" + isv + "_ext");
        ext.set("name", name == null || name.isEmpty() ? master.get("name") : name);
        ext.set("isv", isv);
        ext.set("type", "2");
        ext.set("masterid", appId);
        SaveServiceHelper.save(new DynamicObject[] {ext});
        Map<String, Object> result = new HashMap<>();
        result.put("extappid", extId);
        return result;
    }
}
