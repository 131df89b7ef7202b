// Stand-in for the host platform's report tree control metadata.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ControlAp;

public class ReportTreeAp extends ControlAp<Object> {
}
