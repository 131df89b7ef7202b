/*
 * Runs print preview through the installed print client. beforeInvokeOperation stops with a tip
 * when there is no cloud print license, the view is mobile, or the client is not installed or not
 * online; only after that does it defer to the base check. invokeOperation runs the base operation
 * and then splits the jobs into new and old templates. It builds a print task for the new-template
 * jobs and opens the client preview for that task id.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.util.PrintClientUtil;

/**
 * 客户端打印预览功能
 */
public class ClientPreview extends AbstractPrint
{
	@Override
	protected boolean beforeInvokeOperation (OperationResult opResult)
	{
		LicenseCheckResult licenseCheckResult= PrintClientUtil.checkCloudPrintLicense();
		if(!licenseCheckResult.getHasLicense()) {
			this.getView().showTipNotification(licenseCheckResult.getMsg());
			return false;
		}
		
		// 移动端不支持客户端预览功能
		if (getView() instanceof IMobileView)
		{
			getView().showTipNotification(
					ResManager.loadKDString("移动端不支持打印预览。", "ClientPreview_2", "bos-noteprint"));
			return false;
		}
		// 判断客户端是否安装
		if (!PrintClientUtil.existNewService())
		{
			PrintOperationHelper.clientInstallTips(getView());
			return false;
		}
		// 打印客户端是否在线
		if (!PrintClientUtil.existOnlineNewService())
		{
			getView().showTipNotification(
					ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint"));
			return false;
		} 
		return super.beforeInvokeOperation(opResult);
	}

	@Override
	protected OperationResult invokeOperation ()
	{

		OperationResult result = super.invokeOperation();
		// When the base operation chose to show the template selection form, preview stops here
		// with that result.
		if (showSelectPrintForm) {
			return result;
		}
		
		List<PrintJob> printjobs = getPrintJobs();
		
		if (printjobs == null || printjobs.isEmpty()){
			result.setSuccess(false);
			String message = ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", "bos-noteprint");
			result.setMessage(message);
			this.getView().showTipNotification(message);
			return result;
		}
		
		//区分单据新旧模板
		Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printjobs);
		List<PrintJob> newPrintJobs=classifyPrintJob.get("newPrintJobs");
		List<PrintJob> oldPrintJobs=classifyPrintJob.get("oldPrintJobs");

		// 旧模板不支持客户端打印功能
		if(oldPrintJobs.size()>0) {
			this.getView().showTipNotification(ResManager.loadKDString("旧模板不支持客户端打印，请升级新模板后使用。",
					  "Print_6", "bos-noteprint"));
			if(newPrintJobs.size()<=0) {
				return result;
			}
		}
		String printLangStr;
		
		// Print language is the print setting's printlang, falling back to the request's language
		// when unset.
		if((printLangStr = (String) getPrintSetting().get("printlang"))==null)
			printLangStr = RequestContext.get().getLang().toString();
		// A newly generated id links printNewTpl and clientPreview to the same task.
		String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		PrintOperationHelper.PrintOperateParam newPrintParam = new PrintOperationHelper.PrintOperateParam(getPageId(),
				getFormId(), printTaskId, "", getDefaultTemplateId().toString(), printLangStr,
				new ArrayList<>(0), newPrintJobs, getExtParamMap());
		newPrintParam.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW);
		PrintOperationHelper.printNewTpl(newPrintParam);
		if (StringUtils.isNotBlank(printTaskId)) {//客户端预览只支持新模板
			// The preview receives all jobs serialized as JSON, including old-template ones, plus
			// the selected primary keys.
			PrintOperationHelper.clientPreview(getView(), getView(), printTaskId, getPKIds(),
					SerializationUtils.toJsonString(printjobs));
		}
		return result;
	}

}
