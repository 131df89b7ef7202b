// Stand-in for the host platform's TreeNodeQueryListener: asked for the children of a tree node.
package kd.bos.form.control.events;



public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
