// Stand-in for the host platform's access to old print templates. A template's content
// (PrintMetadata with its data sources) is read from the MetadataDao stand-in; template rows for
// lists and lookups (id, number, name, modeltype "PrintModel", basedatafield, bizappid, ...) are
// read from the store's form-metadata entity (bos_formmeta).
package kd.bos.print.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OldPrintTemplateUtil {
    public static final String ENTITY = "bos_formmeta";

    public static PrintMetadata findOldPrintMetadata(String templateId) {
        Object meta = MetadataDao.readMeta(templateId, MetaCategory.Form);
        return meta instanceof PrintMetadata ? (PrintMetadata) meta : null;
    }

    public static DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(ENTITY, fields, filters, orderBy);
    }

    public static Map<Object, DynamicObject> loadFromCache(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, fields, filters);
    }

    public static DynamicObjectCollection query(String fields, QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY, fields, filters);
    }

    public static DynamicObject queryOne(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(ENTITY, fields, filters);
    }
}
