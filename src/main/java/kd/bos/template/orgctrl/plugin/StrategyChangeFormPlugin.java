/*
 * Backs a dialog that changes the control strategy of the print templates whose ids arrive in the
 * ids parameter. The current strategy comes in as ctrlStrategy and is shown on creation. Save
 * checks that a new strategy is chosen and differs from the current one, then updates it through
 * the data service. On success it returns true to the parent, shows the message there and writes
 * one operation log per selected parent row before closing; failures are logged and shown in the
 * dialog.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

public class StrategyChangeFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(StrategyChangeFormPlugin.class);
    /**
     * Maps strategy codes to the labels used only in operation log text; a code missing from the
     * map is printed as null by String.format.
     */
    private static Map<String, String> ctrlState = new HashMap<>(3);

    static {
        ctrlState.put("2", "自由分配");
        ctrlState.put("5", "全局共享");
        ctrlState.put("7", "私有");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("oribdctrl", this.getView().getFormShowParameter().getCustomParam("ctrlStrategy"));
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册监听
        super.registerListener(e);
        this.addClickListeners(new String[] {"save"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("save".equals(control.getKey())) {
            Object newCtrlStrategy = this.getModel().getValue("targetbdctrl");
            if (newCtrlStrategy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能为空。",
                    "StrategyChangeFormPlugin_2", "bos-noteprint", new Object[0]));
                return;
            }
            String oldCtrlStrategy = this.getView().getFormShowParameter().getCustomParam("ctrlStrategy").toString();
            // Both sides are compared by their string form, so the same code held as different
            // types still counts as unchanged.
            if (oldCtrlStrategy.equals(newCtrlStrategy.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能和“原控制策略”一致。",
                    "StrategyChangeFormPlugin_3", "bos-noteprint", new Object[0]));
                return;
            }
            List<Long> ids = (List<Long>)this.getView().getFormShowParameter().getCustomParam("ids");
            // The new strategy is passed as its string form, the same form later used as a key
            // into ctrlState when logging.
            Tuple<Boolean, String> result = changeStrategy(ids, newCtrlStrategy.toString());

            if (result.item1.booleanValue()) {
                this.getView().returnDataToParent(Boolean.TRUE);
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                parentView.showSuccessNotification(result.item2);
                // Logging runs only after the update reported success and before the parent is
                // refreshed.
                addLog(oldCtrlStrategy, String.valueOf(newCtrlStrategy));
                this.getView().sendFormAction(parentView);
                this.getView().close();
            } else {
                this.getView().showTipNotification(result.item2);
            }
        }
    }

    private Tuple<Boolean, String> changeStrategy(List<Long> dataIds, String newStrategy) {
        Tuple<Boolean, String> result;
        // No transaction is opened here; any exception from the update is logged and turned into a
        // false result with a failure message.
        try {
            PrintTemplateDataService.batchUpdateCtrlStrategy(dataIds, newStrategy);
            result = new Tuple<>(Boolean.TRUE,
                    ResManager.loadKDString("变更管控策略成功。", "StrategyChangeFormPlugin_1", "bos-noteprint", new Object[0]));

        } catch (Exception e) {
            logger.error("变更管控策略失败", e);
            result = new Tuple<>(Boolean.FALSE,
                    ResManager.loadKDString("变更管控策略失败。", "StrategyChangeFormPlugin_0", "bos-noteprint", new Object[0]));
        }
        return result;
    }

    /**
     * 增加操作记录：编码A，xxxx变更为yyyy。
     */
    private void addLog(String oldCtrlStrategy, String newCtrlStrategy) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        BillList billList = parentView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            String number = selectedRow.getNumber();
            // Example: number A changed from 2 to 5 gives 编码A，自由分配变更为全局共享，.
            String preDescription = String.format("编码%s，%s变更为%s，", number, ctrlState.get(oldCtrlStrategy), ctrlState.get(newCtrlStrategy));
            PrintOpLogUtils.addLog(parentView, preDescription, PrintOpLogMsgEnum.TPL_CHANGE_STRATEGY);
        }
    }
}
