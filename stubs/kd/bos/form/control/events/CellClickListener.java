// Stand-in for the host platform's CellClickListener: told when a grid cell is clicked.
package kd.bos.form.control.events;



public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {}
    default void cellDoubleClick(CellClickEvent evt) {}
}
