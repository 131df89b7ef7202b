// Stand-in for the host platform's integer field metadata.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Object> {
}
