// Stand-in for the host platform's report filter container metadata.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportFilterAp extends ContainerAp<Object> {
}
