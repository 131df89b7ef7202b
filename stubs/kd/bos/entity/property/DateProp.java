// Stand-in for the host platform's date field property: Date value.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        propertyType = Date.class;
    }
}
