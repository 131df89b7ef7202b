/*
 * Input for template matching: entity, form, page and app ids, the bill primary keys, a view type,
 * a PDF name and an operate option. TplMatcherContext reads entityId, appId and pkIds, and the
 * other fields are only held here.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TplMatcherParam {
    private String entityId;
    private String formId;
    /**
     * Defaults to an empty list, so TplMatcherContext can call toArray on it without a setter
     * having been used.
     */
    private List<Object> pkIds = new ArrayList<>(10);
    private String appId;
    private ViewType viewType;
    private String pageId;
    private String pdfName;
    /**
     * Defaults to a new OperateOptionPrivate, so getOption returns an option even when none was
     * set.
     */
    private OperateOption option = new OperateOptionPrivate();

    public String getEntityId() {
        return this.entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Object> getPkIds() {
        return this.pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public ViewType getViewType() {
        return this.viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPdfName() {
        return this.pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public OperateOption getOption() {
        return this.option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getFormId() {
        return this.formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
