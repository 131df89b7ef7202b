// Stand-in for the host platform's mobile list show parameter: a mobile show parameter naming the bill and its filters.
package kd.bos.list;

import kd.bos.form.MobileFormShowParameter;

public class MobileListShowParameter extends MobileFormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
}
