// Stand-in for the host platform's background task monitor: waits (briefly) for the task to end.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final RequestContext rc;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext rc, JobFormInfo jobFormInfo, String taskId) {
        this.rc = rc;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public String getTaskId() { return taskId; }
    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
    public RequestContext getRequestContext() { return rc; }

    @Override
    public void run() {
        for (int i = 0; i < 100; i++) {
            TaskInfo t = ScheduleServiceHelper.queryTask(taskId);
            if (t == null || t.isTaskEnd()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
