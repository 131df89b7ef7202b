// Stand-in for the host platform's print task control: records stop requests for print tasks.
package kd.bos.mservice.print;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class BosPrintService {
    private static final Set<String> STOPPED = ConcurrentHashMap.newKeySet();

    public void stopPrint(String taskId) {
        STOPPED.add(String.valueOf(taskId));
        PrtTaskResult r = PrtTaskResultServiceHelper.getPrtResult(taskId, false);
        if (r != null) {
            r.setStatus("stopped");
        }
    }

    public static boolean isStopped(String taskId) {
        return STOPPED.contains(String.valueOf(taskId));
    }
}
