// Stand-in for the host platform's CellClickEvent: a grid cell was clicked.
package kd.bos.form.control.events;

import java.util.*;

public class CellClickEvent extends EventObject {
    private int row;
    private String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
}
