// Stand-in for the host platform's BeforeClosedEvent: a form is about to close (source: the view).
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
    public BeforeClosedEvent(Object source) { super(source); }
}
