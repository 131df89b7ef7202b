/*
 * Drives a tree of organizations the current user has permission on, with keyword search and
 * cascading check boxes. beforeBindData loads the whole tree once, shows it and caches its JSON in
 * the page cache under org_nodeList. search and treeNodeCheck later rebuild the tree from that
 * cache instead of reading the control, so beforeBindData must have run first. search remembers
 * its last text, matches and position under searchResult, so pressing Enter again with the same
 * text steps to the next match. Subclasses only supply the keys of the tree, the search box and
 * the include-children field.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;
import kd.bos.template.orgctrl.utils.SearchResult;

/**
 * 组织树搜索与勾选的抽象插件
 */
public abstract class AbstractTemplateAllocateTreePlugin extends AbstractListPlugin
        implements SearchEnterListener, TreeNodeCheckListener, TreeNodeQueryListener {

    /**
     * Key of the tree control that initialize, afterBindData, search and treeNodeCheck look up.
     */
    public abstract String getTreePluginKey();

    public abstract String getTreeSearchPluginKey();

    /**
     * Key of a Boolean model field; when it is true, checking or unchecking a node also applies to
     * all its descendants.
     */
    public abstract String getTreeIncludeChildPluginKey();

    @Override
    public void initialize() {
        super.initialize();
        TreeView tvLeft = (TreeView)getControl(getTreePluginKey());
        tvLeft.addTreeNodeQueryListener(this);
        tvLeft.addTreeNodeCheckListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Search searchTree = (Search)getControl(getTreeSearchPluginKey());
        searchTree.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        List<TreeNode> rootList = PrintTemplateDataService.getAllUserPermOrgTreeRootList();
        // 树信息全部缓存，准备搜索用
        getView().getPageCache().putBigObject("org_nodeList", SerializationUtils.toJsonString(rootList));

        // The cache is written before this check, so an empty permission list still leaves an
        // empty tree in the cache and later searches simply find nothing.
        if (rootList.isEmpty()) {
            return;
        }
        TreeView tvLeft = (TreeView)getControl(getTreePluginKey());
        tvLeft.setRootVisible(true);
        // Existing nodes are cleared before adding, so a rebind does not duplicate the roots.
        tvLeft.deleteAllNodes();
        tvLeft.addNodes(rootList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置tree不用cpn渲染
        Map<String, Object> treeParams = new HashMap<>();
        treeParams.put("cpn", Boolean.FALSE);
        treeParams.put("bigDataRender", Boolean.TRUE);
        getView().updateControlMetadata(getTreePluginKey(), treeParams);
    }

    /**
     * 监听Enter键事件,执行节点查找
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeView treeView = (TreeView)getView().getControl(getTreePluginKey());
        String searchText = searchEnterEvent.getText();
        // The previous search state is stored as JSON; a blank or absent value means there is
        // nothing to continue from.
        String searchResultJson = getView().getPageCache().get("searchResult");
        SearchResult preSearchResult = null;
        if (StringUtils.isNotBlank(searchResultJson)) {
            preSearchResult = SerializationUtils.fromJsonString(searchResultJson, SearchResult.class);
        }
        // 如果是查找上次文本，则使用上次的查找结果
        if (preSearchResult != null && StringUtils.equals(searchText, preSearchResult.searchText)) {
            List<TreeNode> preResult = preSearchResult.result;
            if (CollectionUtils.isEmpty(preResult)) {
                return;
            }
            // Repeating the same text steps through the cached matches and wraps around, e.g. with
            // 3 matches the index goes 0, 1, 2, then back to 0. The new index is stored so the
            // next Enter continues from it.
            preSearchResult.index++;
            if (preSearchResult.index >= preResult.size()) {
                preSearchResult.index = 0;
            }
            TreeNode treeNode = preResult.get(preSearchResult.index);
            treeView.focusNode(treeNode);
            getView().getPageCache().put("searchResult", SerializationUtils.toJsonString(preSearchResult));
            return;
        }
        // A new search text first clears every check, so only the new matches end up checked; a
        // blank text stops after this and leaves the tree unchecked.
        List<String> checkNodes = treeView.getTreeState().getCheckedNodeIds();
        treeView.uncheckNodes(checkNodes);
        if (StringUtils.isNotBlank(searchText)) {
            // 获取整棵树
            String jsonString = (String)getView().getPageCache().getBigObject("org_nodeList");
            List<TreeNode> rootList = SerializationUtils.fromJsonStringToList(jsonString, TreeNode.class);
            // 1、根据输入关键字搜索节点
            List<TreeNode> result = searchNode(searchText, rootList);
            if (!CollectionUtils.isEmpty(result)) {
                // Index 0 is stored because checkAndExpendTreeView focuses the first match; the
                // next Enter with the same text moves to index 1.
                getView().getPageCache().put("searchResult",
                    SerializationUtils.toJsonString(new SearchResult(0, searchText, result)));
                // 2、根据查找到的节点，左边树展开到对应结点并选中找到的结点
                checkAndExpendTreeView(result, rootList, treeView);
            }
            else {
                getView().showTipNotification(ResManager.loadKDString("未搜索到数据。", "AbstractTemplateAllocateTreePlugin_0",
                    "bos-noteprint", new Object[0]));
            }
        }
    }

    /**
     * Collects every node whose name or number contains the text. Each root is walked depth-first,
     * so parents come before their children, and this order is what a repeated search cycles
     * through.
     */
    private List<TreeNode> searchNode(String text, List<TreeNode> treeNodes) {
        List<TreeNode> result = new ArrayList<>(10);
        for (TreeNode node : treeNodes) {
            // 依次查找节点
            searchNode(text, result, node);
        }
        return result;
    }

    private void searchNode(String text, List<TreeNode> result, TreeNode node) {
        // String.valueOf turns a null data or text into the string null; the test is a
        // case-sensitive substring match on either value.
        String number = String.valueOf(node.getData());
        String name = String.valueOf(node.getText());
        if (name.contains(text) || number.contains(text)) {
            result.add(node);
        }

        List<TreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        for (TreeNode child : children) {
            searchNode(text, result, child);
        }
    }

    /**
     * 根据查找结果，左边树展开到对应树节点并选中树节点
     */
    private void checkAndExpendTreeView(List<TreeNode> result, List<TreeNode> rootList, TreeView treeView) {
        // For every match, each root is asked for the path down to that node, and every node on
        // that path is expanded so the match becomes visible.
        for (TreeNode resNode : result) {
            for (TreeNode root : rootList) {
                List<TreeNode> pathNodes = root.getChildPathNodes(resNode.getId());
                for (TreeNode pathNode : pathNodes) {
                    treeView.expand(pathNode.getId());
                }
            }
        }
        treeView.checkNodes(result);
        // 聚焦到第一个结果
        treeView.focusNode(result.get(0));
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // The include-children flag is read on every check event, so changing the field takes
        // effect on the next click without a rebind.
        boolean includeChild = (Boolean)this.getModel().getValue(getTreeIncludeChildPluginKey());
        TreeView tvLeft = (TreeView)getControl(getTreePluginKey());
        String checkedNodeId = event.getNodeId().toString();
        // 从缓存获取整棵树
        String jsonString = (String)getView().getPageCache().getBigObject("org_nodeList");
        // The node is looked up in the cached tree because the event only carries its id; an id
        // not found there ends the handler without touching the tree.
        TreeNode currentNode = getCurrentNode(checkedNodeId, jsonString);
        if (currentNode == null) {
            return;
        }
        boolean isChecked = event.getChecked();
        // 添加选中节点
        if (isChecked) {
            // 包含子节点
            if (includeChild) {
                // Only the descendants are checked here, not the clicked node itself, while the
                // branch without include-children checks the clicked node explicitly.
                List<TreeNode> checkNodes = getCheckNodes(currentNode.getChildren());
                if (!CollectionUtils.isEmpty(checkNodes)) {
                    tvLeft.checkNodes(checkNodes);
                }
            }
            else {
                tvLeft.checkNode(currentNode);
            }
            return;
        }
        // 取消选中节点
        if (includeChild) {
            List<TreeNode> checkNodes = getCheckNodes(currentNode.getChildren());
            if (!CollectionUtils.isEmpty(checkNodes)) {
                // 提取要取消节点id
                List<String> idList = checkNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
                tvLeft.uncheckNodes(idList);
            }
        }
        else {
            // 不包含下级
            tvLeft.uncheckNode(checkedNodeId);
        }

    }

    // 获取所有子节点和子节点的子节点
    private List<TreeNode> getCheckNodes(List<TreeNode> children) {
        // Returns all descendants of the given children, adding a level's direct children before
        // their own descendants. For example, children A and B, where A has A1, yield [A, B, A1];
        // null or empty input gives an empty list.
        if (CollectionUtils.isEmpty(children)) {
            return new ArrayList<>(0);
        }
        List<TreeNode> checkNodes = new ArrayList<>(10);
        checkNodes.addAll(children);
        for (TreeNode child : children) {
            checkNodes.addAll(getCheckNodes(child.getChildren()));
        }
        return checkNodes;
    }

    /*
     * 根据节点Id从整棵树中获取节点
     */
    private TreeNode getCurrentNode(String checkedNodeId, String jsonString) {
        // The tree is deserialized again on each call and the roots are tried in order until one
        // contains the id; null is returned when none does.
        List<TreeNode> rootList = SerializationUtils.fromJsonStringToList(jsonString, TreeNode.class);
        TreeNode currentNode = null;
        for (TreeNode treeNode : rootList) {
            currentNode = treeNode.getTreeNode(checkedNodeId, 100);
            if (currentNode != null) {
                break;
            }
        }
        return currentNode;
    }

    /**
     * Does nothing; every node is already added to the tree in beforeBindData.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }
}
