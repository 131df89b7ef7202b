// Stand-in for the host platform's combo field metadata.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
}
