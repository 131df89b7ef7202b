// Stand-in for the host platform's IBillView: marks a bill form view.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
