// Stand-in for the host platform's report list control metadata: its query data source.
package kd.bos.metadata.report;

import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.form.ControlAp;

public class ReportListAp extends ControlAp<Object> {
    private QueryDataSource queryDataSource;

    public QueryDataSource getQueryDataSource() { return queryDataSource; }
    public void setQueryDataSource(QueryDataSource queryDataSource) { this.queryDataSource = queryDataSource; }
}
