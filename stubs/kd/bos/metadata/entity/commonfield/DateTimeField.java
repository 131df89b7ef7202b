// Stand-in for the host platform's date-time field metadata.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {
}
