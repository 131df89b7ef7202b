// Stand-in for the host platform's filter value: one value of a filter row (id and text).
package kd.bos.entity.filter;

public class FilterValue {
    private String id;
    private String value;

    public FilterValue() {
    }

    public FilterValue(String value) {
        this.value = value;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
