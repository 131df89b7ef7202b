// Stand-in for the host platform's BeforeFilterF7SelectListener: told before a list filter picker opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
