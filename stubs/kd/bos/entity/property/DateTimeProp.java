// Stand-in for the host platform's date-time field property: Date value.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    private String relateOrg;

    /** Org field whose time zone the value follows, or null. */
    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }
}
