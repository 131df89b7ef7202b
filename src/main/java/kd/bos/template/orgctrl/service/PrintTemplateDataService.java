/*
 * Reads and writes print-template control data: template rows in t_bas_printtplinfo (control
 * strategy and creating org) and per-organization usage rows in t_bas_printtplinfousage that link
 * an org to a template row through fdataid. addAllocateData inserts a usage row whose use org
 * equals the creating org with fisassign "0", while batchAllocate writes "1" unless given another
 * flag. Several lookups rely on that distinction. The visibility lookups combine the current
 * user's permitted organizations, the usage rows and the templates with the GLOBAL strategy to
 * decide which templates a user may see for a bill form. Two tree builders turn the permitted org
 * rows from getOrg into TreeNode structures.
 */
package kd.bos.template.orgctrl.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Every method is static and goes straight to the database or to the platform service helpers, so
 * the class keeps no instance state and needs no call order between its methods.
 */
public class PrintTemplateDataService {

    /**
     * Used only by the two batch methods, to record the exception before it is rethrown as a
     * KDException.
     */
    private static Log logger = LogFactory.getLog(PrintTemplateDataService.class);

    /**
     * 根据模板编码更新管控策略和创建组织 [ 更新 t_bas_printtplinfo表 ]
     *
     * @param formId       [模板编码]
     * @param createOrg    [创建组织]
     * @param ctrlStrategy [管控策略]
     */
    public static void updateByFormId(String formId, long createOrg, String ctrlStrategy) {

        // Matches on fprinttplid, the template id, rather than the row key fid, so every info row
        // that carries this template id is updated; batchUpdateCtrlStrategy and
        // batchUpdateCreateOrg match on fid instead.
        String sql = "update t_bas_printtplinfo set fctrlstrategy=?,fcreateorg =? where  fprinttplid =?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter("fctrlstrategy", Types.VARCHAR, ctrlStrategy));
        params.add(new SqlParameter("fcreateorg", Types.BIGINT, createOrg));
        params.add(new SqlParameter("fprinttplid", Types.VARCHAR, formId));
        // The parameters are bound in list order, so the list must follow the placeholders:
        // strategy, then creating org, then template id.
        DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[0]));
    }

    /**
     * 新增默认的使用数据
     *
     * @param tplId        模板编码
     * @param ctrlStrategy 管控策略
     * @param createOrgId  创建组织
     */
    public static void addAllocateData(String tplId, String ctrlStrategy, Long createOrgId) {
        // The row key fid is needed because usage rows refer to the template row through fdataid,
        // not through the template id.
        String selectSql = "select fid from t_bas_printtplinfo where fprinttplid =?";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter("fprinttplid", Types.VARCHAR, tplId));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]))) {
            // When no info row matches, nothing is inserted; when several match, only the first
            // row returned gets a usage row.
            if (!dataSet.isEmpty()) {
                long id = dataSet.next().getLong("fid");
                long pKey = ID.genLongId();
                String insertSql = " insert into t_bas_printtplinfousage (fid,fuseorgid, fdataid, fctrlstrategy,fisassign,fcreateorgid) values(?, ?, ?, ?,?,?) ";
                // The row's own key comes from ID.genLongId. Use org and creating org are both
                // createOrgId and fisassign is "0", which is exactly the shape that
                // getAllocateDataByOrgCreate selects and that getAllocateDataByUseOrg leaves out.
                Object[] param = new Object[]{pKey, createOrgId, id, ctrlStrategy, "0", createOrgId};
                DB.execute(DBRoute.basedata, insertSql, param);
            }
        }
    }

    /**
     * 根据组织id集合检索组织结构节点数据
     *
     * @param ids 组织id集合
     * @return 组织节点数据
     */
    public static List<Map<String, Object>> getOrg(List<Long> ids) {
        // Empty or null input returns an immutable empty list before any query is built.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        String fields = "id,org,org.id,parent,parent.id,isleaf,org.number,org.name,longnumber";
        QFilter filter = new QFilter("org.id", "in", ids);
        // Restricts to the structure view numbered "15", the same view number passed to getAllOrg
        // in this class, so rows from other structure views are not returned.
        QFilter filter1 = new QFilter("view.number", QCP.equals, "15");
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org_structure", fields, new QFilter[]{filter, filter1});
        Iterator<DynamicObject> iterator = org.iterator();
        List<Map<String, Object>> orgNodes = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject temp = iterator.next();
            Map<String, Object> data = new HashMap<>(16);
            // Each map holds the org's own id rather than the structure row id, and parentid holds
            // the parent org's id; both tree builders match nodes on these two values after
            // converting them with String.valueOf.
            data.put("id", temp.getLong("org.id"));
            data.put("name", temp.getString("org.name"));
            data.put("number", temp.getString("org.number"));
            data.put("parentid", temp.getLong("parent.id"));
            // isleaf is stored as a Character '1' or '0'. The tree builders read it back through
            // String.valueOf and treat anything other than "0" as a leaf.
            data.put("isleaf", temp.getBoolean("isleaf") ? '1' : '0');
            data.put("longnumber", temp.getString("longnumber"));
            orgNodes.add(data);
        }
        return orgNodes;
    }

    /**
     * 获取当前用户有权限的组织机构树
     *
     * @return 根节点列表
     */
    public static List<TreeNode> getAllUserPermOrgTreeRootList() {
        long userId = RequestContext.get().getCurrUserId();
        // A null permission result yields an empty list. Otherwise a user with all-org permission
        // gets every org from view "15", and any other user gets only the permitted org ids.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        if (result == null) {
            return new ArrayList<>(0);
        }
        List<Long> orgIds;
        if (result.hasAllOrgPerm()) {
            orgIds = OrgUnitServiceHelper.getAllOrg("15");
        } else {
            orgIds = result.getHasPermOrgs();
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgRangeList(orgIds);
        // The root node comes from the org service for the permitted range rather than from
        // getOrg. Its parent id is cleared so that it can be stored under the top-level key "".
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        root.setParentid("");
        List<Map<String, Object>> org = getOrg(orgIds);
        // Even when a root node was obtained, the method returns an empty list if getOrg finds no
        // structure rows.
        if (org.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Maps a parent id to its child nodes. Keys are the string forms of org ids, plus "" for
        // the entries returned at the top level.
        Map<String, List<TreeNode>> treeNodesMap = new HashMap<>(org.size());
        List<TreeNode> rootList = new ArrayList<>(1);
        rootList.add(root);
        // The root is stored under key "". Nodes whose parent org is not permitted are also stored
        // under this key, because only nodes reachable from this key are linked in.
        treeNodesMap.put("", rootList);
        String rootId = root.getId();
        for (Map<String, Object> data : org) {
            String nodeId = String.valueOf(data.get("id"));
            String parentId = String.valueOf(data.get("parentid"));
            // A node keeps its parent only when it is the root itself, hangs directly under the
            // root, or has a permitted parent. Example: with permitted {1,2,5} and root "1", org 5
            // with parent 4 is re-keyed to "" and becomes a top-level sibling of the root, while
            // org 2 with parent 1 stays under key "1".
            if (!nodeId.equals(rootId) && !parentId.equals(rootId) && !orgIds.contains(Long.parseLong(parentId))) {
                parentId = "";
            }
            String name = String.valueOf(data.get("name"));
            String number = String.valueOf(data.get("number"));

            // The displayed text is just the org name. That is also the value the child lists are
            // sorted by below.
            String text = name;

            TreeNode treeNode = new TreeNode(parentId, nodeId, text, number);
            treeNode.setLongNumber(String.valueOf(data.get("longnumber")));
            treeNode.setLeaf(!"0".equals(String.valueOf(data.get("isleaf"))));
            // New nodes are appended to the list already stored for the parent, so all children of
            // one parent collect in a single shared list.
            if (treeNodesMap.containsKey(parentId)) {
                List<TreeNode> nodes = treeNodesMap.get(parentId);
                nodes.add(treeNode);
                treeNodesMap.put(parentId, nodes);
            } else {
                // 首次添加
                List<TreeNode> nodes = new ArrayList<>(10);
                nodes.add(treeNode);
                treeNodesMap.put(parentId, nodes);
            }
        }
        // 为每个节点挂接按名称排序的子节点
        for (Map.Entry<String, List<TreeNode>> entry : treeNodesMap.entrySet()) {
            // Every node in every list gets the list stored under its own id as its children. This
            // resolves all links in one pass, whatever order the rows came back in. Nodes under a
            // key that no returned node carries are built but never linked or returned.
            for (TreeNode treeNode : entry.getValue()) {
                String id = treeNode.getId();
                List<TreeNode> children = treeNodesMap.get(id);
                if (children == null || children.isEmpty()) {
                    continue;
                }
                // The sort mutates the shared list in place, so the children attached to the node
                // are already ordered by name.
                children.sort(Comparator.comparing(TreeNode::getText));
                treeNode.setChildren(children);
            }
        }
        // The result is the root followed by every node re-keyed to "", each with its subtree
        // attached.
        return treeNodesMap.get("");
    }

    /**
     * 获取当前用户有权限的组织机构树
     *
     * @return 节点列表及节点id到节点的映射
     */
    public static Tuple<List<TreeNode>, Map<String, TreeNode>> getAllUserPermOrgTree() {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        if (result != null) {
            List<Long> orgIds;
            if (result.hasAllOrgPerm()) {
                orgIds = OrgUnitServiceHelper.getAllOrg("15");
            } else {
                orgIds = result.getHasPermOrgs();
            }
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgRangeList(orgIds);
            TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
            root.setParentid("");
            String rootId = root.getId();

            // Records whether the root org's own row came back from getOrg. Only in that case is
            // the root placed at the head of the returned list.
            boolean isHaveTopOrg = false;
            List<Map<String, Object>> org = getOrg(orgIds);
            if (!org.isEmpty()) {
                List<TreeNode> treeNodes = new ArrayList<>(org.size());
                // Direct children of the root are held apart here so they can be moved to the
                // front of the list after the loop.
                List<TreeNode> unCheckTreeNodes = new ArrayList<>(10);
                // Maps each node id to its node. For the root id it holds the service-built root
                // object, not the fresh node made for that row, so callers who look up the root
                // here get the enriched root.
                Map<String, TreeNode> treeNodeMap = new HashMap<>(org.size());
                for (Map<String, Object> data : org) {
                    // 节点id
                    String nodeId = String.valueOf(data.get("id"));
                    // 父节点id
                    String parentId = String.valueOf(data.get("parentid"));
                    TreeNode tn = new TreeNode(parentId, nodeId, String.valueOf(data.get("name")), String.valueOf(data.get("number")));
                    tn.setLongNumber(String.valueOf(data.get("longnumber")));
                    tn.setLeaf(!"0".equals(String.valueOf(data.get("isleaf"))));

                    if (rootId.equals(nodeId)) {
                        // 组织顶级根节点处理
                        isHaveTopOrg = true;
                        // 根组织单独额外处理
                        root.setData(String.valueOf(data.get("number")));
                        // The root's data is set to the org number and its long number is copied
                        // from the row. The fresh node tn built for the root's row is discarded.
                        root.setLongNumber(String.valueOf(data.get("longnumber")));
                        treeNodeMap.put(nodeId, root);
                    } else {
                        treeNodeMap.put(nodeId, tn);
                        if (rootId.equals(parentId)) {
                            // 根节点的直接下级单独暂存
                            unCheckTreeNodes.add(tn);
                        } else {
                            // 上级组织无权限时将父级置空，防止树丢失数据
                            if (!orgIds.contains(Long.parseLong(parentId))) {
                                // parentId comes from String.valueOf of a Long, so parsing it back
                                // gives the same id that is checked against the permitted list.
                                tn.setParentid("");
                            }
                            treeNodes.add(tn);
                        }
                    }
                }
                // The root's direct children are only known after the whole loop, which is why
                // their parent ids are cleared here rather than inside it.
                if (!isHaveTopOrg) {
                    // 没有根节点时，根节点的直接下级作为顶层节点
                    for (TreeNode temp : unCheckTreeNodes) {
                        temp.setParentid("");
                    }
                }
                // 将根节点的直接下级添加到list的头部
                for (int i = 0; i < unCheckTreeNodes.size(); i++) {
                    // Inserting at index i keeps the held children in their original order ahead
                    // of all other nodes. Example: treeNodes [C,D] with held [A,B] becomes
                    // [A,B,C,D], and with a root row present the final list is [R,A,B,C,D].
                    treeNodes.add(i, unCheckTreeNodes.get(i));
                }
                if (isHaveTopOrg) {
                    treeNodes.add(0, root);
                }
                // The list is flat and no children are attached to the nodes; each node's parent
                // id is the only record of the hierarchy.
                return new Tuple<>(treeNodes, treeNodeMap);
            }
        }
        // A null permission result and an empty getOrg result both end here with immutable empty
        // containers.
        return new Tuple<>(Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * 批量取消分配数据
     *
     * @param params params
     */
    public static void batchUnAllocate(List<Object[]> params) {
        // Each parameter array must hold the data id first and then the use-org id, matching the
        // placeholder order. A pair with no matching row deletes nothing.
        String deleteSql = "delete from t_bas_printtplinfousage where fdataid= ? and fuseorgid = ?";
        // The batch runs in its own new transaction. Any exception is logged and rethrown as a
        // KDException with a localized message under key PrintTemplateDataService_0.
        try (TXHandle h = TX.requiresNew()) {
            DB.executeBatch(DBRoute.basedata, deleteSql, params);
        } catch (Exception e) {
            logger.error("\u6279\u91cf\u53d6\u6d88\u5206\u914d\u6570\u636e\u5f02\u5e38", e);
            throw new KDException(ResManager.loadKDString("\u6279\u91cf\u53d6\u6d88\u5206\u914d\u6570\u636e\u5f02\u5e38", "PrintTemplateDataService_0", "bos-noteprint"));
        }
    }

    /**
     * 批量分配数据，分配标识 “isassign” 为 1
     *
     * @param dataIds 模板数据id
     * @param orgIds  分配组织id集合
     */
    public static void batchAllocate(List<Long> dataIds, Set<Long> orgIds) {
        // Delegates to the three-argument version with flag "1".
        batchAllocate(dataIds, orgIds, "1");
    }

    /**
     * 批量分配数据，避免数据重复分配
     *
     * @param dataIds  模板数据id
     * @param orgIds   分配组织id集合
     * @param isAssign 分配标识
     */
    public static void batchAllocate(List<Long> dataIds, Set<Long> orgIds, String isAssign) {
        String insertSql = " insert into t_bas_printtplinfousage (fid,fuseorgid, fdataid, fctrlstrategy,fisassign,fcreateorgid) values(?,?, ?, ?, ?,?) ";
        // Each template's creating org and control strategy are loaded once up front. The insert
        // loop then reads them from dataMap instead of querying once per pair.
        DynamicObjectCollection data = QueryServiceHelper.query("bos_manageprinttpl", "id,createorg.id,ctrlstrategy", new QFilter[]{new QFilter("id", QCP.in, dataIds)});
        Iterator<DynamicObject> iterator = data.iterator();
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.size());
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            dataMap.put(obj.getLong("id"), obj);
        }

        // Reads the usage pairs that already exist for the requested templates and orgs, so the
        // insert loop can skip them.
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        useRegQuery.append("  and ");
        useRegQuery.appendIn("fdataid", new ArrayList(dataIds));

        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            // 查询当前组织已分配的数据id
            Set<String> currentDataKey = new HashSet<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Keys have the form dataId_orgId, for example "101_7". The loop below builds keys
                // in the same format to compare against them.
                currentDataKey.add(row.getLong("fdataid") + "_" + row.getLong("fuseorgid"));
            }
            // One id is generated for every possible pair up front. With 3 templates and 4 orgs
            // that is 12 ids; if 5 of those pairs already exist, only 7 ids are polled and the
            // rest stay unused.
            long[] ids = ID.genLongIds(dataIds.size() * orgIds.size());
            Queue<Long> idsQueue = new LinkedList<>(CollectionUtils.arrayToList(ids));
            List<Object[]> paramsList = new ArrayList<>(10);
            // The existing-pair set is not updated inside the loop, so a data id that appears
            // twice in dataIds produces one insert per occurrence.
            for (Long dataId : dataIds) {
                for (Long orgId : orgIds) {
                    String key = dataId + "_" + orgId;
                    if (!currentDataKey.contains(key)) {
                        DynamicObject obj = dataMap.get(dataId);
                        String ctrlStrategy = obj.getString("ctrlstrategy");
                        if (StringUtils.isBlank(ctrlStrategy)) {
                            // 管控策略为空时按全局处理
                            ctrlStrategy = CtrlStrategy.GLOBAL.getValue();
                        }
                        // The creating org written on the usage row is the template's own creating
                        // org, not the use org being assigned.
                        long createOrgId = obj.getLong("createorg.id");
                        Object[] params = new Object[]{idsQueue.poll(), orgId, dataId, ctrlStrategy, isAssign, createOrgId};
                        paramsList.add(params);
                    }
                }
            }
            // The insert runs in a new transaction and is skipped when every pair already existed.
            // Failures are logged and rethrown as a KDException under key
            // PrintTemplateDataService_1.
            try (TXHandle h = TX.requiresNew()) {
                if (!CollectionUtils.isEmpty(paramsList)) {
                    DB.executeBatch(DBRoute.basedata, insertSql, paramsList);
                }
            } catch (Exception e) {
                logger.error("\u6279\u91cf\u5206\u914d\u6570\u636e\u5f02\u5e38", e);
                throw new KDException(ResManager.loadKDString("\u6279\u91cf\u5206\u914d\u6570\u636e\u5f02\u5e38", "PrintTemplateDataService_1", "bos-noteprint"));
            }
        }
    }

    /**
     * 根据使用组织检索分配的模板数据（不含使用组织与创建组织相同的数据）
     *
     * @param orgIds 使用组织集合
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getAllocateDataByUseOrg(List<Long> orgIds) {
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        // Rows whose use org is also the creating org are excluded, so only allocations to other
        // orgs are returned.
        useRegQuery.append("  and  fuseorgid <> fcreateorgid ");
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            // Each usage row becomes one map with the keys dataId, useOrgId and createOrgId. A
            // template allocated to several of the given orgs therefore appears once per org.
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                data.put("dataId", row.getLong("fdataid"));
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                result.add(data);
            }
            return result;
        }
    }

    /**
     * 根据id集合检索单据模板数据
     *
     * @param ids id集合
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> getPrintTemplateDataById(Set<Long> ids) {
        // Loads full entities from bos_manageprinttpl with the creating org, control strategy and
        // template number and name, keyed by id.
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_manageprinttpl",
                "id,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name", new QFilter[]{new QFilter("id", QCP.in, ids)});
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.length);
        if (data == null || data.length <= 0) {
            return dataMap;
        }
        for (DynamicObject obj : data) {
            dataMap.put(obj.getLong("id"), obj);
        }
        return dataMap;
    }

    /**
     * 根据id集合和实体编码检索单据模板数据
     *
     * @param ids          id集合
     * @param entityNumber entityNumber
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> getPrintTemplateDataById(Set<Long> ids, String entityNumber) {
        // A blank entity number falls back to bas_manageprinttpl, and the type filter below then
        // keeps only rows whose type is not "B".
        if (StringUtils.isBlank(entityNumber)) {
            entityNumber = "bas_manageprinttpl";
        }
        DynamicObject[] data = BusinessDataServiceHelper.load(entityNumber,
                "id,type,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name", new QFilter[]{new QFilter("id", QCP.in, ids)});
        if (data == null || data.length <= 0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.length);
        for (DynamicObject obj : data) {
            // bos_manageprinttpl 只取 B 类型，bas_manageprinttpl 只取非 B 类型
            if ("bos_manageprinttpl".equals(entityNumber) && "B".equals(obj.get("type"))) {
                dataMap.put(obj.getLong("id"), obj);
            } else if ("bas_manageprinttpl".equals(entityNumber) && !"B".equals(obj.get("type"))) {
                dataMap.put(obj.getLong("id"), obj);
            }
        }
        return dataMap;
    }

    /**
     * 根据id集合和单据标识检索新模板
     *
     * @param ids        id集合
     * @param billFormId 单据标识
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> getNewPrintTemplateByIdAndBillId(List<Long> ids, String billFormId) {
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        // The bill form id is first mapped through PrintServiceHelper.getRealBillFormId, so
        // callers can pass the form id as they have it.
        QFilter billFilter = new QFilter("billformid", QCP.equals, PrintServiceHelper.getRealBillFormId(billFormId));
        // Only enabled templates ("1") are returned, even when their id is in ids.
        QFilter statusFilter = new QFilter("enable", QCP.equals, "1");
        String selectFields = "id,isdefault,printtplid.number,printtplid.name,printtplid.id,type";
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_manageprinttpl", selectFields, new QFilter[]{idFilter, billFilter, statusFilter});
        List<Map<String, Object>> result = new ArrayList<>(data.length);
        for (DynamicObject obj : data) {
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("id", obj.getLong("id"));
            temp.put("number", obj.getString("printtplid.number"));
            // getName supplies the locale fallbacks when the plain name is blank.
            temp.put("name", getName(obj, "printtplid.name"));
            // metaId is the print template's id, which differs from the management row id stored
            // under "id".
            temp.put("metaId", obj.getString("printtplid.id"));
            temp.put("isDefault", obj.get("isdefault"));
            result.add(temp);
        }
        return result;
    }

    /**
     * 根据组织id检索使用组织数据
     *
     * @param orgIds 组织id集合
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> getUsageOrgById(List<Long> orgIds) {
        String fields = "org.id,org.number,org.name";
        // Unlike getOrg, no structure-view filter is applied. An org that appears in several views
        // therefore maps to whichever of its rows comes last.
        QFilter filter = new QFilter("org.id", "in", orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org_structure", fields, new QFilter[]{filter});
        Iterator<DynamicObject> iterator = org.iterator();
        Map<Long, DynamicObject> dataMap = new HashMap<>(org.size());
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            dataMap.put(obj.getLong("org.id"), obj);
        }
        return dataMap;
    }

    /**
     * 获取当前用户有权限的组织
     *
     * @return 有权限的组织
     */
    public static DynamicObjectCollection getAllUserPermOrg() {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        return getHasPermDynamicObjects(result);
    }

    /**
     * 获取当前用户有权限的组织2
     *
     * @return 有权限的组织
     */
    private static HasPermOrgResult getAllUserPermOrg(String appId, String formId, String permItem) {
        // This overload parses the user id from the context's string form, while the public
        // overload uses getCurrUserId.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult result = null;
        // A blank appId asks for all of the user's permitted orgs. Otherwise the check is scoped
        // to view "15", the app, the form and the given permission item.
        if (StringUtils.isBlank(appId)) {
            result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        } else {
            result = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, formId, permItem);
        }
        return result;
    }

    private static DynamicObjectCollection getHasPermDynamicObjects(HasPermOrgResult result) {
        if (result != null) {
            List<Long> orgIds;
            if (result.hasAllOrgPerm()) {
                orgIds = OrgUnitServiceHelper.getAllOrg("15");
            } else {
                orgIds = result.getHasPermOrgs();
            }
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgRangeList(orgIds);
            // Queries bos_org for the id and name of the selected orgs, ordered by id.
            QFilter idsFilter = new QFilter("id", QCP.in, orgIds);
            QFilter[] filters = {idsFilter};
            return QueryServiceHelper.query("bos_org", "id,name", filters, "id");
        }
        // A null permission result yields an empty collection rather than null.
        return new DynamicObjectCollection();
    }

    /**
     * 根据id集合检索数据的管控策略
     *
     * @param ids id集合
     * @return 管控策略set集合
     */
    public static Tuple<Set<String>, Map<Long, DynamicObject>> getTemplateDataCtrlStrategyById(List<Long> ids, String entityNumber) {
        Set<Long> dataIds = new HashSet<>(ids);
        Map<Long, DynamicObject> data = getPrintTemplateDataById(dataIds);
        if (!data.isEmpty()) {
            // Collects the distinct strategies across the loaded templates and counts a blank
            // strategy as GLOBAL. Example: strategies "", GLOBAL and some other value S give the
            // set {GLOBAL, S}.
            Set<String> ctrlStrategy = new HashSet<>(10);
            // 处理控制策略为空的情况
            for (Map.Entry<Long, DynamicObject> entry : data.entrySet()) {
                DynamicObject obj = entry.getValue();
                String strategy = obj.getString("ctrlstrategy");
                if (StringUtils.isNotBlank(strategy)) {
                    ctrlStrategy.add(strategy);
                } else {
                    ctrlStrategy.add(CtrlStrategy.GLOBAL.getValue());
                }
            }
            // The loaded entities are returned together with the strategies, so callers need not
            // load them again.
            return new Tuple<>(ctrlStrategy, data);
        }
        return new Tuple<>(Collections.emptySet(), Collections.emptyMap());
    }

    /**
     * 根据数据id获取分配数据
     *
     * @param ids id集合
     * @return Map<Long, Map < String, Object>>
     */
    public static Map<Long, Map<String, Object>> getAllocateDataByDataId(List<Long> ids) {
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid,fisassign from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fdataid", new ArrayList(ids));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            // Keyed by data id. When a template has several usage rows, each later row replaces
            // the earlier one, so only one row per template is kept, and which one depends on the
            // order of the result.
            Map<Long, Map<String, Object>> result = new HashMap<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                Long dataId = row.getLong("fdataid");
                data.put("dataId", dataId);
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                // isAssign is read as a string, the same form in which fisassign is written in
                // this class ("0" or "1").
                data.put("isAssign", row.getString("fisassign"));
                result.put(dataId, data);
            }
            return result;
        }
    }

    /**
     * 根据id集合检索分配过（fisassign 为 1）的数据id
     *
     * @param ids id集合
     * @return List<Long>
     */
    public static List<Long> getAllocateDataIdByDataId(List<Long> ids) {
        SqlParameter pkValueParameter = new SqlParameter("fisassign", Types.VARCHAR, "1");
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fdataid", new ArrayList(ids));
        // The flag is bound as a parameter. Grouping by fdataid returns each qualifying template
        // id once, however many orgs it is assigned to.
        useRegQuery.append("  and  fisassign=? ", new Object[]{pkValueParameter});
        useRegQuery.append("group  by fdataid ");
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            List<Long> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long dataId = row.getLong("fdataid");
                result.add(dataId);
            }
            return result;
        }
    }

    /**
     * 根据id集合更新数据的管控策略 不会刷新缓存
     *
     * @param dataIds     id集合
     * @param newStrategy 新的管控策略
     */
    public static void batchUpdateCtrlStrategy(List<Long> dataIds, String newStrategy) {
        SqlParameter parameter = new SqlParameter("fctrlstrategy", Types.VARCHAR, newStrategy);
        SqlBuilder updateSql = new SqlBuilder();
        // Matches on fid, the row key, unlike updateByFormId, which matches on the template id.
        updateSql.append("update t_bas_printtplinfo set fctrlstrategy =?", new Object[]{parameter});
        updateSql.append(" where ");
        updateSql.appendIn("fid", new ArrayList(dataIds));
        DB.update(DBRoute.basedata, updateSql);
    }

    /**
     * 根据id集合更新数据的创建组织
     *
     * @param dataIds   id集合
     * @param createOrg 新的创建组织
     */
    public static void batchUpdateCreateOrg(List<Long> dataIds, Long createOrg) {
        SqlParameter parameter = new SqlParameter("fcreateorg", Types.BIGINT, createOrg);
        SqlBuilder updateSql = new SqlBuilder();
        // Only t_bas_printtplinfo is changed here; the existing usage rows keep the fcreateorgid
        // they were written with.
        updateSql.append("update t_bas_printtplinfo set fcreateorg =?", new Object[]{parameter});
        updateSql.append(" where ");
        updateSql.appendIn("fid", new ArrayList(dataIds));
        DB.update(DBRoute.basedata, updateSql);
    }

    /**
     * 获取分配到当前登录组织、由该组织创建且 fisassign 为 0 的模板数据
     *
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getAllocateDataByOrgCreate() {
        // The use org comes from the request context's current org rather than from a parameter.
        Long loginOrgId = RequestContext.get().getOrgId();
        // Together the conditions select rows of the shape addAllocateData writes: use org equal
        // to the creating org, with fisassign "0".
        String selectSql = " select fdataid,fuseorgid,fcreateorgid from t_bas_printtplinfousage where fuseorgid= ? and fisassign= ? and  fuseorgid=fcreateorgid";
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter("fuseorgid", Types.BIGINT, loginOrgId));
        params.add(new SqlParameter("fisassign", Types.VARCHAR, "0"));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]))) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                data.put("dataId", row.getLong("fdataid"));
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                result.add(data);
            }
            return result;
        }
    }

    /**
     * 根据使用组织检索分配的模板数据
     *
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getAllAllocateDataByUseOrg(List<Long> orgIds) {
        // Unlike getAllocateDataByUseOrg, this method guards against empty input and also includes
        // rows where the use org created the template.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        }
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
        useRegQuery.append("t_bas_printtplinfousage");
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        try (DataSet dataSet = DB.queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(4);
                data.put("dataId", row.getLong("fdataid"));
                data.put("useOrgId", row.getLong("fuseorgid"));
                data.put("createOrgId", row.getLong("fcreateorgid"));
                result.add(data);
            }
            return result;
        }
    }

    /**
     * 获取单据对应的可用模板
     *
     * @param billFormId   单据标识
     * @param appId        应用id
     * @param excludeNew   排除新模板
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> getUserPermPrintTemplate(String billFormId, String appId, boolean excludeNew) {
        // Resolved once and reused for the bill filters and for the form passed to the permission
        // check.
        String realBillFormId = PrintServiceHelper.getRealBillFormId(billFormId);
        QFilter billFilter = new QFilter("billformid", QCP.equals, realBillFormId);
        QFilter statusFilter = new QFilter("enable", QCP.equals, "1");
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id,type";
        // Loads every enabled template for the bill form. The permission steps below only narrow
        // this list.
        DynamicObject[] dataArray = BusinessDataServiceHelper.load("bos_manageprinttpl", selectFields, new QFilter[]{billFilter, statusFilter});
        if (dataArray == null || dataArray.length == 0) {
            return new ArrayList<>(0);
        }
        Object[] tplIds = Arrays.stream(dataArray).map(DataEntityBase::getPkValue).toArray();
        // The permission item is a fixed identifier that is passed through unchanged.
        HasPermOrgResult hasPermOrgResult = getAllUserPermOrg(appId, realBillFormId, "4730fc9e000000ac");
        List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
        Set<Long> hasPermTplIds = new HashSet<>(16);
        // Usage rows are matched on fdataid. With all-org permission the org condition is left
        // off, so any usage row of these templates qualifies.
        QFilter qFilter = new QFilter("fdataid", QCP.in, tplIds);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter("fuseorgid", QCP.in, orgIds));
        }
        // When the user lacks all-org permission and has no permitted orgs, the usage query is
        // skipped and only GLOBAL templates can pass.
        if (hasPermOrgResult.hasAllOrgPerm() || !CollectionUtils.isEmpty(orgIds)) {
            // 有权限组织分配的数据
            DynamicObjectCollection useInfos = ORM.create().query("bos_svc_printtplinfousage", "id, fdataid,fuseorgid,fcreateorgid", new QFilter[]{qFilter});
            for (DynamicObject useInfo : useInfos) {
                hasPermTplIds.add(useInfo.getLong("fdataid"));
            }
        }
        // 全局管控的数据
        QFilter billFilter1 = new QFilter("billformid", QCP.equals, realBillFormId);
        QFilter ctrlFilter1 = new QFilter("ctrlstrategy", QCP.equals, CtrlStrategy.GLOBAL.getValue());
        QFilter statusFilter1 = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] globalTplArray = BusinessDataServiceHelper.load("bos_manageprinttpl", "id", new QFilter[]{ctrlFilter1, billFilter1, statusFilter1});
        if (globalTplArray != null && globalTplArray.length != 0) {
            Object[] pkIds = Arrays.stream(globalTplArray).map(DataEntityBase::getPkValue).toArray();
            for (Object pkId : pkIds) {
                // Only Long primary keys are added, matching the Long values compared in the final
                // filter.
                if (pkId instanceof Long) {
                    hasPermTplIds.add((Long) pkId);
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>(dataArray.length);
        for (DynamicObject obj : dataArray) {
            // Example: templates 10 (GLOBAL), 11 (used by org 7) and 12 (used by org 9), with
            // permitted orgs {7}, return 10 and 11.
            if (hasPermTplIds.contains(Long.parseLong(String.valueOf(obj.getPkValue())))) {
                Map<String, Object> temp = new HashMap<>(16);
                // 排除新模板（单据模板）
                if (!"B".equals(obj.getString("type")) || !excludeNew) {
                    // With excludeNew true, templates of type "B" are dropped. Otherwise all
                    // permitted templates are returned, each with its type.
                    temp.put("id", obj.getLong("id"));
                    temp.put("number", obj.getString("printtplid.number"));
                    temp.put("name", getName(obj, "printtplid.name"));
                    temp.put("metaId", obj.getString("printtplid.id"));
                    temp.put("isDefault", obj.get("isdefault"));
                    temp.put("type", obj.getString("type"));
                    result.add(temp);
                }
            }
        }
        return result;
    }

    /**
     * 获取单据对应的可用新+旧+所有模板
     *
     * @param billFormId 单据标识
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getUserPermAllPrintTemplate(String billFormId) {
        // A null appId makes the permission lookup use the user's general permitted orgs.
        return getUserPermAllPrintTemplate(billFormId, null);
    }

    /**
     * 获取单据对应的可用新+旧+所有模板
     *
     * @param billFormId 单据标识
     * @param appId      应用id
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getUserPermAllPrintTemplate(String billFormId, String appId) {
        // excludeNew is false, so templates of type "B" are kept.
        return getUserPermPrintTemplate(billFormId, appId, false);
    }

    /**
     * 获取单据对应的可用旧模板
     *
     * @param billFormId 单据标识
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getUserPermOldPrintTemplate(String billFormId) {
        return getUserPermPrintTemplate(billFormId, null, true);
    }

    /**
     * 获取单据对应的可用旧模板
     *
     * @param billFormId 单据标识
     * @param appId      应用id
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getUserPermOldPrintTemplate(String billFormId, String appId) {
        return getUserPermPrintTemplate(billFormId, appId, true);
    }

    /**
     * 获取管理模板基础数据
     *
     * @param ids ids
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getPrintTemplateDataList(List<Long> ids) {
        QFilter tplIdFilter = new QFilter("id", QCP.in, ids);
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
        // Reads the management rows and indexes them by print template id, which is the id the
        // metadata query is matched on.
        DynamicObject[] data = BusinessDataServiceHelper.load("bas_manageprinttpl", selectFields, new QFilter[]{tplIdFilter});
        List<String> tplIds = new ArrayList<>(10);
        Map<String, DynamicObject> rawData = new HashMap<>(16);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                String tplId = obj.getString("printtplid.id");
                tplIds.add(tplId);
                rawData.put(tplId, obj);
            }
        }
        if (!CollectionUtils.isEmpty(tplIds)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            QFilter idFilter = new QFilter("id", QCP.in, tplIds);
            // Result entries follow the metadata rows that come back, not the input ids, so a
            // management row without metadata is left out.
            DynamicObjectCollection metas = OldPrintTemplateUtil.query("id,isv", new QFilter[]{idFilter});
            if (!CollectionUtils.isEmpty(metas)) {
                for (DynamicObject meta : metas) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("id", meta.getString("id"));
                    temp.put("isv", meta.get("isv"));
                    // The management row is looked up by the metadata id, which is the same
                    // printtplid.id used as the key above.
                    DynamicObject obj = rawData.get(meta.getString("id"));
                    temp.put("name", PrintTemplateDataService.getName(obj, "printtplid.name"));
                    temp.put("number", obj.getString("printtplid.number"));
                    result.add(temp);
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 获取管理模板基础数据
     *
     * @param ids   ids
     * @param isNew 是否是新版模板
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getPrintTemplateDataList(List<Long> ids, boolean isNew) {
        // false routes to the one-argument version, which reads bas_manageprinttpl and the old
        // template metadata.
        if (!isNew) {
            // 历史版本
            return getPrintTemplateDataList(ids);
        }
        QFilter tplIdFilter = new QFilter("id", QCP.in, ids);
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_manageprinttpl", selectFields, new QFilter[]{tplIdFilter});
        List<String> tplIds = new ArrayList<>(10);
        Map<String, DynamicObject> rawData = new HashMap<>(16);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                String tplId = obj.getString("printtplid.id");
                tplIds.add(tplId);
                rawData.put(tplId, obj);
            }
        }
        if (!CollectionUtils.isEmpty(tplIds)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            QFilter idFilter = new QFilter("id", QCP.in, tplIds);
            // Metadata comes from bos_print_meta, and its tpltype decides the isv value instead of
            // a stored isv field.
            DynamicObjectCollection metas = QueryServiceHelper.query("bos_print_meta", "id,tpltype", new QFilter[]{idFilter});
            if (!CollectionUtils.isEmpty(metas)) {
                for (DynamicObject meta : metas) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("id", meta.getString("id"));
                    // tpltype "1" maps to one fixed vendor string, and any other value maps to a
                    // second fixed string.
                    if ("1".equals(meta.get("tpltype"))) {
                        temp.put("isv", "kingdee");
                    } else {
                        temp.put("isv", "unkonwn");
                    }
                    DynamicObject obj = rawData.get(meta.getString("id"));
                    temp.put("name", PrintTemplateDataService.getName(obj, "printtplid.name"));
                    temp.put("number", obj.getString("printtplid.number"));
                    result.add(temp);
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 根据单据标识获取单据模板新模板
     *
     * @param billFormId 单据标识
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getNewPrintTemplateByBillId(String billFormId) {
        Set<Long> dataIds = new HashSet<>(10);
        // With template org isolation on, the method first collects the ids of templates allocated
        // to any org the user has permission on.
        if (ParamUtils.isTemplateOrgIsolated()) {
            // 获取用户有权限的所有组织
            Set<Long> orgIds = new HashSet<>(10);
            DynamicObjectCollection org = getAllUserPermOrg();
            for (DynamicObject obj : org) {
                Long orgId = obj.getLong("id");
                orgIds.add(orgId);
            }
            // 分配到有权限组织的数据
            List<Map<String, Object>> allocateData = getAllAllocateDataByUseOrg(new ArrayList<>(orgIds));
            // Usage rows for every permitted org are gathered, including rows where the org
            // created the template.
            if (!CollectionUtils.isEmpty(allocateData)) {
                for (Map<String, Object> map : allocateData) {
                    dataIds.add(Long.parseLong(map.get("dataId").toString()));
                }
            }
        }
        QFilter billFilter = new QFilter("billformid", QCP.equals, PrintServiceHelper.getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", QCP.equals, "1");
        QFilter typeFilter = new QFilter("type", QCP.equals, "B");

        // 组织隔离时只取全局管控的数据，否则取全部数据
        DynamicObjectCollection data;
        // Under isolation, the GLOBAL filter means only globally controlled templates are added to
        // the allocated ones. With isolation off, every enabled type "B" template for the bill is
        // taken.
        if (ParamUtils.isTemplateOrgIsolated()) {
            QFilter ctrlFilter = new QFilter("ctrlstrategy", QCP.equals, CtrlStrategy.GLOBAL.getValue());
            data = QueryServiceHelper.query("bas_manageprinttpl", "id", new QFilter[]{ctrlFilter, billFilter, statusFilter, typeFilter});
        } else {
            data = QueryServiceHelper.query("bas_manageprinttpl", "id", new QFilter[]{billFilter, statusFilter, typeFilter});
        }
        if (!CollectionUtils.isEmpty(data)) {
            for (DynamicObject obj : data) {
                dataIds.add(obj.getLong("id"));
            }
        }
        // Re-reads the collected ids with the same bill, enabled and type filters, so allocated
        // ids for other bills or disabled templates drop out. Example: allocated {5, 6}, where 6
        // belongs to another bill, plus global {8}, leaves {5, 8}.
        QFilter idFilter = new QFilter("id", QCP.in, dataIds);
        DynamicObjectCollection dataNew = QueryServiceHelper.query("bas_manageprinttpl", "id,type", new QFilter[]{idFilter, billFilter, statusFilter, typeFilter});
        List<Map<String, Object>> result = new ArrayList<>(dataNew.size());

        List<Long> newIds = new ArrayList<>(10);
        for (DynamicObject obj : dataNew) {
            if ("B".equals(obj.getString("type"))) {
                newIds.add(obj.getLong("id"));
            }
        }
        if (!CollectionUtils.isEmpty(newIds)) {
            // The details are then loaded from bos_manageprinttpl, which applies the bill and
            // enabled filters once more.
            List<Map<String, Object>> newTpl = getNewPrintTemplateByIdAndBillId(newIds, billFormId);
            if (!CollectionUtils.isEmpty(newTpl)) {
                result.addAll(newTpl);
            }
        }
        return result;
    }

    /**
     * 根据使用组织和主数据id取消分配
     *
     * @param ids    id
     * @param orgId  orgId
     * @param assignFlag assignFlag
     */
    public static void removeUsage(List<Long> ids, Long orgId, String assignFlag) {
        SqlParameter orgParameter = new SqlParameter("fuseorgid", Types.BIGINT, orgId);
        SqlParameter assignParameter = new SqlParameter("fisassign", Types.VARCHAR, assignFlag);

        SqlBuilder sql = new SqlBuilder();
        sql.append(" delete from ");
        sql.append("t_bas_printtplinfousage");
        sql.append("  where ");
        // Deletes only rows that match all three conditions, so removing the flag "1" rows at an
        // org leaves that org's "0" rows in place.
        sql.appendIn("fdataid", new ArrayList(ids));
        sql.append(" and  fisassign=?", new Object[]{assignParameter});
        sql.append(" and fuseorgid=?", new Object[]{orgParameter});
        DB.execute(DBRoute.basedata, sql);
    }

    /**
     * 获取名称，为空时依次取当前语言、GLang、简体中文的值
     *
     * @param obj obj
     * @param key key
     * @return String
     */
    public static String getName(DynamicObject obj, String key) {
        // The plain string value is used first; locale values are consulted only when it is blank.
        String name = obj.getString(key);
        if (StringUtils.isBlank(name)) {
            ILocaleString localeString = obj.getLocaleString(key);
            // When the field has no locale string, the blank or null plain value is returned as it
            // is.
            if (localeString != null) {
                name = localeString.getLocaleValue();
                if (StringUtils.isBlank(name)) {
                    // The value stored under the GLang key is tried next, and after that the
                    // simplified Chinese value.
                    name = (String) localeString.get("GLang");
                    if (StringUtils.isBlank(name)) {
                        name = localeString.getLocaleValue_zh_CN();
                    }
                }
            }
        }
        return name;
    }
}
