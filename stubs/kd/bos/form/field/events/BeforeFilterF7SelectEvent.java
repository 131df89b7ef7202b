// Stand-in for the host platform's BeforeFilterF7SelectEvent: a picker of a list filter field is about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public List<QFilter> getQfilters() { return qfilters; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void addCustomParam(String key, Object value) { customParams.put(key, value); }
}
