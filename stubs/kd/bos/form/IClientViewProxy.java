// Stand-in for the host platform's IClientViewProxy: actions queued for the client of a view.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void addAction(String name, Object param);
    AbstractGrid.GridState getEntryState(String key);
    Object getViewState(String key);
    void invokeControlMethod(String key, String method, Object... args);
}
