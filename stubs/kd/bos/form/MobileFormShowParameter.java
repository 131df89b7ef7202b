// Stand-in for the host platform's MobileFormShowParameter: a show parameter for a mobile form.
package kd.bos.form;

import kd.bos.bill.MobileFormPosition;

public class MobileFormShowParameter extends FormShowParameter {
    private MobileFormPosition position;

    public MobileFormPosition getPosition() { return position; }
    public void setPosition(MobileFormPosition position) { this.position = position; }
}
