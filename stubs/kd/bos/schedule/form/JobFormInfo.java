// Stand-in for the host platform's job-with-form description: the job plus the pages and callbacks
// that follow its progress. JSON-friendly (the close callback travels as class name + action id).
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private JobInfo jobInfo;
    private String parentPageId;
    private String rootPageId;
    private int timeout;
    private String clickClassName;
    private String closeCallBackClassName;
    private String closeCallBackActionId;
    private Map<String, Object> params = new HashMap<>();

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() { return jobInfo; }
    public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public String getClickClassName() { return clickClassName; }
    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public String getCloseCallBackClassName() { return closeCallBackClassName; }
    public void setCloseCallBackClassName(String v) { this.closeCallBackClassName = v; }
    public String getCloseCallBackActionId() { return closeCallBackActionId; }
    public void setCloseCallBackActionId(String v) { this.closeCallBackActionId = v; }

    @JSONField(serialize = false, deserialize = false)
    public CloseCallBack getCloseCallBack() {
        return closeCallBackClassName == null ? null : new CloseCallBack(closeCallBackClassName, closeCallBackActionId);
    }

    @JSONField(serialize = false, deserialize = false)
    public void setCloseCallBack(CloseCallBack cb) {
        this.closeCallBackClassName = cb == null ? null : cb.getClassName();
        this.closeCallBackActionId = cb == null ? null : cb.getActionId();
    }
}
