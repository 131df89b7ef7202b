// Stand-in for the host platform's report filter: filter items and common filters per entity.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilters = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() { return filterItems; }
    public void setFilterItems(List<FilterItemInfo> filterItems) { this.filterItems = filterItems; }
    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }
    public QFilter getCommFilter(String entityId) { return commFilters.get(entityId); }
    public void setCommFilter(String entityId, QFilter filter) { commFilters.put(entityId, filter); }
}
