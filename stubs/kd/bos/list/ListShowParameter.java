// Stand-in for the host platform's list show parameter: a form show parameter naming the bill and its list filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
    public ListFilterParameter getTreeFilterParameter() { return treeFilterParameter; }
    public void setTreeFilterParameter(ListFilterParameter p) { this.treeFilterParameter = p; }
}
