// Stand-in for the host platform's WaterMark: text and font size of a PDF watermark.
package kd.bos.form.watermark;

public class WaterMark {
    private String text;
    private String fontSize;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getFontSize() { return fontSize; }
    public void setFontSize(String fontSize) { this.fontSize = fontSize; }
}
