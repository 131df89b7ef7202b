// Stand-in for the host platform's org service: orgs and the org tree of a view, from bos_org_structure in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Ids of the orgs placed in the org view with that number. */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> r = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_org_structure", "org.id", new QFilter("view.number", "=", viewNumber).toArray())) {
            if (!r.contains(o.getLong("org.id"))) r.add(o.getLong("org.id"));
        }
        return r;
    }

    /** The node of the topmost org of the range (its parent outside the range; without a range the view's top org); null when there is none. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<Long> range = param == null ? null : param.getOrgRangeList();
        QFilter f = new QFilter("view.number", "=", "15");
        if (range != null) f.and(new QFilter("org.id", "in", range));
        for (DynamicObject o : QueryServiceHelper.query("bos_org_structure", "org.id,org.name,org.number,parent.id", f.toArray(), "org.id")) {
            if (range == null ? o.getLong("parent.id") == 0L : !range.contains(o.getLong("parent.id"))) {
                return new TreeNode("", String.valueOf(o.getLong("org.id")), o.getString("org.name"), o.getString("org.number"));
            }
        }
        return null;
    }
}
