// Stand-in for the host platform's report grid control: its list model (columns and rows) and grid state.
package kd.bos.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private IReportListModel reportModel;
    private AbstractGrid.GridState entryState = new AbstractGrid.GridState();

    public IReportListModel getReportModel() { return reportModel; }
    public void setReportModel(IReportListModel reportModel) { this.reportModel = reportModel; }
    public AbstractGrid.GridState getEntryState() { return entryState; }
    public void setEntryState(AbstractGrid.GridState entryState) { this.entryState = entryState; }

    /** The data model of the report form holding this grid. */
    public IDataModel getModel() {
        return getView() == null ? null : getView().getModel();
    }
}
