// Stand-in for the host platform's FlexValueFormatUtils: display text of a flex field in a report row.
package kd.bos.form.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    /** The row's value of the flex field; a referenced object shows as its id. */
    public static Object getReportDisplayValue(DynamicObject row, FlexProp prop) {
        if (row == null || prop == null) return null;
        Object v = row.get(prop.getName());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
