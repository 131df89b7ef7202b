// Stand-in for the host platform's EntryGrid: the grid of an entry of the model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public EntryGrid() {
    }

    public EntryGrid(String key) { super(key); }

    public void addDataBindListener(EntryGridBindDataListener l) { bindListeners.add(l); }
    public List<EntryGridBindDataListener> getDataBindListeners() { return bindListeners; }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }
}
