// Stand-in for the host platform's report filter-field config: which data-source field each filter item maps to.
package kd.bos.entity.report.queryds;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterFieldConfig {
    private List<ReportFilterField> reportFilterFields = new ArrayList<>();

    public List<ReportFilterField> getReportFilterFields() { return reportFilterFields; }
    public void setReportFilterFields(List<ReportFilterField> fields) { this.reportFilterFields = fields; }
}
