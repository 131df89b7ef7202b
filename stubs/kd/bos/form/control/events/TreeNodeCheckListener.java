// Stand-in for the host platform's TreeNodeCheckListener: told when a tree node is checked.
package kd.bos.form.control.events;



public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
