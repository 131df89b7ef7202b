// Stand-in for the host platform's cloud/app tree builder: root -> clouds (bos_devportal_bizcloud: id, name) ->
// their master apps (bos_devportal_bizapp with bizcloud, type not "2"), read from the store. Extension apps
// (type "2") are listed per master id in getAppExtIds().
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppTreeBuilder {
    private boolean runtime;
    private final Map<String, List<String>> appExtIds = new HashMap<>();

    public void setRuntime(boolean runtime) { this.runtime = runtime; }
    public boolean isRuntime() { return runtime; }
    public Map<String, List<String>> getAppExtIds() { return appExtIds; }

    public TreeNode buildTree() {
        TreeNode root = new TreeNode("", "root", "root");
        root.setChildren(new ArrayList<>());
        Map<String, TreeNode> clouds = new HashMap<>();
        for (DynamicObject c : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", new QFilter[0])) {
            TreeNode node = new TreeNode(root.getId(), c.getString("id"), c.getString("name"));
            node.setChildren(new ArrayList<>());
            clouds.put(node.getId(), node);
            root.addChild(node);
        }
        appExtIds.clear();
        for (DynamicObject a : QueryServiceHelper.query("bos_devportal_bizapp", "id,name,type,masterid,bizcloud", new QFilter[0])) {
            String id = a.getString("id");
            if ("2".equals(a.getString("type"))) {
                appExtIds.computeIfAbsent(a.getString("masterid"), k -> new ArrayList<>()).add(id);
                continue;
            }
            TreeNode cloud = clouds.get(a.getString("bizcloud"));
            if (cloud != null) {
                cloud.addChild(new TreeNode(cloud.getId(), id, a.getString("name")));
            }
        }
        return root;
    }
}
