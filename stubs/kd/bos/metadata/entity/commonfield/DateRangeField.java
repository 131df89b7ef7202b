// Stand-in for the host platform's date range field metadata: the keys of its start and end fields.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<Object> {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() { return startDateFieldKey; }
    public void setStartDateFieldKey(String v) { this.startDateFieldKey = v; }
    public String getEndDateFieldKey() { return endDateFieldKey; }
    public void setEndDateFieldKey(String v) { this.endDateFieldKey = v; }
}
