// Stand-in for the host platform's scheduler: dispatch runs the job's task class in-process (on the
// calling thread, before returning) and keeps its TaskInfo for queryTask.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo job) {
        TaskInfo info = new TaskInfo();
        info.setId(String.valueOf(DB.genLongId("t_sch_task")));
        info.setJobId(job.getId());
        TASKS.put(info.getId(), info);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskInfo(info);
            info.setStatus(TaskInfo.RUNNING);
            Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
            task.execute(RequestContext.get(), params);
            info.setProgress(100);
            info.setStatus(TaskInfo.COMPLETED);
        } catch (Exception e) {
            info.setStatus(TaskInfo.FAILED);
            info.setFailureReason(String.valueOf(e.getMessage() != null ? e.getMessage() : e));
        }
        return info.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static void clear() {
        TASKS.clear();
    }
}
