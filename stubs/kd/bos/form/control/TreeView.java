// Stand-in for the host platform's TreeView: holds its nodes and check/focus state, tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    /** Checked and focused nodes, as the client reports them. */
    public class TreeState {
        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked); }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                Map<String, Object> m = new HashMap<>();
                TreeNode n = nodes.get(id);
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                list.add(m);
            }
            return list;
        }

        public String getFocusNodeId() { return focusNodeId; }
    }

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<String> expanded = new ArrayList<>();
    private String focusNodeId;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public TreeView() {
    }

    public TreeView(String key) { super(key); }

    public TreeState getTreeState() { return new TreeState(); }

    private void put(TreeNode node) {
        if (node == null) return; // a "not loaded yet" placeholder child
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) for (TreeNode c : node.getChildren()) put(c);
    }

    public void addNode(TreeNode node) { put(node); }
    public void addNodes(List<TreeNode> list) { if (list != null) for (TreeNode n : list) put(n); }
    public void updateNode(TreeNode node) { put(node); }
    public void deleteAllNodes() { nodes.clear(); checked.clear(); focusNodeId = null; }
    public void checkNode(TreeNode node) { checked.add(node.getId()); }
    public void checkNodes(List<TreeNode> list) { for (TreeNode n : list) checked.add(n.getId()); }
    public void checkNode(String id) { checked.add(id); }
    public void uncheckNode(String id) { checked.remove(id); }
    public void uncheckNodes(List<String> ids) { checked.removeAll(ids); }
    public void focusNode(TreeNode node) { focusNodeId = node == null ? null : node.getId(); }
    public void setFocusNodeId(String id) { focusNodeId = id; }
    public void expand(String id) { expanded.add(id); }
    public void setMulti(boolean multi) { properties.put("multi", multi); }
    public void setRootVisible(boolean v) { properties.put("rootVisible", v); }

    public Map<String, TreeNode> getNodes() { return nodes; }
    public List<String> getExpanded() { return expanded; }

    public void addTreeNodeClickListener(TreeNodeClickListener l) { clickListeners.add(l); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }
    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { checkListeners.add(l); }
    public List<TreeNodeClickListener> getTreeNodeClickListeners() { return clickListeners; }
    public List<TreeNodeQueryListener> getTreeNodeQueryListeners() { return queryListeners; }
    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() { return checkListeners; }
}
