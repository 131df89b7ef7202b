// Stand-in for the host platform's click on a background task entry: which task, from which views.
package kd.bos.schedule.form.event;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;

public class ClickEventArgs {
    private final IFormView mainView;
    private final IFormView parentView;
    private final String taskId;
    private final JobFormInfo jobFormInfo;

    public ClickEventArgs(IFormView mainView, IFormView parentView, String taskId, JobFormInfo jobFormInfo) {
        this.mainView = mainView;
        this.parentView = parentView;
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
    }

    public IFormView getMainView() { return mainView; }
    public IFormView getParentView() { return parentView; }
    public String getTaskId() { return taskId; }
    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
}
