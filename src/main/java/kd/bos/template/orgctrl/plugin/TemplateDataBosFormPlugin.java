/*
 * Handles the print template form opened from the development platform when templates are isolated
 * by organization. New data gets the request's organization as creation organization, and binding
 * hides the organization and strategy fields when isolation is off. Before closing, the template
 * is looked up by its print number, and its organization, strategy and allocation data are written
 * in a new transaction.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;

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

public class TemplateDataBosFormPlugin extends TemplateBaseFormPlugin {


    private static final Log log = LogFactory.getLog(TemplateDataBosFormPlugin.class);

    private static final String CREATE_ORG_KEY = "createorg";



    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        if (!ParamUtils.isTemplateOrgIsolated()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{CREATE_ORG_KEY});
            this.getView().setVisible(Boolean.FALSE, new String[]{"ctrlstrategy"});
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {

        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }

        this.getModel().setValue(CREATE_ORG_KEY, RequestContext.get().getOrgId());
    }


    @Override
    public void beforeClosed(final BeforeClosedEvent e) {

        super.beforeClosed(e);

        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }

        // 获取当前组织和控制策略
        Object strategyValue = this.getModel().getValue("ctrlstrategy");
        Object orgValue = this.getModel().getValue(CREATE_ORG_KEY);

        // Unset model fields fall back to the global strategy and the request's organization.
        String ctrlStrategy = CtrlStrategy.GLOBAL.getValue();

        long createOrg = RequestContext.get().getOrgId();

        ctrlStrategy = strategyValue != null ? strategyValue.toString() : ctrlStrategy;
        createOrg = orgValue != null ? Long.parseLong(((DynamicObject) orgValue).getPkValue().toString()) : createOrg;

        // 按打印编号查询模版元数据
        String number = this.getModel().getValue("printnumber").toString();
        // Only PrintModel metadata with this number is matched; if none is found nothing is
        // written.
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", number), new QFilter("modeltype", "=", "PrintModel")};
        DynamicObject meta = OldPrintTemplateUtil.queryOne("id", qFilters);
        if (meta != null) {

            String id = meta.getString("id");
            // The inner catch marks the new transaction for rollback and rethrows so the outer
            // catch logs it; the close itself is not stopped and neither update is kept on
            // failure.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    PrintTemplateDataService.updateByFormId(id, createOrg, ctrlStrategy);
                    PrintTemplateDataService.addAllocateData(id, ctrlStrategy, createOrg);
                } catch (Exception inner) {
                    txHandle.markRollback();
                    throw inner;
                }
            } catch (Exception error) {
                log.error("开发平台更新打印模版数据发生异常回滚", error);
            }
        }

    }

}
