// Stand-in for the host platform's report column style: text alignment and font size.
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign = "default";
    private int fontSize = 12;

    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
}
