// Stand-in for the host platform's EntryGridBindDataEvent: an entry grid is binding rows from a start index.
package kd.bos.form.control.events;

import java.util.*;

public class EntryGridBindDataEvent extends EventObject {
    private int startIndex;

    public EntryGridBindDataEvent(Object source, int startIndex) {
        super(source);
        this.startIndex = startIndex;
    }

    public int getStartIndex() { return startIndex; }
    public void setStartIndex(int startIndex) { this.startIndex = startIndex; }
}
