// Stand-in for the host platform's FilterGrid: a filter editor holding its columns and condition.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    /** The condition the user built in the grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() { return filterCondition; }
        public void setFilterCondition(FilterCondition c) { filterCondition = c; }
    }

    private final FilterGridState state = new FilterGridState();

    public FilterGrid() {
    }

    public FilterGrid(String key) { super(key); }

    public FilterGridState getFilterGridState() { return state; }
    public void SetValue(FilterCondition condition) { state.setFilterCondition(condition); }
    public void setEntityNumber(String entityNumber) { properties.put("entityNumber", entityNumber); }
    public void setFieldColumns(List<Map<String, Object>> cols) { properties.put("fieldColumns", cols); }
    public void setFilterColumns(List<Map<String, Object>> cols) { properties.put("filterColumns", cols); }
    public void setFilterFieldKeys(List<String> keys) { properties.put("filterFieldKeys", keys); }
}
