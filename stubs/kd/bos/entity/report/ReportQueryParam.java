// Stand-in for the host platform's report query parameter: the filter and the data-source filter config.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.queryds.ReportFilterFieldConfig;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() { return filter; }
    public void setFilter(FilterInfo filter) { this.filter = filter; }
    public ReportFilterFieldConfig getReportFilterFieldConfig() { return reportFilterFieldConfig; }
    public void setReportFilterFieldConfig(ReportFilterFieldConfig config) { this.reportFilterFieldConfig = config; }
    public Map<String, Object> getCustomParam() { return customParam; }
}
