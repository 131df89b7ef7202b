// Stand-in for the host platform's report filter item: property name, compare type and value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() { return propName; }
    public void setPropName(String propName) { this.propName = propName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
}
