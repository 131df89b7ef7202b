// Stand-in for the host platform's check box field property: boolean value.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defaultValue = Boolean.FALSE;
    }
}
