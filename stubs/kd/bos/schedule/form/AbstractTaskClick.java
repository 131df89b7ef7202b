// Stand-in for the host platform's handler of a click on a background task entry: keeps the views
// and task of the click for the subclass.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private IFormView mainView;
    private IFormView parentView;
    private String taskId;
    private JobFormInfo jobFormInfo;

    public void click(ClickEventArgs e) {
        this.mainView = e.getMainView();
        this.parentView = e.getParentView();
        this.taskId = e.getTaskId();
        this.jobFormInfo = e.getJobFormInfo();
    }

    public IFormView getMainView() { return mainView; }
    public IFormView getParentView() { return parentView; }
    public String getTaskId() { return taskId; }
    public JobFormInfo getJobFormInfo() { return jobFormInfo; }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public boolean isExistProgressForm() {
        String pageId = TaskClientProxy.getProgressPageId(taskId);
        return pageId != null && !pageId.isEmpty();
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
