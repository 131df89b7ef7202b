// Stand-in for the host platform's FieldEdit: the editor control of a model field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit() {
    }

    public FieldEdit(String key) { super(key); }

    public void setCaption(LocaleString caption) { properties.put("caption", caption); }
    public void setMustInput(boolean mustInput) { properties.put("mustInput", mustInput); }
}
