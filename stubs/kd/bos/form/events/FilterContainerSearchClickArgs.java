// Stand-in for the host platform's FilterContainerSearchClickArgs: wraps the filter search click.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public SearchClickEvent getSearchClickEvent() { return event; }
}
