// Stand-in for the host platform's SearchClickEvent: the search button of a list filter was clicked.
package kd.bos.form.control.events;

import java.util.*;

public class SearchClickEvent extends EventObject {
    private Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
    public void setFilterValues(Map<String, List<Map<String, List<Object>>>> filterValues) { this.filterValues = filterValues; }
}
