// Stand-in for the host platform's client proxy of a view: records the actions queued for the client.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;

public class ClientViewProxy implements IClientViewProxy {
    private final IFormView view;
    /** Last parameter of each queued action by name (read by the project through reflection). */
    private final Map<String, Object> _dctactions = new LinkedHashMap<>();
    private final List<Object[]> controlCalls = new ArrayList<>();
    private final Map<String, Object> viewStates = new LinkedHashMap<>();

    public ClientViewProxy(IFormView view) { this.view = view; }

    @Override
    public void addAction(String name, Object param) { _dctactions.put(name, param); }

    public Map<String, Object> getActions() { return _dctactions; }

    public void clearActions() { _dctactions.clear(); }

    @Override
    public AbstractGrid.GridState getEntryState(String key) {
        Control c = view.getControl(key);
        return c instanceof AbstractGrid ? ((AbstractGrid) c).getEntryState() : null;
    }

    @Override
    public Object getViewState(String key) { return viewStates.get(key); }

    public void setViewState(String key, Object state) { viewStates.put(key, state); }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        controlCalls.add(new Object[] {key, method, args});
    }

    /** Each entry: control key, method name, arguments. */
    public List<Object[]> getControlCalls() { return controlCalls; }
}
