/*
 * Runs after a print task dialog closes: reads JSON task info from the returned "taskinfo" entry,
 * parses the task's data payload as a map, and shows its error text on the event's view when the
 * payload does not report success. A missing view, return data, key, task JSON or data payload
 * ends the callback silently.
 */
package kd.bos.form.plugin.print;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

public class PrintCloseCallBack implements ICloseCallBack {

  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    if (event.getView() == null) {
      return;
    }
    if (event.getReturnData() == null) {
      return;
    }

    @SuppressWarnings("unchecked")
    Map<String, String> returnData = (Map<String, String>) event.getReturnData();
    if (!returnData.containsKey("taskinfo")) {
      return;
    }
    String taskInfoJson = returnData.get("taskinfo");
    if (StringUtils.isBlank(taskInfoJson)) {
      return;
    }
    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoJson, TaskInfo.class);
    String strData = taskInfo.getData();
    if (StringUtils.isBlank(strData)) {
      return;
    }
    Map<String, Object> data =
        (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
    // 任务失败时提示错误信息
    if (!Boolean.parseBoolean((String) data.get("success"))) {
      event.getView().showMessage((String) data.get("error"));
    }
  }
}
