/*
 * Implements the form designer hooks for print templates. It checks whether a template may be
 * edited, syncs the bos_print_meta record and its localized name after a save, builds a sample
 * preview, copies metadata, and records a newly created template. afterSave first updates the
 * modifier and time in t_bas_printtplinfo, then inserts or updates the bos_print_meta record, then
 * replaces the name row for the current language and evicts the cached entry. afterCreateTpl
 * writes a bos_print_meta record in its own transaction, and only when creation succeeded.
 * getCreateorg sets the owning org of new records and falls back to the request's org.
 */
package kd.bos.designer;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

public class PrintDesignerService implements IFormDesignService {
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * False also covers the case where the permission check itself throws.
     */
    public boolean isCanEditTpl(String tplId) {
        return this.checkPrintTemplateCanSave(tplId);
    }

    /**
     * A null "id" turns into the string "null" through String.valueOf. updateManagetpl runs first,
     * whether the meta record is then inserted or updated.
     */
    public void afterSave(Map<String, Object> content) {
        String tplId = String.valueOf(content.get("id"));
        this.updateManagetpl(tplId);
        // Existence decides between insert and update; both branches test the same flag, so
        // exactly one of them runs.
        boolean isExists = QueryServiceHelper.exists("bos_print_meta", tplId);
        DynamicObject metaObj;
        String number;
        if (!isExists) {
            QFilter qFilter = new QFilter("id", "=", tplId);
            // The new record copies number, name and bizappid from the template, takes formid from
            // the basedatafield's number, and uses modifierid as both creator and modifier. A
            // missing template row or basedatafield makes these dereferences throw, and nothing
            // here catches it.
            DynamicObject formMeta = OldPrintTemplateUtil.loadSingleFromCache("id,number,name,bizappid,basedatafield,modifierid", new QFilter[]{qFilter});
            metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
            DynamicObject printTplInfo = BusinessDataServiceHelper.loadSingleFromCache("bas_manageprinttpl", new QFilter[]{new QFilter("printtplid", "=", tplId)});
            Object createorg = getCreateorg(printTplInfo);
            number = (String)formMeta.get("number");
            metaObj.set("id", tplId);
            metaObj.set("masterid", tplId);
            metaObj.set("number", number);
            metaObj.set("name", formMeta.get("name"));
            DynamicObject basedatafield = formMeta.getDynamicObject("basedatafield");
            metaObj.set("formid", basedatafield.get("number"));
            metaObj.set("creator", formMeta.get("modifierid"));
            metaObj.set("modifier", formMeta.get("modifierid"));
            metaObj.set("type", "A");
            metaObj.set("bizappid", formMeta.get("bizappid"));
            metaObj.set("createtime", new Date());
            metaObj.set("modifytime", new Date());
            metaObj.set("org", createorg);
            metaObj.set("status", "C");
            metaObj.set("enable", "1");
            metaObj.set("version", "1");
            SaveServiceHelper.save(new DynamicObject[]{metaObj});
        }

        if (isExists) {
            // An existing record only has its modify time refreshed.
            metaObj = BusinessDataServiceHelper.loadSingleFromCache(tplId, "bos_print_meta");
            metaObj.set("modifytime", new Date());
            SaveServiceHelper.update(metaObj);
        }

        // String.valueOf turns a missing caption into "null", which is not blank, so a name row
        // reading "null" is still written; the same applies to a missing language.
        String name = String.valueOf(content.get("caption"));
        if (!StringUtils.isBlank(name)) {
            String curLang = String.valueOf(content.get("language"));
            // Delete then insert keeps one name row per template and locale; parameter type 12 is
            // java.sql.Types.VARCHAR, and the new row key comes from DB.genStringId.
            String sql = "delete from %s where fid=? and flocaleid=? ";
            sql = String.format(sql, "t_svc_printmeta_L");
            SqlParameter[] params = new SqlParameter[]{new SqlParameter("fid", 12, tplId), new SqlParameter("flocaleid", 12, curLang)};
            DB.execute(DBRoute.basedata, sql, params);
            sql = "insert %s (fid,fpkid,fname,flocaleid) values(?,?,?,?)";
            sql = String.format(sql, "t_svc_printmeta_L");
            params = new SqlParameter[]{new SqlParameter("fid", 12, tplId), new SqlParameter("fpkid", 12, DB.genStringId("t_svc_printmeta_L")), new SqlParameter("fname", 12, name), new SqlParameter("flocaleid", 12, curLang)};
            DB.execute(DBRoute.basedata, sql, params);
            // Evicts the cached entry for this template so later reads pick up the new name.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_svc_printmeta");
            cacheManager.removeByPrimaryKey(new Object[]{tplId});
        }
    }

