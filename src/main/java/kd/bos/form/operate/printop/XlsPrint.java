/*
 * Runs print preview as an xls export. It marks the print type as Preview, sends the print jobs
 * through the new print service and the old print mechanism under one shared task ID, then offers
 * each produced attachment for download. When showSelectPrintForm is set, invokeOperation returns
 * an empty result and no counts or logs are written. After a successful export,
 * afterInvokeOperation raises the print count of every distinct bill in the jobs and adds an
 * operation log.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

/**
 * 打印预览（xls）
 */
public class XlsPrint extends AbstractPrint {
	private static final Log log = LogFactory.getLog(XlsPrint.class);

	@Override
	protected boolean beforeInvokeOperation(OperationResult opResult) {
        // Preview is set before any check so that later steps see it; plain dynamic forms skip the
        // superclass checks and always proceed.
        this.printTypes = PrintTypes.Preview;
        if(isDynamicForm()){
            return true;
        }

		return super.beforeInvokeOperation(opResult);
	}

	@Override
	protected OperationResult invokeOperation() {
		if (this.showSelectPrintForm) {
			OperationResult result = new OperationResult();

			return result;
		} else {
			OperationResult result = downloadXls();
			return result;
		}
	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		if (opResult.isSuccess() && !this.showSelectPrintForm) {
			// 更新打印次数
			// 构建无有效单据 不需要进行处理
			if (this.getPrintJobs() == null) {
				return;
			}
			String formId = this.getEntityTypeId();
			// A set, so a bill that appears in several jobs is counted once.
			Set<Object> billIds = new HashSet<>(16);
			for (PrintJob job : this.getPrintJobs()) {
				if (job.getBillIds() == null) {
					continue;
				}
				billIds.addAll(job.getBillIds());
			}
			PrintOperationHelper.updatePrintCountField(formId, new ArrayList<>(billIds));
			// 添加操作记录
			this.addLog();
		}
	}

	private OperationResult downloadXls() {
		OperationResult result = new OperationResult();

		IFormView formview = this.getView();

		try {
            // 获取附加参数
            Map<String, Object> extParamMap = this.getExtParamMap();

            List<PrintJob> printJobs = this.getPrintJobs();
            // 区分新旧打印任务
            Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printJobs);

			// 导出语言
			Lang curLang = RequestContext.get().getLang();
			// When present, the printlang setting switches the request language for the export;
			// the previous language is restored after both print paths have run.
			String printLangStr = (String) this.getPrintSetting().get("printlang");
			if (StringUtils.isNotBlank(printLangStr)) {
				RequestContext.get().setLang(Lang.from(printLangStr));
			}

            // One task ID is shared by new and old jobs, so both write their results under the
            // same print result that is read below.
            String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
            // 走新的打印任务
            List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
            if (!CollectionUtils.isEmpty(newPrintJobs)) {
                PrintParam printParam = this.buildNewPrintWork(newPrintJobs);
                printParam.setPrintLang(printLangStr);
                printParam.setExtParam(extParamMap);
				BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
                service.doPrint(printTaskId, printParam);
            }

            // 走旧的打印机制
            List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
            if (!CollectionUtils.isEmpty(oldPrintJobs)) {
                OldPrintOperationHelper.doPrint(printTaskId, "xls", oldPrintJobs, extParamMap);
            }
			// 恢复语言
			RequestContext.get().setLang(curLang);

            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(printTaskId);

			// No result or no attachments marks the operation failed, which also skips the print
			// count update.
			if (taskResult == null || taskResult.getAttach().isEmpty()) {
				result.setSuccess(false);
				return result;
			}

            // Each attachment becomes its own download request: two attachments trigger two
            // downloads with the same taskId.
            String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            for (PrtTaskResult.Attach attach : taskResult.getAttach()) {
                this.getView().download(String.format(downloadUrl, printTaskId, attach.getAttachId()));
            }

        } catch (KDException e) {
			result.setSuccess(false);
			log.error("打印预览报错: ", e);

			// Business exceptions show as a tip and other platform exceptions as an error dialog;
			// any other exception is rethrown after the result is marked failed.
			if (e instanceof KDBizException) {
				formview.showTipNotification(e.getMessage());
			} else {
				formview.showErrMessage(e.getMessage(), "");
			}
		} catch (Exception e) {
            result.setSuccess(false);
			log.error("打印预览报错: ", e);
			throw e;
		}

		return result;
    }

    /**
     * 根据参数构造新的打印任务
     *
     * @param printJobs 新的打印任务
     * @return 打印参数
     */
    private PrintParam buildNewPrintWork(List<PrintJob> printJobs) {
        List<PrintTask> taskList = new ArrayList<>(10);
        for (PrintJob job : printJobs) {
            PrintTask task = new PrintTask();
            task.setPkIds(job.getBillIds());
            task.setFormId(job.getFormId());
            task.setPageId(job.getPageId());
            task.setTplId(String.valueOf(job.getTemplateId()));
            // 固定billForm模式
            task.setPrintType("billForm");
            taskList.add(task);
        }
        PrintParam param = new PrintParam();
        // 单据引用
        param.setPageId(taskList.get(0).getPageId());
        param.setBillFormId(this.getFormId());
        param.setExpType("xls");
        param.setTaskList(taskList);
        return param;
    }

    /**
     * True only for views that are not list, report, mobile or bill views.
     */
    private boolean isDynamicForm(){
        boolean isDynamicForm = false;
        if(this.getView() instanceof IListView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IReportView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IMobileView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IBillView){
            isDynamicForm = false;
        } else {
            isDynamicForm = true;
        }
        return isDynamicForm;
    }

}
