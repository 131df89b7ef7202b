// Stand-in for the host platform's text field property: plain text value.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }
}
