// Stand-in for the host platform's decimal report column: a report column holding numbers.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
