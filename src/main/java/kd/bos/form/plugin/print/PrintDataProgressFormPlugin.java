/*
 * Runs a print job as a scheduled background task and shows its progress, then opens the result
 * preview. Each progress-bar tick calls onProgress. The first tick dispatches the job. Later ticks
 * poll the task by id and keep the shown percentage below 100. When the task ends, the code runs
 * the print-service facades and after-print hooks, then opens a mobile or desktop preview. Task
 * id, start/finished flags and the serialized job info live in the page cache, while the cancel
 * flag lives in the app cache under a key built from the task id. beforeClosed intercepts closing
 * and asks whether to stop the job or move it to the background, and confirmCallBack acts on the
 * answer.
 */
package kd.bos.form.plugin.print;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

public class PrintDataProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String CACHEKEY_JOBFORMINFO = "print_jobforminfo";
	private static final String CACHEKEY_TASKID = "print_taskid";
	// 任务是否开始
	private static final String CACHEKEY_ISSTART = "isstart";
	/**
	 * Page-cache flag set on the first tick that sees the task ended; beforeClosed lets the form
	 * close once it is true.
	 */
	private static final String CACHEKEY_ISFINISHED = "isfinished";
	/**
	 * Set only by closeForm, so that the close it then requests passes beforeClosed without a
	 * prompt.
	 */
	private boolean canClose = false;
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String CUSTPARAM_ENTITYNAME = "entityname";
	/**
	 * Suffix appended to the task id to form the app-cache key of the cancel flag; with no task id
	 * yet, string concatenation makes the key start with "null".
	 */
	private static final String PRINT_PREVIEW_IS_CANCEL = "PRINT_PREVIEW_IS_CANCEL";
	private static final Log LOG = LogFactory.getLog(PrintDataProgressFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		ProgressBar progressbar = this.getControl(PROGRESSBARAP);
		progressbar.addProgressListener(this);
		addClickListeners("btncancel");
	}

	@Override
	public void onProgress(ProgressEvent e) {
		try {
			String taskId = getTaskId();
			boolean start = isStart();
			// Written after isStart was read, so `start` reflects earlier ticks only: the very
			// first tick sees false and dispatches.
			getPageCache().put(CACHEKEY_ISSTART, String.valueOf(true));
			// 排队中
			if (!start && StringUtils.isBlank(taskId)) {
				dispatchTask();
				// 发布成功之前显示的百分比
				if (StringUtils.isBlank(taskId)) {
					// Placeholder percentage below 50, e.g. n = 0.4 shows 20.
					double n = new SecureRandom().nextDouble();
					e.setProgress((int) (50 * n));
				}
				return;
			} else if (start && StringUtils.isBlank(taskId)) {
				stopBar();
				closeForm();
				return;
			}
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if (taskInfo.isTaskEnd()) {
				// Ending takes two ticks: the first shows 99 and marks finished, and result
				// handling happens on a later tick.
				boolean isFinished = isFinished();
				setFinished(true);
				if (!isFinished) {
					e.setProgress(99);
					return;
				}
				IFormView parentView = this.getParentView();
				String taskInfoData = taskInfo.getData();
				if (taskInfoData != null) {
					Map<String, Object> data = SerializationUtils.fromJsonString(taskInfoData, Map.class);
					// A FAILED status shows the failure reason and closes without running hooks or
					// preview; this is checked only when the task returned data.
					if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
						this.getView().showErrMessage(taskInfo.getFailureReason(), "");
						stopBar();
						closeForm();
						return;
					}
					Object printTaskId = data.get("taskId"); // 打印task的id
					boolean doNext = true;
					// Each facade receives this view, the parent view and the print task id; the
					// first one returning false stops the loop, and the form finishes without
					// preview or error reporting.
					for (IPrintServiceFacade prtService : PrtFacadeFactory.getAllPrtServiceFacades()) {
						Map<String, Object> params = new HashMap<>();
						params.put("iFormView", this.getView());
						params.put("parentView", parentView);
						params.put("result", printTaskId);
						if (!prtService.afterDoOperate(params)) {
							doNext = false;
							break;
						}
					}
					if (!doNext) {
						finish();
						return;
					}
					String operateKey = getOperateKey();
					// Registered after-print handlers get the operation key and result data; false
					// skips preview and error reporting the same way.
					doNext = PrintOperationHelper.fireAfterDoPrint(this.getView(), parentView, operateKey, data);
					if (!doNext) {
						finish();
						return;
					}
					if (StringUtils.isNotBlank(printTaskId)) {
						PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
						List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
						String isOpenMobPreview = SystemPropertyUtils.getProptyByTenant("PRT_MOBILE_PREVIEW", RequestContext.get().getTenantId());
						// Mobile preview is used when the parent is a mobile view and the tenant
						// property is unset or "true"; any other value, e.g. "false", falls to
						// desktop preview.
						if (parentView instanceof IMobileView && (StringUtils.isBlank(isOpenMobPreview) || StringUtils.isNotBlank(isOpenMobPreview) && Boolean.parseBoolean(isOpenMobPreview))) {
							PrintOperationHelper.mobilePreview(this.getView(), this.getParentView(), printTaskId, attachList);
						} else {
							PrintOperationHelper.preview(this.getView(), this.getParentView(), printTaskId, attachList);
						}
					}
					// `success` is read as a string, so a missing value or anything but "true"
					// counts as failure; msgType "tip" gives a notification, anything else an
					// error dialog.
					if (!Boolean.parseBoolean((String) data.get("success"))) {
						String msg = String.valueOf(data.get("error"));
						if ("tip".equalsIgnoreCase(String.valueOf(data.get("msgType")))) {
							parentView.showTipNotification(msg);
						} else {
							parentView.showErrMessage(msg, "");
						}
						this.getView().sendFormAction(parentView);
					}
				}
				finish();
			} else {
				// 100 or more shows 99 so the bar never completes before results are handled; 0
				// shows 50, e.g. 0 → 50, 37 → 37.
				int progress = taskInfo.getProgress();
				if (progress >= 100) {
					progress = 99;
				}
				if (progress == 0) {
					progress = 50;
				}
				e.setProgress(progress);
			}
		} catch (Exception exception) {
			// Any failure stops polling, reports the message on the parent view fetched without
			// plugins, and closes the form.
			stopBar();
			IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			parentView.showErrMessage(String.format(ResManager.loadKDString("报错信息：%s", "PrintDataProgressFormPlugin_1", "bos-noteprint", new Object[0]), exception.getMessage()), "");
			LOG.error(exception);
			this.getView().sendFormAction(parentView);
			closeForm();
		}
	}

	/**
	 * Also clears the cancel flag so it cannot affect a later run under the same key.
	 */
	private void finish() {
		stopBar();
		closeForm();
		getCurrentAppCache().remove(getCancelKey());
	}

	private boolean isFinished() {
		String finished = getPageCache().get(CACHEKEY_ISFINISHED);
		if (StringUtils.isBlank(finished)) {
			return false;
		}
		return Boolean.parseBoolean(finished);
	}

	/**
	 * Before the task starts, closing is always refused; a set cancel flag additionally raises the
	 * CLOSE_UNSTART stop prompt. After start, closing passes when canClose or finished is set, or
	 * when there is no task id. Otherwise a set cancel flag asks CLOSE_START, and without it the
	 * user is offered to move the job to the background.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		String isStop = getCurrentAppCache().get(getCancelKey(), String.class);
		if (!isStart() && !canClose) { // 排队中的任务不能执行转后台任务
			if (isStop != null && Boolean.parseBoolean(isStop)) {
				this.getView().showConfirm(ResManager.loadKDString("您确认要终止打印任务？", "PrintDataProgressFormPlugin_2", "bos-noteprint", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("CLOSE_UNSTART", this));
				e.setCancel(true);
				return;
			} else {
				e.setCancel(true);
				return;
			}
		}
		if (canClose || isFinished()) {
			return;
		}
		String taskId = this.getTaskId();
		if (StringUtils.isNotBlank(taskId)) {
			if (isStop != null && Boolean.parseBoolean(isStop)) { // 用户点击了取消
				this.getView().showConfirm(ResManager.loadKDString("您确认要终止打印任务？", "PrintDataProgressFormPlugin_2", "bos-noteprint", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("CLOSE_START", this));
				stopBar();
				e.setCancel(true);
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("您确认要把打印转为后台执行？", "PrintDataProgressFormPlugin_3", "bos-noteprint", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
			stopBar();
			e.setCancel(true);
		}
	}

	/**
	 * canClose must be set before close() so beforeClosed lets it through; the task's progress
	 * page id is cleared as the form goes away.
	 */
	private void closeForm() {
		this.canClose = true;
		TaskClientProxy.setProgressPageId(getTaskId(), "");
		this.getView().close();
	}

	private void stopBar() {
		ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
		bar.stop();
	}

	/**
	 * When a task id arrives in the custom params, the bar is seeded from that task's progress,
	 * capped at 99 like onProgress.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
		bar.start();
		String taskId = getTaskId();
		if (StringUtils.isNotBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();
			if (progress >= 100) {
				progress = 99;
			}
			bar.setPercent(progress);
		}
	}

	private String getTaskId() {
		// A task id passed in the custom params takes precedence over the page cache, so a form
		// opened for an existing task follows that task.
		if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
			return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
		}
		return this.getPageCache().get(CACHEKEY_TASKID);
	}

	private boolean isStart() {
		String start = getPageCache().get(CACHEKEY_ISSTART);
		if (StringUtils.isBlank(start)) {
			return false;
		}
		return Boolean.parseBoolean(start);
	}

	/**
	 * A cancel flag set before dispatch is consumed and nothing is dispatched; the next tick then
	 * sees "started, no id" and closes. A blank id from dispatch is still stored.
	 */
	private void dispatchTask() {
		String isStop = getCurrentAppCache().get(getCancelKey(), String.class);
		if (isStop != null && Boolean.parseBoolean(isStop)) { // 点击取消
			getCurrentAppCache().remove(getCancelKey());
			return;
		}
		JobFormInfo jobFormInfo = buildJobFormInfo();
		String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
		if (StringUtils.isBlank(taskId)) {
			this.getView().showMessage(ResManager.loadKDString("后台任务启动失败，请联系管理员处理。", "PrintDataProgressFormPlugin_4", "bos-noteprint", new Object[0]));
			LOG.info("发布任务失败，调用ScheduleServiceHelper.dispatch，返回了空的任务id");
		}
		putTaskId(taskId);
		putJobFormInfo(jobFormInfo);
	}

	private void putTaskId(String taskId) {
		this.getPageCache().put(CACHEKEY_TASKID, taskId);
	}

	/**
	 * Requires custom param "printParam" to be a map; its entries are merged after parentpageid,
	 * so a key there overrides it. A "lang" entry overrides the run language.
	 */
	private JobFormInfo buildJobFormInfo() {
		String name = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
		if (name == null) {
			name = "";
		}
		JobInfo jobInfo = new JobInfo();
		FormShowParameter fs = this.getView().getFormShowParameter();
		jobInfo.setName(String.format(ResManager.loadKDString("打印 - %s", "PrintDataProgressFormPlugin_6", "bos-noteprint", new Object[0]), name));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByLang(Lang.get());
		String appId = "svc-print";
		// Runs under the svc-print app when deployed, otherwise under the form's service app.
		if (AclAdapter.getAclServiceLookup().hasDeployedAppId(appId)) {
			jobInfo.setAppId(appId);
		} else {
			jobInfo.setAppId(fs.getServiceAppId());
		}
		jobInfo.setTaskClassname("kd.bos.mvc.print.PrintTask");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("parentpageid", fs.getParentPageId());
		params.putAll((Map<String, Object>) fs.getCustomParam("printParam"));
		params.put("fullPath", UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantId()));
		Object lang = params.get("lang");
		if (lang != null) {
			jobInfo.setRunByLang(Lang.from(lang.toString()));
		}
		// 使用数据库id生成器生成打印任务id
		String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		// Read back from the stored job info by confirmCallBack to stop this print.
		params.put("printTaskId", printTaskId);
		jobInfo.setParams(params);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(fs.getParentPageId());
		jobFormInfo.setRootPageId(fs.getRootPageId());
		// Timeout comes from the selected row count, with a floor; see getPrintTimes.
		jobFormInfo.setTimeout(getPrintTimes());
		// Every custom param of this form is also copied into the job form params.
		jobFormInfo.getParams().putAll(fs.getCustomParams());
		if (fs.getCloseCallBack() != null) {
			jobFormInfo.setCloseCallBack(fs.getCloseCallBack());
		} else {
			CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.print.PrintCloseCallBack", "");
			jobFormInfo.setCloseCallBack(closeCallBack);
		}
		jobFormInfo.setClickClassName("kd.bos.form.plugin.print.PrintTaskClick");
		return jobFormInfo;
	}

	private void setFinished(boolean finished) {
		getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
	}

	/**
	 * CLOSE_START: Yes stops the print by its print task id and closes, No restarts the bar.
	 * CLOSE_UNSTART: Yes closes, No calls dispatchTask. Any other id is the background prompt: Yes
	 * moves the job to the background, No restarts the bar. Every branch ends by clearing the
	 * cancel flag.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
		super.confirmCallBack(messageboxclosedevent);
		if ("CLOSE_START".equals(messageboxclosedevent.getCallBackId())) {
			if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) { // 终止打印
				JobFormInfo jobFormInfo = this.getJobFormInfo();
				// Yields null when the job info, its job or its params are missing, in which case
				// no stop request is sent.
				Object printTaskId = Optional.ofNullable(jobFormInfo).flatMap(u -> Optional.ofNullable(u.getJobInfo())).flatMap(j -> Optional.ofNullable(j.getParams())).map(m -> m.get("printTaskId"))
						.orElse(null);
				if (printTaskId != null) {
					BosPrintService service = ServiceFactory.getService(BosPrintService.class);
					service.stopPrint(String.valueOf(printTaskId));
				}
				ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
				bar.stop();
				closeForm();
			} else { // 继续打印
				ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
				bar.start();
			}
		} else if ("CLOSE_UNSTART".equals(messageboxclosedevent.getCallBackId())) {
			if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) { // 终止排队打印
				ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
				bar.stop();
				closeForm();
			} else { // 重新开始调度
				dispatchTask();
			}
		} else {
			if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
				this.toBackground();
			} else {
				ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
				bar.start();
			}
		}
		getCurrentAppCache().remove(getCancelKey());
	}

	private String getCancelKey() {
		return getTaskId() + PRINT_PREVIEW_IS_CANCEL;
	}

	/**
	 * The form is closed first; the task is then registered with the client proxy and a one-off
	 * monitor thread is started, only if the proxy does not already track it.
	 */
	private void toBackground() {
		this.closeForm();
		String taskId = this.getTaskId();
		if (StringUtils.isBlank(taskId)) {
			return;
		}
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		if (!TaskClientProxy.isExistTask(taskId)) {
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
			BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
			ThreadPools.executeOnce("task-background-monitor", subscriber);
		}
	}

	private void putJobFormInfo(JobFormInfo jobFormInfo) {
		// A null job info removes the cached entry instead of storing a serialized null.
		if (jobFormInfo == null) {
			this.getPageCache().remove(CACHEKEY_JOBFORMINFO);
		} else {
			String str = SerializationUtils.toJsonString(jobFormInfo);
			this.getPageCache().put(CACHEKEY_JOBFORMINFO, str);
		}
	}

	private JobFormInfo getJobFormInfo() {
		String str = null;
		// Same precedence as getTaskId: custom param first, then page cache; a blank string gives
		// null.
		if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)) {
			str = (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
		} else {
			str = this.getPageCache().get(CACHEKEY_JOBFORMINFO);
		}
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return SerializationUtils.fromJsonString(str, JobFormInfo.class);
	}

	private IAppCache getCurrentAppCache() {
		// Scoped to the form config's app id; the cancel flag is stored here instead of the page
		// cache.
		return AppCache.get(this.getView().getFormShowParameter().getFormConfig().getAppId());
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Sets the cancel flag and requests close; beforeClosed then turns the close into a stop
		// confirmation.
		if ("btncancel".equals(c.getKey())) {
			getCurrentAppCache().put(getCancelKey(), "true");
			this.getView().close();
		}
	}

	private int getPrintTimes() {
		// "selectrows" must be present as an Integer. Values up to 120 give 120, e.g. 50 → 120 and
		// 300 → 300.
		int selectRow = (int) getView().getFormShowParameter().getCustomParam("selectrows");
		if (selectRow <= 120) {
			selectRow = 120;
		}
		return selectRow;
	}

	/**
	 * 获取父视图
	 *
	 * @return 父视图
	 */
	private IFormView getParentView() {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		IFormView parentView = null;
		try {
			// Falls back to the plugin-less view when the lookup returns null or throws.
			parentView = this.getView().getView(parentPageId);
			if (parentView == null) {
				parentView = this.getView().getViewNoPlugin(parentPageId);
			}
		} catch (Exception e) {
			LOG.error("getParentView失败", e);
			parentView = this.getView().getViewNoPlugin(parentPageId);
		}
		return parentView;
	}

	/**
	 * 获取操作标识
	 *
	 * @return 操作标识
	 */
	private String getOperateKey() {
		Object operateKey = getView().getFormShowParameter().getCustomParams().get("operateKey");
		// Returns null when no operation key was passed.
		return operateKey == null ? null : String.valueOf(operateKey);
	}
}
