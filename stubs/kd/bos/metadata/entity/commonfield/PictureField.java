// Stand-in for the host platform's picture field metadata.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
