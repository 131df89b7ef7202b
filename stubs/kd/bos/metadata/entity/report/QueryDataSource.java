// Stand-in for the host platform's report query data source: the query entity's id.
package kd.bos.metadata.entity.report;

public class QueryDataSource {
    private String dataSourceId;

    public QueryDataSource() {
    }

    public QueryDataSource(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceId() { return dataSourceId; }
    public void setDataSourceId(String dataSourceId) { this.dataSourceId = dataSourceId; }
}
