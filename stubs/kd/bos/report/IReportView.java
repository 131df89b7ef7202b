// Stand-in for the host platform's report view interface: a form view showing a report grid.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    void requestGridInfo();
}
