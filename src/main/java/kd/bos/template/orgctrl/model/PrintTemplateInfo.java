/*
 * Carries the print settings for one form: its form id, printer id, print language, the id of a
 * template chosen in user settings, and the list of available templates. It is a plain mutable
 * bean whose getters return what was last set, with no defaults or checks.
 */
package kd.bos.template.orgctrl.model;

import java.util.List;

/**
 * 获取组织对应的print格式
 */
public class PrintTemplateInfo {

    private String formId;
    private Long printerId;
    private String printLang;
    private String userSettingTplId;
    /**
     * Package-private, unlike the other fields, so classes in the same package can read it
     * directly as well as through the accessors.
     */
    List<TemplateInfo> tplList;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getPrinterId() {
        return printerId;
    }

    public void setPrinterId(Long printerId) {
        this.printerId = printerId;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getUserSettingTplId() {
        return userSettingTplId;
    }

    public void setUserSettingTplId(String userSettingTplId) {
        this.userSettingTplId = userSettingTplId;
    }

    public List<TemplateInfo> getTplList() {
        return tplList;
    }

    public void setTplList(List<TemplateInfo> tplList) {
        this.tplList = tplList;
    }

}
