// Stand-in for the host platform's mobile form view: a form view shown on a mobile client.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView() {
    }

    public MobileFormView(FormShowParameter parameter) { super(parameter); }
}
