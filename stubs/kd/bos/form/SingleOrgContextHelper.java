// Stand-in for the host platform's SingleOrgContextHelper: per-column org context of reports (nothing to convert here).
package kd.bos.form;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class SingleOrgContextHelper {
    public static void createReportSingleOrgContext(List<AbstractReportColumn> columns) {
    }
}
