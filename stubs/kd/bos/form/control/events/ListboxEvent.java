// Stand-in for the host platform's ListboxEvent: a list box item was clicked.
package kd.bos.form.control.events;

import java.util.*;

public class ListboxEvent extends EventObject {
    private String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
}
