// Stand-in for the host platform's bill list control: selection, columns, filters and the rows it queries from the store.
package kd.bos.list;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;

public class BillList extends Control {
    private String billFormId;
    private String entityId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Control> items = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final Map<String, Object> entryState = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private FieldControlRules fieldControlRules;
    private ListDataProvider listDataProvider;
    private int refreshCount;

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getEntityId() { return entityId != null ? entityId : billFormId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(ListSelectedRowCollection rows) { this.selectedRows = rows; }
    public void clearSelection() { selectedRows.clear(); }
    public List<Control> getItems() { return items; }
    public FieldControlRules getFieldControlRules() { return fieldControlRules; }
    public void setFieldControlRules(FieldControlRules rules) { this.fieldControlRules = rules; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public void setListDataProvider(ListDataProvider provider) { this.listDataProvider = provider; }
    public void addCreateListDataProviderListener(CreateListDataProviderListener l) { providerListeners.add(l); }

    /** Refreshing drops the data provider, so the next query asks the listeners for a new one. */
    public void refresh() {
        refreshCount++;
        if (!providerListeners.isEmpty()) {
            listDataProvider = null;
        }
    }

    public int getRefreshCount() { return refreshCount; }

    /** Grid state; "selDatas" lists the selected rows, each as [primary key]. */
    public Map<String, Object> getEntryState() {
        if (!entryState.containsKey("selDatas")) {
            List<Object> sel = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                sel.add(new ArrayList<>(Collections.singletonList(row.getPrimaryKeyValue())));
            }
            Map<String, Object> state = new HashMap<>(entryState);
            state.put("selDatas", sel);
            return state;
        }
        return entryState;
    }

    /** The list columns held by the list's grid(s). */
    public List<IListColumn> getListFields() {
        List<IListColumn> cols = new ArrayList<>();
        for (Control c : items) {
            if (c instanceof IListColumn) {
                cols.add((IListColumn) c);
            } else if (c instanceof ListGridView) {
                for (Control i : ((ListGridView) c).getItems()) {
                    if (i instanceof IListColumn) {
                        cols.add((IListColumn) i);
                    }
                }
            }
        }
        return cols;
    }

    /** The provider the list reads with: set directly, or made by the listeners, or a plain one. */
    public ListDataProvider getListDataProvider() {
        if (listDataProvider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            for (CreateListDataProviderListener l : providerListeners) {
                l.createListDataProvider(args);
            }
            listDataProvider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        }
        listDataProvider.setEntityId(getEntityId());
        listDataProvider.setSelectFields(selectFields(getListFields()));
        listDataProvider.setQFilters(new ArrayList<>(qFilters));
        listDataProvider.setOrderByExpr(orderBy);
        return listDataProvider;
    }

    public QueryResult queryBatchData(boolean withSummary, int start, int limit) {
        return toResult(getListDataProvider().getData(start, limit), getListFields());
    }

    /** The rows of the selected primary keys. */
    public QueryResult getSelectedRowDatas(List<IListColumn> fields, ListSelectedRowCollection rows) {
        ListDataProvider p = getListDataProvider();
        List<String> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pks.add(String.valueOf(row.getPrimaryKeyValue()));
        }
        p.setSelectFields(selectFields(fields));
        DynamicObjectCollection data = p.getData(0, 0);
        data.removeIf(r -> !pks.contains(String.valueOf(r.get("id"))));
        return toResult(data, fields);
    }

    private static String selectFields(List<IListColumn> cols) {
        StringBuilder sb = new StringBuilder("id");
        for (IListColumn c : cols) {
            String key = c.getListFieldKey();
            if (key != null && !"id".equals(key) && !"fseq".equals(key) && !"seq".equals(key)) {
                sb.append(',').append(key);
            }
        }
        return sb.toString();
    }

    private static QueryResult toResult(DynamicObjectCollection rows, List<IListColumn> cols) {
        QueryResult result = new QueryResult();
        result.setCollection(rows);
        List<FormatRowData> formatted = new ArrayList<>();
        int seq = 1;
        for (DynamicObject row : rows) {
            FormatRowData f = new FormatRowData();
            for (IListColumn c : cols) {
                String key = c.getListFieldKey();
                if (key == null) {
                    continue;
                }
                Object v = "fseq".equals(key) || "seq".equals(key) ? Integer.valueOf(seq) : read(row, key);
                f.put(key, new FormatFieldData(v, display(c, v)));
            }
            formatted.add(f);
            seq++;
        }
        result.setFormatRowDatas(formatted);
        result.setDataCount(rows.size());
        return result;
    }

    private static Object read(DynamicObject row, String key) {
        try {
            return row.get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String display(IListColumn c, Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(c instanceof DateListColumn ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (c instanceof TimeListColumn && v instanceof Number) {
            int s = ((Number) v).intValue();
            return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object name = read((DynamicObject) v, "name");
            return String.valueOf(name != null ? name : ((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }
}
