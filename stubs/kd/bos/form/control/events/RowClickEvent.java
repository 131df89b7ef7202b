// Stand-in for the host platform's RowClickEvent: a grid row was clicked.
package kd.bos.form.control.events;

import java.util.*;

public class RowClickEvent extends EventObject {
    private int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
}
