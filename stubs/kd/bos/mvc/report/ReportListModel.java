// Stand-in for the host platform's report list model: holds the columns and rows a report query produced.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel implements IReportListModel {
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ReportQueryParam reportQueryParam = new ReportQueryParam();
    private Object otherQueryParam;

    @Override
    public List<AbstractReportColumn> getColumns() { return columns; }
    public void setColumns(List<AbstractReportColumn> columns) { this.columns = columns; }
    @Override
    public ReportQueryParam getReportQueryParam() { return reportQueryParam; }
    public void setReportQueryParam(ReportQueryParam param) { this.reportQueryParam = param; }
    @Override
    public Object getOtherQueryParam() { return otherQueryParam; }
    public void setOtherQueryParam(Object otherQueryParam) { this.otherQueryParam = otherQueryParam; }
    public void setRows(DynamicObjectCollection rows) { this.rows = rows; }

    @Override
    public int getRowCount() { return rows == null ? 0 : rows.size(); }

    @Override
    public DynamicObjectCollection getRowData(int start, int count) {
        if (start <= 0 && count >= getRowCount()) {
            return rows;
        }
        DynamicObjectCollection part = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < Math.min(start + count, getRowCount()); i++) {
            part.add(rows.get(i));
        }
        return part;
    }
}
