// Stand-in for the host platform's IFrame: records its src.
package kd.bos.form.control;

public class IFrame extends Control {
    public IFrame() {
    }

    public IFrame(String key) { super(key); }

    public void setSrc(String src) { properties.put("src", src); }
    public String getSrc() { return (String) properties.get("src"); }
}
