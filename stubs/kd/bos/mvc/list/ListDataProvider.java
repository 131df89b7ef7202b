// Stand-in for the host platform's list data provider: queries the list entity's rows from the store, page by page.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : qFilters; }
    public String getOrderByExpr() { return orderByExpr; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }

    /** Rows start..start+limit-1 of the list (limit <= 0: all rows from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, stored(selectFields),
                getQFilters().toArray(new QFilter[0]), orderByExpr == null ? null : stored(orderByExpr));
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit <= 0 ? all.size() : Math.min(from + limit, all.size());
        all.subList(to, all.size()).clear();
        all.subList(0, from).clear();
        return all;
    }

    public int getRealCount() {
        return QueryServiceHelper.query(entityId, "id", getQFilters().toArray(new QFilter[0]), null).size();
    }

    /** Keeps the comma-separated terms whose field the entity stores (list-only columns have no column). */
    private String stored(String terms) {
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException e) {
            return terms;
        }
        if (type == null) {
            return terms;
        }
        List<String> kept = new ArrayList<>();
        for (String t : terms.split(",")) {
            String field = t.trim().split("\\s+")[0];
            String root = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            if (root.endsWith("_id")) {
                root = root.substring(0, root.length() - 3);
            }
            if ("id".equalsIgnoreCase(field) || type.getProperty(root) != null) {
                kept.add(t.trim());
            }
        }
        return String.join(",", kept);
    }
}
