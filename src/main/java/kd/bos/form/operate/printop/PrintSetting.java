/*
 * Opens the print settings page for the current view without needing selected rows. Mobile views
 * open the non-modal bos_mobileprintsetting page with a form id and an entity id. These come from
 * the list control for mobile lists and from the show parameter otherwise. Other views open the
 * modal bos_printsetting page with a form id, the simple name of the matching view interface and
 * the operation's parameter.
 */
package kd.bos.form.operate.printop;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.report.IReportView;

/**
 * 单据打印设置快捷操作
 */
public class PrintSetting extends FormOperate {

    private static Log log = LogFactory.getLog(PrintSetting.class);

    public PrintSetting() {

    }

    @Override
    public boolean needSelectData() {
        // Returning false lets the operation run when no rows are selected.
        return false;
    }

    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        IFormView view = this.getView();
        // The default form id is the entity type id from the view's form config; the list branches
        // replace it.
        String formId = view.getFormShowParameter().getFormConfig().getEntityTypeId();
        if (view instanceof IMobileView) {
            if (view instanceof IMobileListView) {
                // A mobile list without a billlistap control opens nothing and still returns
                // success.
                BillList billList = (BillList) view.getControl("billlistap");
                if (billList == null) {
                    return result;
                }
                String entityId = billList.getEntityId();
                // 取列表对应的单据formId
                formId = billList.getBillFormId();
                this.showMobilePrintSetting(formId, entityId);
            } else {
                // Non-list mobile views are cast to MobileBillShowParameter, so a mobile view
                // shown with another parameter type throws ClassCastException here.
                MobileBillShowParameter mo = (MobileBillShowParameter) view.getFormShowParameter();
                String entityId = mo.getFormConfig().getEntityTypeId();
                this.showMobilePrintSetting(formId, entityId);
            }
            return result;
        }
        // The view kind is passed as an interface simple name; report views and plain form views
        // keep the form config's entity type id.
        Object type = "";
        if (view instanceof IListView) {
            // List views take the form id from the ListView's own entity type id.
            formId = ((ListView) view).getEntityTypeId();
            type = IListView.class.getSimpleName();
        } else if (view instanceof IReportView) {
            type = IReportView.class.getSimpleName();
        } else {
            type = IFormView.class.getSimpleName();
        }
        this.showPrintSetting(formId, type);
        return result;
    }

    private void showPrintSetting(String formId, Object type) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_printsetting");
        param.setCustomParam("formid", formId);
        param.setCustomParam("formtype", type);
        param.setCustomParam("PrintSettingOpParam", this.getParameter());
        this.getView().showForm(param);
    }

    private void showMobilePrintSetting(String formId, String entityId) {
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.getOpenStyle().setShowType(ShowType.NonModal);
        param.setFormId("bos_mobileprintsetting");
        param.setCustomParam("formid", formId);
        param.setCustomParam("entityid", entityId);
        this.getView().showForm(param);
    }

}
