// Stand-in for the host platform's form view: a page with show parameter, model, cache, controls and recorded UI effects.
package kd.bos.mvc.form;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

public class FormView extends AbstractFormView {
    public FormView() {
        super();
    }

    public FormView(FormShowParameter parameter) {
        super(parameter);
    }
}
