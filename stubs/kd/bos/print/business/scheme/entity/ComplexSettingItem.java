// Stand-in for the host platform's item of a new print condition: a filter and the template it selects.
package kd.bos.print.business.scheme.entity;

public class ComplexSettingItem {
    private int id;
    private int seq;
    private String filtername;
    private String filtertemplateid;
    private Object filtercondition;
    private String filterprinter;
    private boolean enable;
    private int filtertype;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getFiltername() { return filtername; }
    public void setFiltername(String v) { this.filtername = v; }
    public String getFiltertemplateid() { return filtertemplateid; }
    public void setFiltertemplateid(String v) { this.filtertemplateid = v; }
    public Object getFiltercondition() { return filtercondition; }
    public void setFiltercondition(Object v) { this.filtercondition = v; }
    public String getFilterprinter() { return filterprinter; }
    public void setFilterprinter(String v) { this.filterprinter = v; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public int getFiltertype() { return filtertype; }
    public void setFiltertype(int filtertype) { this.filtertype = filtertype; }
}
