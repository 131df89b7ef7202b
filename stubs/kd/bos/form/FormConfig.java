// Stand-in for the host platform's FormConfig: caption, entity, list form and app of a form.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private String formId;
    private LocaleString caption;
    private String entityTypeId;
    private String listFormId;
    private String appId;

    public FormConfig() {
    }

    public FormConfig(String formId, LocaleString caption, String entityTypeId) {
        this.formId = formId;
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
    public String getListFormId() { return listFormId; }
    public void setListFormId(String listFormId) { this.listFormId = listFormId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
