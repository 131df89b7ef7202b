// Stand-in for the host platform's data column: reads its field from a row.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public interface IColumn extends IBaseColumn {
    String getFieldKey();

    default Object getValue(DynamicObject rowData, NumberFormatProvider numberFormatProvider) {
        return rowData == null || getFieldKey() == null ? null : rowData.get(getFieldKey());
    }
}
