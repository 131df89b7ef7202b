// Stand-in for the host platform's filter column metadata.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class FilterColumnAp extends ControlAp<Object> {
}
