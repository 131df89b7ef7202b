// Stand-in for the host platform's date display format: holds the pattern it is given.
package kd.bos.entity.format;

public class DateFormatObject {
    private String dateFormat;

    public DateFormatObject() {
    }

    public DateFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
}
