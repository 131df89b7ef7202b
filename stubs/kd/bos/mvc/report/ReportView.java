// Stand-in for the host platform's report view: a form view with a report grid and the last query parameter.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.export.IExportExcelOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

public class ReportView extends FormView implements IReportView, IExportExcelOperate {
    private ReportList reportList;
    private ReportQueryParam queryParam = new ReportQueryParam();
    private int gridInfoRequests;

    public ReportView() {
    }

    public ReportView(kd.bos.form.FormShowParameter parameter) { super(parameter); }

    public ReportList getReportList() { return reportList; }
    public void setReportList(ReportList reportList) { this.reportList = reportList; }
    public ReportQueryParam getQueryParam() { return queryParam; }
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }

    @Override
    public void requestGridInfo() { gridInfoRequests++; }

    /** A report view's plug-in proxy is a report proxy over its plug-ins. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if ((type == kd.bos.form.plugin.FormViewPluginProxy.class
                || type == kd.bos.report.plugin.ReportViewPluginProxy.class) && !services.containsKey(type)) {
            return (T) new kd.bos.report.plugin.ReportViewPluginProxy(getPlugins());
        }
        return super.getService(type);
    }
    public int getGridInfoRequests() { return gridInfoRequests; }
}
