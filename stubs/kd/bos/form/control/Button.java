// Stand-in for the host platform's Button: a clickable control.
package kd.bos.form.control;

public class Button extends Control {
    public Button() {
    }

    public Button(String key) { super(key); }

    public void setText(String text) { properties.put("text", text); }
}
