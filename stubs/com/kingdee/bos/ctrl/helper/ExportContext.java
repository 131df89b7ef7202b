// Stand-in for the report engine's per-thread export settings (task id, form, storage, limits).
package com.kingdee.bos.ctrl.helper;

public class ExportContext {
    private static final ThreadLocal<ExportContext> CURRENT = ThreadLocal.withInitial(ExportContext::new);

    private String taskId;
    private String formId;
    private String appId;
    private boolean preview;
    private String fileStorageType = "0";
    private boolean pageSeparation;
    private int pdfMaxPageSize;
    private int maxOnePdfSize;

    public static ExportContext get() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public boolean isPreview() { return preview; }
    public void setPreview(boolean preview) { this.preview = preview; }
    public String getFileStorageType() { return fileStorageType; }
    public void setFileStorageType(String type) { this.fileStorageType = type; }
    public boolean isPageSeparation() { return pageSeparation; }
    public void setPageSeparation(boolean pageSeparation) { this.pageSeparation = pageSeparation; }
    public int getPdfMaxPageSize() { return pdfMaxPageSize; }
    public void setPdfMaxPageSize(int size) { this.pdfMaxPageSize = size; }
    public int getMaxOnePdfSize() { return maxOnePdfSize; }
    public void setMaxOnePdfSize(int size) { this.maxOnePdfSize = size; }
}
