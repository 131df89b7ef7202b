// Stand-in for the host platform's report form root control metadata.
package kd.bos.metadata.report;

import kd.bos.metadata.form.FormAp;

public class ReportFormAp extends FormAp {
}
