// Stand-in for the host platform's list view: its list model and controller read the bill list's rows from the store.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.IFormController;

public class ListView extends AbstractListView {
    private ListModel listModel;
    private ListDataProvider listDataProvider;

    public ListView() {
        super();
    }

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    public ListModel getListModel() {
        if (listModel == null || (listModel.getEntityId() == null && getEntityTypeId() != null)) {
            listModel = new ListModel(getEntityTypeId());
        }
        return listModel;
    }

    public void setListModel(ListModel listModel) { this.listModel = listModel; }
    public void setListDataProvider(ListDataProvider provider) { this.listDataProvider = provider; }

    /** The bill list's provider when the view has one, else a provider over the list entity. */
    public ListDataProvider getListDataProvider() {
        BillList list = getBillList();
        if (list != null) {
            return list.getListDataProvider();
        }
        if (listDataProvider == null) {
            listDataProvider = new ListDataProvider();
        }
        if (listDataProvider.getEntityId() == null) {
            listDataProvider.setEntityId(getEntityTypeId());
        }
        return listDataProvider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        T service = super.getService(type);
        if (service == null && (type == IFormController.class || type == ListController.class)) {
            return (T) new ListController(getListDataProvider());
        }
        return service;
    }
}
