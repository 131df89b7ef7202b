/*
 * When template organisation isolation is on, this plugin for the development platform's print
 * designer sets a new record's creating organisation to the current organisation. It shows the
 * organisation and strategy fields only for PrintModel forms and, on close, pushes both values to
 * the stored print template. The close step looks up the template's metadata id by the model's
 * number with modeltype PrintModel, then updates and allocates it in a new transaction.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 开发平台打印设计器表单插件
 */
public class TemplateDataLayoutFormPlugin extends TemplateBaseFormPlugin {

    private static final Log log = LogFactory.getLog(TemplateDataLayoutFormPlugin.class);


    private final static String CREATE_ORG_KEY = "createorg";

    /**
     * 新建时，自动填入创建组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }

        // Unlike the listing-form plugin, this always uses the request's organisation, with no
        // cache or parent lookup.
        this.getModel().setValue(CREATE_ORG_KEY, RequestContext.get().getOrgId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With isolation off both fields are hidden and the model-type check is skipped.
        if (!ParamUtils.isTemplateOrgIsolated()) {
            this.getView().setVisible(Boolean.FALSE, CREATE_ORG_KEY);
            this.getView().setVisible(Boolean.FALSE, "ctrlstrategy");
            return;
        }
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        if (configInfo != null) {
            Object modelType = configInfo.get("modeltype");
            // The fields stay visible only when modeltype is exactly PrintModel; any other value
            // or a missing key hides both.
            if (!"PrintModel".equals(modelType)) {
                this.getView().setVisible(Boolean.FALSE, CREATE_ORG_KEY);
                this.getView().setVisible(Boolean.FALSE, "ctrlstrategy");
            }
        } else {
            // 没有自定义参数时，都隐藏
            this.getView().setVisible(Boolean.FALSE, CREATE_ORG_KEY);
            this.getView().setVisible(Boolean.FALSE, "ctrlstrategy");
        }
    }


    /**
     * 关闭时更新打印模版的创建组织和控制策略
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }
        Object strategyValue = this.getModel().getValue("ctrlstrategy");
        Object orgValue = this.getModel().getValue(CREATE_ORG_KEY);
        // The GLOBAL strategy and the request organisation are used when the model holds no value.
        String ctrlStrategy = CtrlStrategy.GLOBAL.getValue();
        long createOrg = RequestContext.get().getOrgId();
        if (strategyValue != null) {
            ctrlStrategy = strategyValue.toString();
        }
        if (orgValue != null) {
            // The model value is cast to DynamicObject, and the text of its primary key becomes
            // the organisation id.
            createOrg = Long.parseLong(((DynamicObject) orgValue).getPkValue().toString());
        }
        // 根据number 去查询formId
        Object number = this.getModel().getValue("number");
        String id = "";
        // Matches metadata by number and the PrintModel type, so the same number under another
        // model type is not picked.
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", number.toString()), new QFilter("modeltype", "=", "PrintModel")};
        DynamicObject meta = OldPrintTemplateUtil.queryOne("id", qFilters);
        // When no metadata is found, nothing is written.
        if (meta != null) {
            id = meta.getString("id");
            // Both writes run in a new transaction that is marked for rollback on any error; the
            // error is logged and the close is not blocked.
            try (TXHandle requiresNew = TX.requiresNew()) {
                try {
                    PrintTemplateDataService.updateByFormId(id, createOrg, ctrlStrategy);
                    PrintTemplateDataService.addAllocateData(id, ctrlStrategy, createOrg);
                } catch (Exception err) {
                    requiresNew.markRollback();
                    log.error("开发平台更新打印模版数据发生异常回滚", err);
                }
            }
        }
    }

}
