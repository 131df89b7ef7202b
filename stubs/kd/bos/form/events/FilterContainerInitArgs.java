// Stand-in for the host platform's FilterContainerInitArgs: wraps the filter container init event.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }
}
