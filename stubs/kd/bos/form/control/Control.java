// Stand-in for the host platform's Control: a control of a form, recording what is set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected Boolean visible;
    protected Boolean enable;
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public Boolean isVisible() { return visible; }
    public void setVisible(Boolean visible) { this.visible = visible; }
    public Boolean isEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }

    /** Everything set on the control by name (text, src, items ...). */
    public Map<String, Object> getProperties() { return properties; }
    public Object getProperty(String name) { return properties.get(name); }
    public void setProperty(String name, Object value) { properties.put(name, value); }

    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
    public List<ClickListener> getClickListeners() { return clickListeners; }
    public void addItemClickListener(ItemClickListener listener) { itemClickListeners.add(listener); }
    public List<ItemClickListener> getItemClickListeners() { return itemClickListeners; }
}
