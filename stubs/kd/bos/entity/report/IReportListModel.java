// Stand-in for the host platform's report list model: columns, query parameters and rows of a report grid.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {
    List<AbstractReportColumn> getColumns();

    ReportQueryParam getReportQueryParam();

    Object getOtherQueryParam();

    int getRowCount();

    DynamicObjectCollection getRowData(int start, int count);
}
