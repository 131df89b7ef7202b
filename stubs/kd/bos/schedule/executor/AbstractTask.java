// Stand-in for the host platform's task executor base class: the scheduler creates the task, binds it
// to its TaskInfo and calls execute; feedback methods write progress and custom data (as JSON) there.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(customData == null ? null : JSON.toJSONString(customData));
    }

    public boolean isStop() {
        return false;
    }
}
