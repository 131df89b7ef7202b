/*
 * Blocks saving a PrintModel template when organisation isolation applies and the template's
 * stored creating organisation differs from the current request's organisation. The check runs
 * once after new data is created, disabling the save button with an error, and again on every save
 * click, cancelling that click. isPrintModel reads the designer metadata for the id custom
 * parameter, and checkPrintTemplateCanSave reads t_bas_printtplinfo for the same id. Both checks
 * lean toward allowing the save: a failure makes isPrintModel false and checkPrintTemplateCanSave
 * true.
 */
package kd.bos.template.orgctrl.plugin;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 打印模版设计器中，禁止多组织打印模版可编辑
 */
public class TemplateDesignerPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(TemplateDesignerPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the save control is what routes its clicks to beforeClick.
        this.addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // isPrintModel is tested first, so the database query runs only for print models.
        if (isPrintModel() && !checkPrintTemplateCanSave()) {
            this.getView().setEnable(Boolean.FALSE, "save");
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前套打模版创建组织和当前组织不一致，不能进行保存。", "TemplateDesignerPlugin_0", "bos-noteprint"));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // setCancel stops this save from going ahead; other controls pass through untouched.
        if ("save".equals(key) && isPrintModel() && !checkPrintTemplateCanSave()) {
            evt.setCancel(true);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前套打模版创建组织和当前组织不一致，不能进行保存。", "TemplateDesignerPlugin_0", "bos-noteprint"));
        }
    }

    /**
     * 判断是否是套打模型
     */
    private boolean isPrintModel() {
        try {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String id = (String) showParameter.getCustomParam("id");
            // The request's language selects which localized designer content is loaded for the
            // id.
            Map<String, Object> content = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            if (content != null && content.get("modelType") != null) {
                String modelType = content.get("modelType").toString();
                return "PrintModel".equals(modelType);
            } else {
                return false;
            }
        } catch (Exception e) {
            // A load error is logged and treated as not a print model, so no save restriction
            // applies.
            log.error("打印设计器判断是否是打印模型出现异常:", e);
        }
        return false;
    }

    /**
     * 判断后台模版是否可编辑
     */
    private boolean checkPrintTemplateCanSave() {
        try {
            // Without isolation, every template may be saved.
            if (!ParamUtils.isTemplateOrgIsolated()) {
                return true;
            }
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String tplId = (String) showParameter.getCustomParam("id");
            // A blank id, with nothing to look up, allows saving.
            if (!StringUtils.isNotBlank(tplId)) {
                return true;
            }
            String selectSql = "select fcreateorg,fctrlstrategy from t_bas_printtplinfo where fprinttplid =?";
            List<SqlParameter> params = new ArrayList<>(10);
            params.add(new SqlParameter("fprinttplid", Types.VARCHAR, tplId));
            // Only the first row is read, and no row yields an empty map.
            Map<String, Object> data = DB.query(DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]), new ResultSetHandler<Map<String, Object>>() {

                @Override
                public Map<String, Object> handle(ResultSet resultSet) throws Exception {
                    if (resultSet.next()) {
                        // JDBC getLong returns 0 for SQL NULL, so a NULL organisation is compared
                        // as 0 rather than skipped.
                        long createOrg = resultSet.getLong("fcreateorg");
                        String ctrlStrategy = resultSet.getString("fctrlstrategy");
                        Map<String, Object> result = new HashMap<>(4);
                        result.put("createOrg", createOrg);
                        result.put("ctrlStrategy", ctrlStrategy);
                        return result;
                    }
                    return Collections.emptyMap();
                }
            });
            // 不存在打印模版信息时允许编辑
            if (data.isEmpty()) {
                return true;
            }
            // 控制策略为5时不用判断
            String ctrlStrategy = data.get("ctrlStrategy").toString();
            // A strategy of "5" allows saving without comparing organisations.
            if ("5".equals(ctrlStrategy)) {
                return true;
            }

            Object org = data.get("createOrg");
            if (org == null) {
                return true;
            }
            long createOrg = Long.parseLong(org.toString());
            long currentUserOrg = RequestContext.get().getOrgId();
            // For example, stored 100 with current 100 allows the save, and current 200 blocks it.
            return createOrg == currentUserOrg;

        } catch (Exception e) {
            // 发生异常，允许编辑
            log.error("打印设计器中判断模版是否可编辑出现异常", e);
        }
        // Reached only after an exception, which is logged, and the save stays allowed.
        return true;
    }
}
