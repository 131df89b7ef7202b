// Stand-in for the host platform's store of new print conditions per bill form. The stand-in keeps them
// in memory (put by whoever plays the host); a form without one answers an empty map.
package kd.bos.print.business.scheme.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrintConditionDao {
    private static final Map<String, Map<String, Object>> CONDITIONS = new ConcurrentHashMap<>();

    /** condition: "priority" ("1" = ahead of print settings), "complexsetting" (JSON list or List of items). */
    public static void putPrintCondition(String billNumber, Map<String, Object> condition) {
        CONDITIONS.put(billNumber, condition);
    }

    public static void clear() {
        CONDITIONS.clear();
    }

    public static Map<String, Object> getPrintConditionByBillNumber(String billNumber) {
        Map<String, Object> m = billNumber == null ? null : CONDITIONS.get(billNumber);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }
}
