// Stand-in for the host platform's formatted list row: cells by list field key.
package kd.bos.entity.list;

import java.util.LinkedHashMap;

public class FormatRowData extends LinkedHashMap<String, FormatFieldData> {
    private static final long serialVersionUID = 1L;

    public FormatFieldData get(String fieldKey) {
        return super.get(fieldKey);
    }
}