    /**
     * Takes createorg from the template info when present; when the info is missing or its
     * createorg is blank, the current request's org id is used.
     */
    private Object getCreateorg(DynamicObject printTplInfo) {
        Object createorg = null;
        if (printTplInfo != null) {
            createorg = printTplInfo.get("createorg");
        }

        if (StringUtils.isBlank(createorg)) {
            createorg = RequestContext.get().getOrgId();
        }

        return createorg;
    }

    public String preview(String pageId, String formId, String templateFormId) {
        return PrintServiceHelper.createSamplePdfUrl(pageId, formId, templateFormId);
    }

    /**
     * Reads five string entries from params and wraps the template name in a LocaleString before
     * delegating.
     */
    public Map<String, Object> copyPrintMetadata(Map<String, Object> params) {
        String bizFormId = (String)params.get("bizFormId");
        String bizAppId = (String)params.get("bizAppId");
        String bizUnitId = (String)params.get("bizUnitId");
        String formNumber = (String)params.get("formNumber");
        String tplName = (String)params.get("tplName");
        return PrintServiceHelper.copyPrintMetadata(bizFormId, bizAppId, bizUnitId, formNumber, new LocaleString(tplName));
    }

    public boolean isOldPrintClose() {
        return ConfigConstUtil.isOldPrintClose();
    }

