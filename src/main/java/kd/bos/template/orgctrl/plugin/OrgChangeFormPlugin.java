/*
 * Backs a dialog that moves print templates, whose ids arrive in the custom parameter ids, from
 * their creating organization (parameter createOrg) to a chosen target organization. Clicking save
 * validates the target. changeCreateOrg then, inside one new transaction, updates the creating
 * organization, removes usage by the old organization, allocates the templates to the new one and
 * writes an operation log per row selected in the parent list. On success the parent gets a true
 * return value and a success message and the dialog closes; on failure the message stays in the
 * dialog.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

public class OrgChangeFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(OrgChangeFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Shows the current creating organization from the createOrg parameter; the same parameter
        // is read again on save for comparison.
        this.getModel().setValue("oriorg", this.getView().getFormShowParameter().getCustomParam("createOrg"));
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册监听
        super.registerListener(e);
        this.addClickListeners(new String[] {"save"});
        OrgEdit orgEdit = (OrgEdit)this.getControl("targetorg");
        if (orgEdit != null) {
            // 选择目标组织时按用户权限和组织职能过滤
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // These parameters are handed to the organization picker so it can filter the
                    // offered organizations by the user's permissions and a fixed organization
                    // function.
                    evt.getFormShowParameter().setCustomParam("isAddUserPermOrgFilter", true);
                    evt.getFormShowParameter().setCustomParam("islockfunc", true);
                    evt.getFormShowParameter().setCustomParam("orgFuncId", "15");
                }
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("save".equals(control.getKey())) {
            Object newOrg = this.getModel().getValue("targetorg");
            if (newOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“目标创建组织”不能为空。",
                    "OrgChangeFormPlugin_2", "bos-noteprint", new Object[0]));
                return;
            }
            String oldOrg = this.getView().getFormShowParameter().getCustomParam("createOrg").toString();
            // Ids are compared by their string form, so a parameter and a primary key holding the
            // same number match even if their types differ.
            if (oldOrg.equals(((DynamicObject)newOrg).getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("“目标创建组织”不能和“原创建组织”一致。",
                    "OrgChangeFormPlugin_3", "bos-noteprint", new Object[0]));
                return;
            }
            List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("ids");
            // Both ids go through their string form, so they reach the service as Long values
            // whatever type the parameter or primary key has.
            Tuple<Boolean, String> result = changeCreateOrg(ids, Long.parseLong(((DynamicObject)newOrg).getPkValue().toString()), Long.parseLong(oldOrg));

            if (result.item1.booleanValue()) {
                // TRUE is handed back to the parent, and sendFormAction pushes the success message
                // shown on the parent page before this dialog closes.
                this.getView().returnDataToParent(Boolean.TRUE);
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                parentView.showSuccessNotification(result.item2);
                this.getView().sendFormAction(parentView);
                this.getView().close();
            } else {
                this.getView().showTipNotification(result.item2);
            }
        }
    }

    private Tuple<Boolean, String> changeCreateOrg(List<Long> ids, Long newOrgId, Long oldOrgId) {
        Tuple<Boolean, String> result;
        // Runs in a new transaction, so the updates below commit or roll back together, apart from
        // any outer transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                PrintTemplateDataService.batchUpdateCreateOrg(ids, newOrgId);
                // Usage by the old organization is removed before the templates are allocated to
                // the new one.
                PrintTemplateDataService.removeUsage(ids, oldOrgId, "0");
                Set<Long> orgs = new HashSet<>(1);
                orgs.add(newOrgId);
                // 分配给新的创建组织
                PrintTemplateDataService.batchAllocate(ids, orgs, "0");
                // The log is written inside the transaction, so an error while logging also rolls
                // back the organization change.
                addLog(oldOrgId, newOrgId);
                result = new Tuple<>(Boolean.TRUE,
                        ResManager.loadKDString("变更创建组织成功。", "OrgChangeFormPlugin_1", "bos-noteprint", new Object[0]));
            } catch (Exception e) {
                // Marking rollback before rethrowing makes closing the handle undo the updates.
                // The rethrow then reaches the outer catch, which turns any failure into a false
                // result instead of an exception.
                h.markRollback();
                throw e;
            }

        } catch (Exception e) {
            logger.error("变更创建组织失败", e);
            result = new Tuple<>(Boolean.FALSE,
                    ResManager.loadKDString("变更创建组织失败。", "OrgChangeFormPlugin_0", "bos-noteprint", new Object[0]));
        }
        return result;
    }

    /**
     * 增加操作记录：编码A，原组织id变更为新组织id。
     */
    private void addLog(Long oldOrgId, Long newOrgId) {
        // Without a parent view there is no list to read, so nothing is logged.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        BillList billList = parentView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            String number = selectedRow.getNumber();
            // The text uses raw organization ids, e.g. number A moving from 100 to 200 gives
            // 编码A，100变更为200，. One entry is written per row selected in the parent list, not per id
            // in the ids parameter.
            String preDescription = String.format("编码%s，%s变更为%s，", number, String.valueOf(oldOrgId), String.valueOf(newOrgId));
            PrintOpLogUtils.addLog(parentView, preDescription, PrintOpLogMsgEnum.TPL_CHANGE_ORG);
        }
    }
}
