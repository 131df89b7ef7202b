// Stand-in for the host platform's formatted list cell: raw value and display text.
package kd.bos.entity.list;

public class FormatFieldData {
    private Object fieldValue;
    private Object fieldValueDesc;

    public FormatFieldData() {
    }

    public FormatFieldData(Object fieldValue, Object fieldValueDesc) {
        this.fieldValue = fieldValue;
        this.fieldValueDesc = fieldValueDesc;
    }

    public Object getFieldValue() { return fieldValue; }
    public void setFieldValue(Object fieldValue) { this.fieldValue = fieldValue; }
    public Object getFieldValueDesc() { return fieldValueDesc; }
    public void setFieldValueDesc(Object fieldValueDesc) { this.fieldValueDesc = fieldValueDesc; }
}
