// Stand-in for the host platform's Image: records its url.
package kd.bos.form.control;

public class Image extends Control {
    public Image() {
    }

    public Image(String key) { super(key); }

    public void setUrl(String url) { properties.put("url", url); }
    public String getUrl() { return (String) properties.get("url"); }
}
