// Stand-in for the host platform's FormShowParameter: what to open (form id, custom params, parent page...).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private boolean showTitle = true;
    private Map<String, Object> customParams = new HashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private Object status;
    private String formName;
    private String settingKey;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    /** The page id the form gets; made on first ask, so an opener can note it before showing the form. */
    public String getPageId() {
        if (pageId == null) pageId = "page-" + java.util.UUID.randomUUID();
        return pageId;
    }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServiceAppId() { return serviceAppId != null ? serviceAppId : appId; }
    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public void setCaption(LocaleString caption) { this.caption = caption == null ? null : caption.getLocaleValue(); }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public void setShowTitle(Boolean showTitle) { this.showTitle = showTitle == null || showTitle; }
    public String getFormName() { return formName != null ? formName : caption; }
    public void setFormName(String formName) { this.formName = formName; }
    /** Key of the user's settings for this form (default: the form id). */
    public String getSettingKey() { return settingKey != null ? settingKey : formId; }
    public void setSettingKey(String settingKey) { this.settingKey = settingKey; }
    public Object getStatus() { return status; }
    public void setStatus(Object status) { this.status = status; }

    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams = params == null ? new HashMap<>() : params; }
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public OpenStyle getOpenStyle() { return openStyle; }
    public void setOpenStyle(OpenStyle openStyle) { this.openStyle = openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    /** The form's configuration: the one set, else the one registered with FormMetadataCache. */
    public FormConfig getFormConfig() { return formConfig != null ? formConfig : FormMetadataCache.getFormConfig(formId); }
    public void setFormConfig(FormConfig formConfig) { this.formConfig = formConfig; }
}
