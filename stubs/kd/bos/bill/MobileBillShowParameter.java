// Stand-in for the host platform's MobileBillShowParameter: a show parameter for a mobile bill.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
    private MobileFormPosition position;

    public MobileFormPosition getPosition() { return position; }
    public void setPosition(MobileFormPosition position) { this.position = position; }
}
