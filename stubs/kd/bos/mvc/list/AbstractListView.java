// Stand-in for the host platform's list view base: a form view over a bill list (bill form id, selection, columns, grid state).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class AbstractListView extends FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";
    private String billFormId;
    private String entityTypeId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<IListColumn> showListColumns;
    private AbstractGrid.GridState gridState = new AbstractGrid.GridState();
    private int refreshCount;
    private int gridInfoRequests;

    public AbstractListView() {
        super();
    }

    public AbstractListView(FormShowParameter parameter) {
        super(parameter);
    }

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    /** The entity the list shows; the bill form id unless set. */
    public String getEntityTypeId() { return entityTypeId != null ? entityTypeId : billFormId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }

    @Override
    public String getEntityId() { return getEntityTypeId() != null ? getEntityTypeId() : super.getEntityId(); }

    protected BillList getBillList() {
        Control c = controls.get(BILL_LIST_KEY);
        return c instanceof BillList ? (BillList) c : null;
    }

    /** The selection of the view's bill list ("billlistap") when it has one. */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getBillList();
        return list != null ? list.getSelectedRows() : selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
        BillList list = getBillList();
        if (list != null) {
            list.setSelectedRows(rows);
        }
    }

    /** The columns shown: as set, else those of the bill list's grid. */
    public List<IListColumn> getShowListColumns() {
        if (showListColumns != null) {
            return showListColumns;
        }
        BillList list = getBillList();
        return list != null ? list.getListFields() : new ArrayList<>();
    }

    public void setShowListColumns(List<IListColumn> columns) { this.showListColumns = columns; }
    public AbstractGrid.GridState getGridState() { return gridState; }
    public void setGridState(AbstractGrid.GridState gridState) { this.gridState = gridState; }

    @Override
    public void refresh() {
        refreshCount++;
        BillList list = getBillList();
        if (list != null) {
            list.refresh();
        }
    }

    public int getRefreshCount() { return refreshCount; }

    @Override
    public void requestGridInfo() { gridInfoRequests++; }
    public int getGridInfoRequests() { return gridInfoRequests; }
}
