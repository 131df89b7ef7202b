// Stand-in for the host platform's integer field property: integer value.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {
    public IntegerProp() {
        propertyType = Integer.class;
        setScale(0);
    }
}
