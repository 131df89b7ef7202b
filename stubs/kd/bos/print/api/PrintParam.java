// Stand-in for the host platform's new-template print request: tasks plus output settings.
package kd.bos.print.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrintParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pageId;
    private String billFormId;
    private String printLang;
    private String expType;
    private String printerId;
    private String printerName;
    private String serviceN;
    private int copyNum = 1;
    private Map<String, Object> extParam;
    private List<PrintTask> taskList = new ArrayList<>();

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getPrintLang() { return printLang; }
    public void setPrintLang(String printLang) { this.printLang = printLang; }
    public String getExpType() { return expType; }
    public void setExpType(String expType) { this.expType = expType; }
    public String getPrinterId() { return printerId; }
    public void setPrinterId(String printerId) { this.printerId = printerId; }
    public String getPrinterName() { return printerName; }
    public void setPrinterName(String printerName) { this.printerName = printerName; }
    public String getServiceN() { return serviceN; }
    public void setServiceN(String serviceN) { this.serviceN = serviceN; }
    public int getCopyNum() { return copyNum; }
    public void setCopyNum(int copyNum) { this.copyNum = copyNum; }
    public Map<String, Object> getExtParam() { return extParam; }
    public void setExtParam(Map<String, Object> extParam) { this.extParam = extParam; }
    public List<PrintTask> getTaskList() { return taskList; }
    public void setTaskList(List<PrintTask> taskList) { this.taskList = taskList; }
}
