// Stand-in for the host platform's business-object reader: reads bos_entityobject rows from the store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityObjectReader {
    public static Map<Object, DynamicObject> loadEntityObjectsFromCache(List<String> selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache("bos_entityobject", String.join(",", selectFields), filters);
    }

    /** One node per business object of the app that passes the filters: id, name, number as data. */
    public static List<TreeNode> buildBillNodesInApp(String appId, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("bizappid", "=", appId));
        if (filters != null) {
            all.addAll(java.util.Arrays.asList(filters));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject o : kd.bos.servicehelper.QueryServiceHelper.query("bos_entityobject", "id,number,name",
                all.toArray(new QFilter[0]), "number")) {
            nodes.add(new TreeNode(null, o.getString("id"), o.getString("name"), o.getString("number")));
        }
        return nodes;
    }
}
