// Stand-in for the host platform's Label: records its text.
package kd.bos.form.control;

public class Label extends Control {
    public Label() {
    }

    public Label(String key) { super(key); }

    public void setText(String text) { properties.put("text", text); }
    public String getText() { return (String) properties.get("text"); }
}
