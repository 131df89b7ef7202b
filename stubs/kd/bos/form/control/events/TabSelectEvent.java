// Stand-in for the host platform's TabSelectEvent: a tab was selected.
package kd.bos.form.control.events;

import java.util.*;

public class TabSelectEvent extends EventObject {
    private String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() { return tabKey; }
    public void setTabKey(String tabKey) { this.tabKey = tabKey; }
}
