// Stand-in for the host platform's flex field metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class FlexField extends Field<Object> {
}
