// Stand-in for the host platform's long integer field property: long value.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        propertyType = Long.class;
    }
}
