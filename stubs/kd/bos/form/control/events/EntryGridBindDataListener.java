// Stand-in for the host platform's EntryGridBindDataListener: told when an entry grid binds rows.
package kd.bos.form.control.events;



public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent evt);
}
