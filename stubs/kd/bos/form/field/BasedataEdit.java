// Stand-in for the host platform's BasedataEdit: a basedata picker field with filters and F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public BasedataEdit() {
    }

    public BasedataEdit(String key) { super(key); }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { f7Listeners.add(l); }
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() { return f7Listeners; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
}
