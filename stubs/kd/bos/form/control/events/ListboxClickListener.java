// Stand-in for the host platform's ListboxClickListener: told when a list box item is clicked.
package kd.bos.form.control.events;



public interface ListboxClickListener {
    void listboxClick(ListboxEvent evt);
}
