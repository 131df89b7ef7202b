// Stand-in for the host platform's report plug-in proxy: passes report events to report plug-ins.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.FormViewPluginProxy;

public class ReportViewPluginProxy extends FormViewPluginProxy {
    /** No report plug-in of the print module listens to this event; the columns stay as given. */
    public void fireAfterCreateColumn(String listKey, List<AbstractReportColumn> columns,
            ReportQueryParam queryParam, Object otherParam) {
    }
}
