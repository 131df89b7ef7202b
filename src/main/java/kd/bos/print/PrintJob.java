/*
 * Serializable description of one print job: which bills, template and printer to use, plus page
 * and form ids, an optional data provider, sort order, workflow parameters and a sample flag.
 * PrintTask reads lists of these from JSON and flattens their billIds to find the bills whose
 * print count it updates.
 */
package kd.bos.print;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PrintJob
        implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * Single-bill form with deprecated accessors. The id collection in PrintTask reads only
     * billIds.
     */
    private Object billId;
    /**
     * PrintTask streams this list directly with no null check, so jobs it receives need it set.
     */
    private List<Object> billIds;
    private Object templateId;
    private Object printerId;
    private String type;
    private String name;
    private String orderBy;
    private String pageId;
    private String formId;
    /**
     * Optional source of print data for the job. It stays null unless a caller sets it.
     */
    private IPrintDataProvider dataProvider;
    /**
     * Defaults to false.
     */
    private boolean sample;
    private Map<String, Object> workFlowParams;

    public PrintJob() {
    }

    /**
     * Sets only the page and form ids. Every other field stays at its default until a setter is
     * called.
     */
    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public IPrintDataProvider getDataProvider() {
        return this.dataProvider;
    }

    public void setDataProvider(IPrintDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return this.formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }


    @Deprecated
    public Object getBillId() {
        return this.billId;
    }

    @Deprecated
    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public List<Object> getBillIds() {
        return this.billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public Object getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public Object getPrinterId() {
        return this.printerId;
    }

    public void setPrinterId(Object printerId) {
        this.printerId = printerId;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderBy() {
        return this.orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }


    public Map<String, Object> getWorkFlowParams() {
        return this.workFlowParams;
    }


    public void setWorkFlowParams(Map<String, Object> workFlowParams) {
        this.workFlowParams = workFlowParams;
    }

    public boolean isSample() {
        return this.sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }
}
