// Stand-in for the host platform's TreeNodeClickListener: told when a tree node is clicked.
package kd.bos.form.control.events;



public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
