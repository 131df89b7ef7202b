// Stand-in for the host platform's tree-list plug-in base: tree events, the tree model and the tree view.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractListPlugin {
    public static final String TREE_VIEW_KEY = "treeview";
    private ITreeModel treeModel;
    private ITreeListView treeListView;

    /** The tree of the list; a plain model (root and current node) unless the host set one. */
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new PlainTreeModel();
        }
        return treeModel;
    }

    /** Plain tree model: holds the root node and the current node id. */
    public static class PlainTreeModel implements ITreeModel {
        private kd.bos.entity.tree.TreeNode root;
        private Object currentNodeId;

        public kd.bos.entity.tree.TreeNode getRoot() { return root; }
        public void setRoot(kd.bos.entity.tree.TreeNode root) { this.root = root; }
        public Object getCurrentNodeId() { return currentNodeId; }
        public void setCurrentNodeId(Object id) { this.currentNodeId = id; }
    }
    public void setTreeModel(ITreeModel treeModel) { this.treeModel = treeModel; }

    /** The tree beside the list; by default the view's "treeview" control. */
    public ITreeListView getTreeListView() {
        if (treeListView == null) {
            return () -> (TreeView) getView().getControl(TREE_VIEW_KEY);
        }
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) { this.treeListView = treeListView; }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
