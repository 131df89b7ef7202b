// Stand-in for the host platform's bill entity type: adds the bill number, status and bill type field names.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billStatus;
    private String billType;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