    /**
     * Acts only when "success" is Boolean true; an absent or non-Boolean value does nothing.
     */
    public void afterCreateTpl(Map<String, Object> params) {
        Object success = params.get("success");
        if (success instanceof Boolean && (Boolean)success) {
            try {
                // The save runs in a new transaction. The handle is closed on both paths, and on
                // failure a close error is attached as suppressed before the rethrow. Exceptions
                // are then logged at info level and not propagated, but Errors escape.
                TXHandle txHandle = TX.requiresNew();

                try {
                    String tplId = (String)params.get("formid");
                    PrintMetadata formMeta = OldPrintTemplateUtil.findOldPrintMetadata(tplId);
                    DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
                    String tplNum = formMeta.getKey();
                    DynamicObject printTplInfo = BusinessDataServiceHelper.loadSingleFromCache("bas_manageprinttpl", "createorg", new QFilter[]{new QFilter("printtplid", "=", tplId)});
                    // On a number clash, "(old)" is appended once, e.g. "inv_tpl" becomes
                    // "inv_tpl(old)"; the suffixed number is not checked again.
                    boolean isExist = QueryServiceHelper.exists("bos_print_meta", new QFilter[]{new QFilter("number", "=", tplNum)});
                    if (isExist) {
                        tplNum = tplNum + "(old)";
                    }

                    // Unlike afterSave, creator and modifier are the current user.
                    String creator = RequestContext.get().getUserId();
                    metaObj.set("id", tplId);
                    metaObj.set("masterid", tplId);
                    metaObj.set("number", tplNum);
                    metaObj.set("name", formMeta.getName());
                    // formid is resolved from the template's entity id through MetadataDao.
                    metaObj.set("formid", MetadataDao.getNumberById(formMeta.getEntityId()));
                    metaObj.set("creator", creator);
                    metaObj.set("org", this.getCreateorg(printTplInfo));
                    metaObj.set("modifier", creator);
                    metaObj.set("type", "A");
                    metaObj.set("bizappid", formMeta.getBizappId());
                    metaObj.set("createtime", new Date());
                    metaObj.set("modifytime", new Date());
                    metaObj.set("status", "C");
                    metaObj.set("enable", "1");
                    metaObj.set("version", "1");
                    SaveServiceHelper.save(new DynamicObject[]{metaObj});
                } catch (Throwable saveError) {
                    if (txHandle != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            saveError.addSuppressed(closeError);
                        }
                    }

                    throw saveError;
                }

                if (txHandle != null) {
                    txHandle.close();
                }
            } catch (Exception e) {
                this.log.info("往bos_print_meta写入数据失败:", e);
            }
        }

    }

    /**
     * Sets modify time (java.sql.Types.DATE, 91) and modifier (BIGINT, -5, passed as the user id
     * string) on every t_bas_printtplinfo row for this template, then has UpdateLocalNameUtil sync
     * the name and number.
     */
    private void updateManagetpl(String printMetaId) {
        String creator = RequestContext.get().getUserId();
        String updateSql = "update %s set  fmodifytime = ?,fmodifierid= ? where fprinttplid = ?";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter("fmodifytime", 91, new Date());
        params[1] = new SqlParameter("fmodifierid", -5, creator);
        params[2] = new SqlParameter("fprinttplid", 12, printMetaId);
        updateSql = String.format(updateSql, "t_bas_printtplinfo");
        DB.execute(DBRoute.basedata, updateSql, params);
        UpdateLocalNameUtil.updateManageOldTplNameAndNumber(printMetaId);
    }

    /**
     * Returns true when the per-tenant property "<tenantId>_printtpl.org.enable" is not "true",
     * when the id is blank, when no info row exists, when ctrlStrategy is "5", or when the create
     * org is 0. Otherwise it returns true only if the create org is among the user's permitted
     * orgs, and false on any exception.
     */
    private boolean checkPrintTemplateCanSave(String tplId) {
        try {
            boolean enableOrg = Boolean.parseBoolean(System.getProperty(RequestContext.get().getTenantId() + "_printtpl.org.enable", "false"));
            if (!enableOrg) {
                return true;
            } else {
                if (StringUtils.isNotBlank(tplId)) {
                    String selectSql = "select fcreateorg,fctrlstrategy from t_bas_printtplinfo where fprinttplid =?";
                    List<SqlParameter> params = new ArrayList(10);
                    params.add(new SqlParameter("fprinttplid", 12, tplId));
                    // Only the first row is read; no row yields an empty map.
                    Map<String, Object> data = (Map)DB.query(DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]), new ResultSetHandler<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> handle(ResultSet resultSet) throws Exception {
                            if (resultSet.next()) {
                                long createOrg = resultSet.getLong("fcreateorg");
                                String ctrlStrategy = resultSet.getString("fctrlstrategy");
                                Map<String, Object> result = new HashMap(4);
                                result.put("createOrg", createOrg);
                                result.put("ctrlStrategy", ctrlStrategy);
                                return result;
                            } else {
                                return Collections.emptyMap();
                            }
                        }
                    });
                    if (data.isEmpty()) {
                        return true;
                    }

                    long userId = RequestContext.get().getCurrUserId();
                    // Full-org permission expands to the list from OrgUnitServiceHelper; a null
                    // result or an empty list falls back to the request's org alone.
                    HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
                    List<Long> orgIds = null;
                    if (result != null) {
                        if (result.hasAllOrgPerm()) {
                            orgIds = OrgUnitServiceHelper.getAllOrg("15");
                        } else {
                            orgIds = result.getHasPermOrgs();
                        }
                    }

                    if (orgIds == null || orgIds.isEmpty()) {
                        orgIds = new ArrayList(10);
                        orgIds.add(Long.valueOf(RequestContext.get().getOrgId()));
                    }

                    String ctrlStrategy = String.valueOf(data.get("ctrlStrategy"));
                    if ("5".equals(ctrlStrategy)) {
                        return true;
                    }

                    Object org = data.get("createOrg");
                    // getLong returns 0 for SQL NULL, so an unset create org arrives as 0 and
                    // allows editing.
                    if (org == null || (Long) org == 0L) {
                        return true;
                    }

                    // Example: create org 100 with permitted orgs [100, 200] gives true; with
                    // [200] it gives false; the long autoboxes to Long for contains.
                    long createOrg = Long.parseLong(org.toString());
                    return orgIds.contains(createOrg);
                }

                return true;
            }
        } catch (Exception e) {
            this.log.error("旧打印设计器中判断模版是否可编辑出现异常", e);
            return false;
        }
    }
}
