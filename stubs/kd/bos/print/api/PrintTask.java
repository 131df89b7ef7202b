// Stand-in for the host platform's new-template print task: one template over some bills of a form.
package kd.bos.print.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrintTask implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String pageId;
    private String tplId;
    private String printType;
    private List<Object> pkIds = new ArrayList<>();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getTplId() { return tplId; }
    public void setTplId(String tplId) { this.tplId = tplId; }
    public String getPrintType() { return printType; }
    public void setPrintType(String printType) { this.printType = printType; }
    public List<Object> getPkIds() { return pkIds; }
    public void setPkIds(List<Object> pkIds) { this.pkIds = pkIds; }
}
