// Stand-in for the host platform's workflow service as the print module sees it: approval comments for printing.
package kd.bos.workflow.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IWorkflowService {
    /** Field key -> caption of an approval record row. */
    Map<String, String> getApprovalRecordMeta();

    /** Approval records of a bill (business key) as rows keyed like getApprovalRecordMeta. */
    List<Map<String, String>> getPrintCommentWithParam(String businessKey, String type, Map<String, Object> param);

    /** Approval records of a bill for one kind of activity. */
    Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type);
}
