// Stand-in for the host platform's paper setting: a plain bean of page size, margins and list layout.
package kd.bos.entity.print;

public class PaperSetting {
    private String paperType;
    private String orentation;
    private float marginTop;
    private float marginBottom;
    private float marginLeft;
    private float marginRight;
    private boolean wrap;
    private String wideType;
    private float wideProportion = 100F;
    private String title;
    private boolean printRemark;
    private float listFieldFont = 9F;
    private float listLineHeight = 18F;
    private String appId;

    public String getPaperType() { return paperType; }
    public void setPaperType(String paperType) { this.paperType = paperType; }
    public String getOrentation() { return orentation; }
    public void setOrentation(String orentation) { this.orentation = orentation; }
    public float getMarginTop() { return marginTop; }
    public void setMarginTop(float v) { this.marginTop = v; }
    public float getMarginBottom() { return marginBottom; }
    public void setMarginBottom(float v) { this.marginBottom = v; }
    public float getMarginLeft() { return marginLeft; }
    public void setMarginLeft(float v) { this.marginLeft = v; }
    public float getMarginRight() { return marginRight; }
    public void setMarginRight(float v) { this.marginRight = v; }
    public boolean isWrap() { return wrap; }
    public void setWrap(Boolean wrap) { this.wrap = Boolean.TRUE.equals(wrap); }
    public String getWideType() { return wideType; }
    public void setWideType(String wideType) { this.wideType = wideType; }
    public float getWideProportion() { return wideProportion; }
    public void setWideProportion(float v) { this.wideProportion = v; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isPrintRemark() { return printRemark; }
    public void setPrintRemark(boolean printRemark) { this.printRemark = printRemark; }
    public float getListFieldFont() { return listFieldFont; }
    public void setListFieldFont(float v) { this.listFieldFont = v; }
    public float getListLineHeight() { return listLineHeight; }
    public void setListLineHeight(float v) { this.listLineHeight = v; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
