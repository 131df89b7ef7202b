// Stand-in for the host platform's MessageBoxLink: a link shown in a message box.
package kd.bos.form;

public class MessageBoxLink {
    private String text;
    private String url;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
