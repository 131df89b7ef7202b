// Stand-in for the host platform's print service interface as PrintServiceHelper sees it.
package kd.bos.mservice.print;

import java.util.List;
import java.util.Map;

public interface IPrintService {
    /** Bill pk grouped by the template that prints it, from the user's print settings. */
    Map<Object, List<Object>> readPrintSetting(String formId, String userId, List<Object> pks);
}
