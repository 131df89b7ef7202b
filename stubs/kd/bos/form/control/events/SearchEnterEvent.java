// Stand-in for the host platform's SearchEnterEvent: text entered in a search box.
package kd.bos.form.control.events;

import java.util.*;

public class SearchEnterEvent extends EventObject {
    private String text;
    private List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<Map<String, Object>> getSearchFields() { return searchFields; }
    public void setSearchFields(List<Map<String, Object>> searchFields) { this.searchFields = searchFields; }
}
