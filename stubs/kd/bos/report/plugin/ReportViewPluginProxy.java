// Stand-in for the host platform's report plug-in proxy: passes report events to report plug-ins.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class ReportViewPluginProxy extends FormViewPluginProxy {
    /** A report plug-in that changes the report's columns once they are created. */
    public interface AfterCreateColumnListener {
        void afterCreateColumn(String listKey, List<AbstractReportColumn> columns);
    }

    private final List<IFormPlugin> viewPlugins;

    public ReportViewPluginProxy() {
        this(null);
    }

    /** The proxy of a report view: the plug-ins of that view. */
    public ReportViewPluginProxy(List<IFormPlugin> viewPlugins) {
        this.viewPlugins = viewPlugins;
    }

    @Override
    public List<IFormPlugin> getPlugIns() {
        return viewPlugins != null ? viewPlugins : super.getPlugIns();
    }

    /** Tells the report plug-ins that listen to it; they may change the columns in place. */
    public void fireAfterCreateColumn(String listKey, List<AbstractReportColumn> columns,
            ReportQueryParam queryParam, Object otherParam) {
        for (IFormPlugin p : getPlugIns()) {
            if (p instanceof AfterCreateColumnListener) {
                ((AfterCreateColumnListener) p).afterCreateColumn(listKey, columns);
            }
        }
    }
}
