// Stand-in for the host platform's FilterContainerInitEvent: the filter container of a list is set up.
package kd.bos.form.control.events;

import java.util.*;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private List<FilterColumn> commonFilterColumns;
    private List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
    public void setCommonFilterColumns(List<FilterColumn> commonFilterColumns) { this.commonFilterColumns = commonFilterColumns; }
    public List<FilterColumn> getSchemeFilterColumns() { return schemeFilterColumns; }
    public void setSchemeFilterColumns(List<FilterColumn> schemeFilterColumns) { this.schemeFilterColumns = schemeFilterColumns; }
}
