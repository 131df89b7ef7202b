// Stand-in for the host platform's Search box: tells its listeners the entered text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search() {
    }

    public Search(String key) { super(key); }

    public void addEnterListener(SearchEnterListener l) { listeners.add(l); }
    public List<SearchEnterListener> getEnterListeners() { return listeners; }
}
