// Stand-in for the host platform's report operation column: a link/button column, never exported.
package kd.bos.report;

import kd.bos.entity.report.AbstractReportColumn;

public class ReportOperationColumn extends AbstractReportColumn {
}
