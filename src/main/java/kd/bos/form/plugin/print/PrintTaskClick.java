/*
 * Handles a click on a scheduled print task. While the task runs, the click opens a modal
 * printing-progress form. Once the task has ended, the click reads the task's JSON result and
 * shows the printed output. For a successful task, each registered print service facade is offered
 * the print task id first, and the default display runs only if none of them returns false. The
 * default display opens download links or preview tabs for up to three attachments, or a modal
 * result list for more. Unless no task is found, the main view ends by calling sendFormAction on
 * the parent view when the two are different pages.
 */
package kd.bos.form.plugin.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.facade.FacadeClassType;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

public class PrintTaskClick extends AbstractTaskClick {

    private static final Log log = LogFactory.getLog(PrintTaskClick.class);


    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        TaskInfo taskInfo = queryTask();
        // When no task is found, nothing is shown and the closing sendFormAction step is skipped
        // as well.
        if(taskInfo == null)
            return;
        // This starts true so that the default result display still runs when no facade is
        // registered or none returns false; a facade that returns false takes over the result and
        // suppresses that display.
        boolean isNotLast = true;
        if(! taskInfo.isTaskEnd()) {
            showProgress();
        }else{
            // 主单打印完成,注销之后在parentView打开结果界面
            Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);

            // The facade class names are read once and used by both branches below; an empty list
            // leaves isNotLast true.
            List<String> registerCalss = PrtFacadeFactory.getRegisterClass(FacadeClassType.PRINT_SERVICE);
            // With a parent view the result is shown there, with preview tabs as an option;
            // without one it goes to the main view, which only opens plain download links.
            if(getParentView() != null) {
                IFormView mainView = getParentView().getMainView();
                // The success flag is parsed from a string, so a missing entry counts as false and
                // leads to the error message below.
                if (Boolean.parseBoolean((String) data.get("success"))) {
                    Object printTaskId = data.get("taskId");
                    if (printTaskId != null) {
                        // Each facade is newly instantiated on every click and given the parent
                        // view and the print task id; the first one returning false stops the
                        // loop. An exception is only logged, keeps the previous isNotLast value,
                        // and lets the loop go on to the next class.
                        for(String rc : registerCalss) {
                            try {
                                IPrintServiceFacade printServiceFacade = (IPrintServiceFacade) TypesContainer.getOrRegister(rc).newInstance();
                                Map params = new HashMap();
                                params.put("iFormView",getParentView());
                                params.put("result",printTaskId);
                                isNotLast = printServiceFacade.afterDoOperate(params);
                                if(isNotLast){
                                    continue;
                                }else {
                                    break;
                                }
                            } catch (Exception exception) {
                                log.error(exception);
                            }
                        }
                    }else{
                        // Without a print task id there is no result to look up, so the default
                        // display is skipped.
                        isNotLast = false;
                    }
                    if(isNotLast) {
                        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                        List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                        // For example, three attachments give three separate downloads or preview
                        // tabs, while four give a single modal result list keyed by the task id.
                        if (attachList.size() <= 3) {
                            for (PrtTaskResult.Attach attach : attachList) {
                                String attachId = attach.getAttachId();
                                String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
                                // For example, task id 123 and attachment a1 give the domain
                                // context URL followed by
                                // /api/print/download.do?taskId=123&attachId=a1.
                                downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                // With no main view the URL is opened directly from the parent
                                // view; otherwise each attachment gets its own bos_printpreview
                                // tab, flagged with reservedSpace and given the URL as its src
                                // parameter.
                                if (mainView == null) {
                                    getParentView().openUrl(downloadUrl);
                                } else {
                                    FormShowParameter para = new FormShowParameter();
                                    para.setFormId("bos_printpreview");
                                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                    HashMap<String, String> reservedSpace = new HashMap<>();
                                    reservedSpace.put("reservedSpace", "true");
                                    para.getOpenStyle().setCustParam(reservedSpace);
                                    para.setCustomParam("src", downloadUrl);
                                    getParentView().showForm(para);
                                }
                            }
                        } else {
                            FormShowParameter para = new FormShowParameter();
                            para.setFormId("bos_print_resultview");
                            para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint"));
                            para.getOpenStyle().setShowType(ShowType.Modal);
                            para.setCustomParam("taskId", printTaskId);
                            getParentView().showForm(para);
                        }
                    }

                } else {
                    // The error text comes from the task data's error entry and is inserted into
                    // the localized message.
                    getParentView().showErrMessage(String.format(ResManager.loadKDString("打印预览报错：%s", "PrintTaskClick_0", "bos-noteprint"), data.get("error")), "");
                }
            }else{
                if (Boolean.parseBoolean((String) data.get("success"))) {
                    IFormView mainView = getMainView();
                    Object printTaskId = data.get("taskId");
                    // Both the print task id and the main view are required here; if either is
                    // missing nothing is shown, though the task is still deleted below.
                    if (printTaskId != null && mainView != null) {
                        for(String rc : registerCalss) {
                            try {
                                IPrintServiceFacade printServiceFacade = (IPrintServiceFacade) TypesContainer.getOrRegister(rc).newInstance();
                                Map params = new HashMap();
                                params.put("iFormView",mainView);
                                params.put("result",printTaskId);
                                isNotLast = printServiceFacade.afterDoOperate(params);
                                if(isNotLast){
                                    continue;
                                }else {
                                    break;
                                }
                            } catch (Exception exception) {
                                log.error(exception);
                            }
                        }
                        if(isNotLast) {
                            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                            List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                            if (attachList.size() <= 3) {
                                for (PrtTaskResult.Attach attach : attachList) {
                                    String attachId = attach.getAttachId();
                                    String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
                                    downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                    mainView.openUrl(downloadUrl);
                                }
                            } else {
                                FormShowParameter para = new FormShowParameter();
                                para.setFormId("bos_print_resultview");
                                para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint"));
                                para.getOpenStyle().setShowType(ShowType.Modal);
                                para.setCustomParam("taskId", printTaskId);
                                mainView.showForm(para);
                            }
                        }
                    }
                }
            }

            // This runs for every ended task after the result handling, whether the print
            // succeeded or failed.
            TaskClientProxy.delTask(getMainView(), getTaskId());
        }

        IFormView view = this.getParentView();
        // The main view pushes its form actions to the parent view only when the two are different
        // pages.
        if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
            getMainView().sendFormAction(view);
        }
    }

    /**
     * Opens the modal bos_printing progress form on the parent view, unless a progress form
     * already exists.
     */
    private void showProgress(){
        if(isExistProgressForm())
            return;
        // delTask is called before the parent view and job form info are checked, so it also runs
        // when the progress form cannot be opened.
        TaskClientProxy.delTask(getMainView(), getTaskId());
        IFormView view = getParentView();
        JobFormInfo jobFormInfo = getJobFormInfo();

        if((view == null || jobFormInfo == null)){
            getMainView().showMessage(ResManager.loadKDString("启动任务的界面已关闭，无法再打开进度界面", "printTaskClick_0", "bos-noteprint"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        // The progress form receives the job's own parameters, plus the serialized job form info
        // and the task id under the print_ keys.
        showParameter.getCustomParams().putAll(jobFormInfo.getParams());
        showParameter.getCustomParams().put("print_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        showParameter.getCustomParams().put("print_taskid", getTaskId());
        view.showForm(showParameter);
        // The new form's page id is saved through setProgressPageId after the form has been shown.
        setProgressPageId(showParameter.getPageId());


    }

}
