// Stand-in for the host platform's AbstractGrid: a grid with selection state and row listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    /** Selection and paging state of a grid, as the client reports it. */
    public static class GridState {
        private final TreeSet<Integer> selectedRows = new TreeSet<>();
        private Integer currentPageIndex = 1;
        private Integer pageRows = 20;
        private final Map<String, Object> values = new HashMap<>();

        public int[] getSelectedRows() { return selectedRows.stream().mapToInt(Integer::intValue).toArray(); }
        public void selectRow(int row) { selectedRows.add(row); }
        public void selectRows(int... rows) { for (int r : rows) selectedRows.add(r); }
        public void clearSelection() { selectedRows.clear(); }
        public Integer getCurrentPageIndex() { return currentPageIndex; }
        public void setCurrentPageIndex(int i) { currentPageIndex = i; }
        public Integer getPageRows() { return pageRows; }
        public void setPageRows(int n) { pageRows = n; }
        public Object get(String key) { return values.get(key); }
        public void put(String key, Object value) { values.put(key, value); }
    }

    protected final GridState entryState = new GridState();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public AbstractGrid() {
    }

    public AbstractGrid(String key) { super(key); }

    public GridState getEntryState() { return entryState; }
    public int[] getSelectRows() { return entryState.getSelectedRows(); }
    public void selectRows(int... rows) { entryState.clearSelection(); entryState.selectRows(rows); }

    public void addRowClickListener(RowClickEventListener l) { rowClickListeners.add(l); }
    public List<RowClickEventListener> getRowClickListeners() { return rowClickListeners; }
    public void addCellClickListener(CellClickListener l) { cellClickListeners.add(l); }
    public List<CellClickListener> getCellClickListeners() { return cellClickListeners; }

    /** A row click: the row becomes the selection and the current row, and the listeners are told. */
    public void entryRowClick(int row) {
        selectRows(row);
        if (view != null && view.getModel() != null) view.getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(e);
    }
}
