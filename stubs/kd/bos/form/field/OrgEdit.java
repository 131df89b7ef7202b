// Stand-in for the host platform's OrgEdit: an organisation picker field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    public OrgEdit() {
    }

    public OrgEdit(String key) { super(key); }
}
