// Stand-in for the host platform's mobile bill view: a bill view shown on a mobile client.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {
    public MobileBillView() {
    }

    public MobileBillView(FormShowParameter parameter) { super(parameter); }
}
