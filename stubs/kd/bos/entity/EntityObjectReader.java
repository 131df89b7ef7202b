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

    /** The stand-in keeps no app menu tree of bills. */
    public static List<TreeNode> buildBillNodesInApp(String appId, QFilter[] filters) {
        return new ArrayList<>();
    }
}
