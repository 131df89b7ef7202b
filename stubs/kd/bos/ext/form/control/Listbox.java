// Stand-in for the host platform's Listbox: a list of items; records the items and the active one.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private String activeItem;

    public Listbox() {
    }

    public Listbox(String key) { super(key); }

    public void addItems(List<ListboxItem> list) { items.addAll(list); }
    public List<ListboxItem> getItems() { return items; }
    public void activeItem(String id) { activeItem = id; }
    public String getActiveItem() { return activeItem; }
    public void addListboxClickListener(ListboxClickListener l) { listeners.add(l); }
    public List<ListboxClickListener> getListboxClickListeners() { return listeners; }
}
