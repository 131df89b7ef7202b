// Stand-in for the host platform's SessionManager: finds the open views of the session by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    public void register(IFormView view) { views.put(view.getPageId(), view); }

    public void remove(String pageId) { if (pageId != null) views.remove(pageId); }

    public void clear() { views.clear(); }

    public IFormView getView(String pageId) { return pageId == null ? null : views.get(pageId); }

    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }
}
