/*
 * Opens paper setting for list or report print preview. It counts rows through the list controller
 * or the report model. With at least one row it requests grid info and then opens the
 * bos_papersetting form modally; otherwise, or for any other view type, it shows a tip.
 */
package kd.bos.form.operate.printop;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.export.IExportExcelOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListController;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;

/**
 * <p>
 * 列表打印预览操作：列表或报表存在可打印数据时，打开页面设置界面配置打印参数
 * </p>
 */
public class ListPrintPreview extends DefaultDynamicFormOperate {

	/**
	 * Returns false, because the count covers all list or report rows rather than a selection.
	 */
	public boolean needSelectData() {
		return false;
	}

	@Override
	protected OperationResult invokeOperation() {
		OperationResult result=new OperationResult();
        
		if(getView() instanceof IListView||getView() instanceof IReportView) {
			
			int count=0;
			
			if(getView() instanceof IListView) {
		    ListController listController= (ListController) ((IListView)getView()).getService(IFormController.class);
		    count=listController.queryBillDataCount();
			}
			
			// Report rows are counted only when the view implements IExportExcelOperate; otherwise
			// a report keeps a count of 0 and gets the no-data tip.
			if(getView() instanceof IExportExcelOperate) {
				ReportView rptView=(ReportView)getView();
				count =rptView.getReportList().getReportModel().getRowCount();
			}
			
			if(count>0) {
				
				IFormView  view = getView();
				// Grid info is requested before the paper setting form is shown.
				if (view instanceof IReportView) {
					((IReportView) view).requestGridInfo();
				}else if (view instanceof IListView) {
					((IListView) view).requestGridInfo();
				}
				showListPaperSetting();
			}else {
				getView().showTipNotification(ResManager.loadKDString("无可打印数据。","ListPrintPreview_0", "bos-noteprint"));
			}
		}else {
			getView().showTipNotification(ResManager.loadKDString("列表打印操作只能用于列表或者报表的打印","ListPrintPreview_1", "bos-noteprint"));
		}
		
		return result;
	}
	
	private void showListPaperSetting(){
		String formId = getView().getFormShowParameter().getFormId();
		// For a list the bill form id replaces the list form's own id, so settings apply to the
		// bill.
		if (getView() instanceof IListView) {
			formId=((ListView) getView()).getBillFormId();
		}
		
		// Each hide flag is the operation variable as a string, "false" when the option does not
		// set it.
		String hidePrintUser = getOption().getVariableValue("hidePrintUser", "false");
		String hidePrintTime = getOption().getVariableValue("hidePrintTime", "false");
		String hidePrintPageNum = getOption().getVariableValue("hidePrintPageNum", "false");
		
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bos_papersetting");
		param.setCustomParam("formid", formId);
		param.setCustomParam("parentpageid", getView().getPageId());
		param.setCustomParam("type", "printpreview");
		param.setCustomParam("hidePrintUser", hidePrintUser);
		param.setCustomParam("hidePrintTime", hidePrintTime);
		param.setCustomParam("hidePrintPageNum", hidePrintPageNum);
		getView().showForm(param);
	}
	
	
	
}
