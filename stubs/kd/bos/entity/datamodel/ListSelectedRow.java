// Stand-in for the host platform's ListSelectedRow: one selected row of a list (pk, bill no, number, bill type).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String billNo;
    private String number;
    private String name;
    private Long billTypeID;
    private String billStatus;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object v) { primaryKeyValue = v; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getBillTypeID() { return billTypeID; }
    public void setBillTypeID(Long billTypeID) { this.billTypeID = billTypeID; }
    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object v) { entryPrimaryKeyValue = v; }
    public String getEntryEntityKey() { return entryEntityKey; }
    public void setEntryEntityKey(String k) { entryEntityKey = k; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
}
