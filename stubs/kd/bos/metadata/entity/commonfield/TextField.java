// Stand-in for the host platform's text field metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
}
