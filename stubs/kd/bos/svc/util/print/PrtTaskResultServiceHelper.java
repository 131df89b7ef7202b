// Stand-in for the host platform's print result store: task results held in memory by task id.
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;

public class PrtTaskResultServiceHelper {
    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    public static void saveResult(PrtTaskResult result) {
        RESULTS.put(result.getTaskId(), result);
    }

    /** Adds one attachment to the task's result, creating the result if needed. */
    public static PrtTaskResult addAttach(String taskId, String diskType, PrtTaskResult.Attach attach) {
        PrtTaskResult r = RESULTS.computeIfAbsent(taskId, PrtTaskResult::new);
        if (diskType != null) {
            r.setDiskType(diskType);
        }
        r.getAttach().add(attach);
        return r;
    }

    /** Id of the task's next attachment, "<taskId>_<n>", numbered after those the task holds. */
    public static String nextAttachId(String taskId) {
        return taskId + "_" + (getPrtResult(taskId).getAttach().size() + 1);
    }

    public static PrtTaskResult getPrtResult(String taskId) {
        return getPrtResult(taskId, true);
    }

    /** Returns the stored result; with mustExist an unknown id gives an empty result, else null. */
    public static PrtTaskResult getPrtResult(String taskId, boolean mustExist) {
        PrtTaskResult r = taskId == null ? null : RESULTS.get(taskId);
        if (r == null && mustExist) {
            return new PrtTaskResult(taskId);
        }
        return r;
    }

    /** Finds the attachment with this id (in any task), waiting up to timeout ms for it. */
    public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String attachId, long timeout) {
        long end = System.currentTimeMillis() + Math.min(timeout, 2000L);
        do {
            for (PrtTaskResult r : RESULTS.values()) {
                for (PrtTaskResult.Attach a : r.getAttach()) {
                    if (attachId != null && attachId.equals(a.getAttachId())) {
                        return new Tuple<>(r, a);
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < end);
        return new Tuple<>(null, null);
    }

    public static void remove(String taskId) {
        RESULTS.remove(taskId);
    }

    public static void clear() {
        RESULTS.clear();
    }
}
