// Stand-in for the host platform's report filter field: filter key, data source, field name, compare type.
package kd.bos.entity.report.queryds;

public class ReportFilterField {
    private String key;
    private String dataSourceId;
    private String fieldName;
    private String compareTypeId;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getDataSourceId() { return dataSourceId; }
    public void setDataSourceId(String dataSourceId) { this.dataSourceId = dataSourceId; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareTypeId() { return compareTypeId; }
    public void setCompareTypeId(String compareTypeId) { this.compareTypeId = compareTypeId; }
}
