// Stand-in for the host platform's list summary cell: the field and its total.
package kd.bos.entity.list;

public class SummaryResult {
    private String fieldName;
    private Object value;

    public SummaryResult() {
    }

    public SummaryResult(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    @Override
    public String toString() { return value == null ? "" : value.toString(); }
}
