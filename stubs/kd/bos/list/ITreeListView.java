// Stand-in for the host platform's tree-list view: the tree beside a list.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    /** The stand-in redraws nothing; the tree's nodes are read from the TreeView as they are. */
    default void refreshTreeView() {
    }
}
