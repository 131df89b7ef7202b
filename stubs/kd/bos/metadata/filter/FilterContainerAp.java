// Stand-in for the host platform's filter container metadata.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp<Object> {
}
