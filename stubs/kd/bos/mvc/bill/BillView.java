// Stand-in for the host platform's bill view: a form view over one bill.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView() {
    }

    public BillView(FormShowParameter parameter) { super(parameter); }
}
