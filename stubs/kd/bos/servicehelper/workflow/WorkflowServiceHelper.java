// Stand-in for the host platform's workflow helper and the workflow service it fronts. The host's
// workflow engine is absent: approval records and activities are held in memory, put there by
// whoever plays the host (addComment / addActivity); nothing is invented.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.api.IWorkflowService;

public class WorkflowServiceHelper {
    private static final Map<String, List<Map<String, String>>> COMMENTS = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, Object>>> ACTIVITIES = new ConcurrentHashMap<>();

    public static void addComment(String businessKey, Map<String, String> row) {
        COMMENTS.computeIfAbsent(businessKey, k -> new ArrayList<>()).add(row);
    }

    public static void addActivity(String entityNumber, Map<String, Object> activity) {
        ACTIVITIES.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(activity);
    }

    public static void clear() {
        COMMENTS.clear();
        ACTIVITIES.clear();
    }

    public static Map<String, String> getApprovalRecordMeta() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("activityname", "activity");
        m.put("assignee", "approver");
        m.put("decision", "decision");
        m.put("message", "comment");
        m.put("time", "time");
        return m;
    }

    public static Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber) {
        return new ArrayList<>(ACTIVITIES.getOrDefault(String.valueOf(entityNumber), new ArrayList<>()));
    }

    private static List<Map<String, String>> comments(String businessKey) {
        return new ArrayList<>(COMMENTS.getOrDefault(String.valueOf(businessKey), new ArrayList<>()));
    }

    /** The service view (ServiceFactory hands it out for IWorkflowService). */
    public static class Service implements IWorkflowService {
        @Override
        public Map<String, String> getApprovalRecordMeta() {
            return WorkflowServiceHelper.getApprovalRecordMeta();
        }

        @Override
        public List<Map<String, String>> getPrintCommentWithParam(String businessKey, String type, Map<String, Object> param) {
            return comments(businessKey);
        }

        @Override
        public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type) {
            return comments(businessKey);
        }
    }
}
