// Stand-in for the host platform's list view interface: a form view showing a bill list with a selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();

    void requestGridInfo();
}
