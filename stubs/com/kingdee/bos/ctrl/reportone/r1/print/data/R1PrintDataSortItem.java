// Stand-in for the report engine's sort item of a data source (sortType 0 = asc, 1 = desc).
package com.kingdee.bos.ctrl.reportone.r1.print.data;

import java.io.Serializable;

public class R1PrintDataSortItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sortField;
    private int sortType;

    public R1PrintDataSortItem() {
    }

    public R1PrintDataSortItem(String sortField, int sortType) {
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() { return sortField; }
    public void setSortField(String sortField) { this.sortField = sortField; }
    public int getSortType() { return sortType; }
    public void setSortType(int sortType) { this.sortType = sortType; }
}
