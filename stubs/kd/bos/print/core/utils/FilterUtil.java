// Stand-in for the host platform's filter-field helper: the stand-in defines no data-layout hidden fields,
// so the filter columns are returned as given.
package kd.bos.print.core.utils;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class FilterUtil {
    public static List<Map<String, Object>> hideFieldWhenDataLayOutFilter(String entityNumber, MainEntityType type,
            List<Map<String, Object>> cols) {
        return cols;
    }
}
