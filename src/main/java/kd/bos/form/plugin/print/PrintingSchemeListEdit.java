/*
 * Drives a printing-scheme tree list: the left tree holds clouds, their apps and the bill forms
 * inside each app, and the list shows schemes filtered by the selected node. initializeTree builds
 * the cloud and app levels and stores the raw app ids and each app's extension ids in the page
 * cache. refreshNode and search load bill nodes under apps later. buildTreeListFilter turns the
 * clicked node into a QFilter that is kept in a field and re-added by setFilter. afterDoOperation
 * marks one enabled scheme as preferred through two SQL updates in one transaction.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.tree.BizAppTreeBuilder;
import kd.bos.entity.EntityObjectReader;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

public class PrintingSchemeListEdit extends StandardTreeListPlugin implements RowClickEventListener, ItemClickListener {
	/**
	 * The prefixes tell tree levels apart: cloud nodes become "cloud_" + id and app nodes "app_" +
	 * id, while bill nodes keep the bare form id, which the filter and button checks rely on.
	 */
	private static final String PREFIX_APP = "app_";
	private static final String PREFIX_CLOUD = "cloud_";
	private static final String KEY_TBLNEW = "tblnew";
	private static final String KEY_BILLFORMID = "billformid";
	/**
	 * Property path from a scheme's bill form to that form's app id, used with "in" filters for
	 * root, cloud and app nodes.
	 */
	private static final String KEY_BILLFORMID_APPID = KEY_BILLFORMID + ".bizappid.id";
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DELETE = "btndel";
	/**
	 * The %s placeholder is filled with TABLENAME by String.format; this statement clears the
	 * preference flag on every other scheme of the same bill form.
	 */
	private static final String UPDATEOTHER_SQL = "update %s set  fispreference = ? where fbillformid = ? and fid <> ?";
	private static final String UPDATE_SQL = "update %s set  fispreference = ? where fid = ?";
	private static final String TABLENAME = "t_bas_printingscheme";
	public static final String ADDNEW_PERMID = "47156aff000000ac";
	public static final String EDIT_PERMID = "4715a0df000000ac";
	public static final String DELETE_PERMID = "4715e1f1000000ac";

	@Override
	public void initialize() {
		super.initialize();
		// The three toolbar buttons start hidden; initTree also disables them.
		getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DELETE );
	}

	@Override
	public void initializeTree(EventObject e) {
		initTree();
	}

	private void initTree() {
		// The id "root" is what buildTreeListFilter and beforeItemClick compare against to detect
		// the "all" node.
		TreeNode root = new TreeNode();
		root.setText(ResManager.loadKDString("全部", "TreeListModel_0", "bos-noteprint"));
		root.setParentid("");
		root.setId("root");
		root.setIsOpened(true);
		List<TreeNode> cloudNodes = getCloudNodes();
		root.setChildren(cloudNodes);
		getTreeModel().setRoot(root);
		getTreeModel().setCurrentNodeId(root.getId());
		// With isSetAll true, new, edit and delete are all disabled.
		setBarItemEnable(false, true);
	}

	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	private static final String APP_IDS = "appIds";

	private static final String App_EXT_IDS = "appExtIds";

	/**
	 * 获取云和应用树节点
	 * @return List<TreeNode> 云和应用树节点
	 */
	private List<TreeNode> getCloudNodes() {
		BizAppTreeBuilder bizAppTreeBuilder = new BizAppTreeBuilder();
		bizAppTreeBuilder.setRuntime(true);
		TreeNode root = bizAppTreeBuilder.buildTree();
		Map<String,List<String>> appExtIds = bizAppTreeBuilder.getAppExtIds();
		getPageCache().put("appExtIds", SerializationUtils.toJsonString(appExtIds));
		List<TreeNode> clouds = null;
		if (root != null) {
			clouds = root.getChildren();
		}
		// Returning here skips caching APP_IDS, so a click on the root node later adds no filter.
		if (clouds == null) {
			return new ArrayList<>(0);
		}

		// 过滤云和应用树-----过滤云
		TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
		clouds = treeNodeFilter.filterCloudTreeNode(clouds);
		List<String> appIds = new ArrayList<>(10);
		for (Iterator<TreeNode> cloudIterator = clouds.iterator(); cloudIterator.hasNext();) {
			TreeNode cloud = cloudIterator.next();
			String cloudNodeId = PREFIX_CLOUD + cloud.getId();
			cloud.setId(cloudNodeId);
			cloud.setData("cloud");
			List<TreeNode> apps = cloud.getChildren();
			// 过滤云和应用树-----过滤应用
			apps = treeNodeFilter.filterAppTreeNode(apps);
			cloud.setChildren(apps);
			// Ids are collected before the "app_" prefix is added, so appIds holds raw app ids
			// followed by each app's extension ids, looked up by the raw id.
			apps.stream().map(TreeNode::getId).forEach(appId -> {
				appIds.add(appId);
				List<String> appExtIdList;
				if ((appExtIdList =appExtIds.get(appId))!=null) {
					appIds.addAll(appExtIdList);
				}
			});
			// 无应用的云级移除
			if (CollectionUtils.isEmpty(apps)) {
				cloudIterator.remove();
			} else {
				for (Iterator<TreeNode> appIterator = apps.iterator(); appIterator.hasNext();) {
					TreeNode app = appIterator.next();
					String appNodeId = PREFIX_APP + app.getId();
					app.setId(appNodeId);
					app.setParentid(cloudNodeId);
					app.setData("app");
					// An empty child list marks an app whose bill nodes are not loaded yet;
					// getChildNodes and getNotLoadAppNodes test for exactly this.
					app.setChildren(new ArrayList<>(0));
				}
			}
		}

		// 加载单据树时直接使用appIds缓存过滤条件
		getPageCache().put(APP_IDS, SerializationUtils.toJsonString(appIds).toString());
		return clouds;
	}

	/**
	 * 获取子节点
	 *
	 * @param parentId 父节点id
	 * @return List<TreeNode> 子节点列表
	 */
	private List<TreeNode> getChildNodes(String parentId) {
		TreeNode root = getTreeModel().getRoot();
		// 按最大深度20查找父节点
		TreeNode parent = root.getTreeNode(parentId, 20);
		if (parent == null) {
			return new ArrayList<TreeNode>();
		}
		// 云树结构，应用下特殊处理
		if (!parentId.startsWith(PREFIX_APP)) {
			return parent.getChildren();
		}
		if (parent.getChildren() != null && parent.getChildren().isEmpty()) {
			// 应用下构建单据节点
			List<TreeNode> billNodes = buildBillNodesInApp(parentId.substring(PREFIX_APP.length()));
			if (billNodes != null && !billNodes.isEmpty()) {
				return billNodes;
			}
			return null;
		} else {
			return parent.getChildren();
		}
	}

	/**
	 * 应用下查询单据生成树节点
	 *
	 * @param appId 应用主键
	 * @return List<TreeNode> 单据节点
	 */
	private List<TreeNode> buildBillNodesInApp(String appId) {

		if (StringUtils.isBlank(appId)) {
			return new ArrayList<TreeNode>(0);
		}

		QFilter modelTypeFilter =
				new QFilter("modeltype", "in", Arrays.asList(new String[]{"BaseFormModel", "BillFormModel"}));

		QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);

		QFilter propertyFilter = isTemplateFilter.and(modelTypeFilter);

		List<TreeNode> billNodes = EntityObjectReader.buildBillNodesInApp(appId, new QFilter[]{propertyFilter});

		if (billNodes != null && !billNodes.isEmpty()) {
			for (Iterator<TreeNode> billIterator = billNodes.iterator(); billIterator.hasNext();) {
				TreeNode bill = billIterator.next();
				String parentId = PREFIX_APP + appId;
				bill.setParentid(parentId);
			}
		}
		return billNodes;
	}

	@Override
	public void search(SearchEnterEvent evt) {
		// A blank search returns before super.search. Nodes are preloaded only when the text
		// differs from the last text kept in the page cache.
		String searchText = evt.getText();
		if (StringUtils.isBlank(searchText)) {
			return;
		}
		IPageCache pageCache = getPageCache();
		String oldSearchText = pageCache.get("searchText");

		if (!searchText.equals(oldSearchText)) {
			loadAppNodes(searchText);
			pageCache.put("searchText", searchText);
		}
		super.search(evt);
	}

	/**
	 * Loads bill nodes for unloaded apps that contain a form whose name matches the text. Each
	 * extension app is mapped to its master app, and all bills of a master and its extensions go
	 * under the master's node. Example: unloaded app A and an extension E whose master is A give
	 * appIdMap {E:A, A:A} and sourceAppIdMap {A:{A,E}}. A matching form in E then loads every form
	 * of A and E as children of "app_A".
	 */
	private void loadAppNodes(String searchText) {
		List<String> selectFields = new ArrayList<>(4);
		selectFields.add("id");
		selectFields.add("number");
		selectFields.add("name");
		selectFields.add("bizappid");

		Map<Object, DynamicObject> entityMap = EntityObjectReader.loadEntityObjectsFromCache(selectFields,
				new QFilter[]{new QFilter("name", "like", "%" + searchText + "%")});

		if (CollectionUtils.isEmpty(entityMap)) {
			return;
		}
		ITreeModel treeModel = getTreeModel();
		TreeNode root = treeModel.getRoot();

		Map<String, TreeNode> notLoadAppNodes = getNotLoadAppNodes(root);
		Set<String> needLoadAppIdSet = notLoadAppNodes.keySet();
		// When every app already has children, nothing needs loading.
		if (CollectionUtils.isEmpty(needLoadAppIdSet)) {
			return;
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		// Selects rows of type '2' whose master is an unloaded app, giving extension id to master
		// id pairs.
		sqlBuilder.append("SELECT FID,FMasterId FROM t_meta_bizapp WHERE ");
		sqlBuilder.appendIn("FMasterId", needLoadAppIdSet.toArray());
		sqlBuilder.append("and FType = '2'");

		ResultSetHandler<Map<String, String>> action = rs -> {
			Map<String, String> map = new HashMap<>(16);
			while (rs.next()) {
				String appId = rs.getString("FID");
				String sourceAppId = rs.getString("FMasterId");
				map.put(appId, sourceAppId);
			}
			return map;
		};
		Map<String, String> appIdMap = DB.query(DBRoute.meta, sqlBuilder, action);
		// Each unloaded app also maps to itself, so forms stored directly in it resolve to its own
		// node.
		for (String appId : needLoadAppIdSet) {
			appIdMap.put(appId, appId);
		}

		Map<String, Set<String>> sourceAppIdMap = new HashMap<>(appIdMap.size());
		for (Map.Entry<String, String> entry : appIdMap.entrySet()) {
			String appId = entry.getKey();
			String sourceAppId = entry.getValue();
			// Inverts the map: master id to the set of its own id and its extension ids.
			Set<String> childSet = sourceAppIdMap.getOrDefault(sourceAppId, new HashSet<>(1));
			childSet.add(appId);
			sourceAppIdMap.put(sourceAppId, childSet);
		}

		Map<String, List<TreeNode>> appChildren = new HashMap<>(needLoadAppIdSet.size());
		Set<String> toLoadAppSet = new HashSet<>(16);
		for (DynamicObject entityObject : entityMap.values()) {
			DynamicObject bizappidObj = entityObject.getDynamicObject("bizappid");
			if (bizappidObj == null) {
				continue;
			}
			String bizappid = String.valueOf(bizappidObj.getPkValue());
			// Matches in apps outside the unloaded set, including apps already loaded, are
			// ignored.
			if (!appIdMap.containsKey(bizappid)) {
				continue;
			}
			String sourceAppId = appIdMap.get(bizappid);
			toLoadAppSet.addAll(sourceAppIdMap.get(sourceAppId));
		}
		Map<Object, DynamicObject> loadEntityMap = EntityObjectReader.loadEntityObjectsFromCache(selectFields,
				new QFilter[]{new QFilter("bizappid", "in", toLoadAppSet.toArray())});

		for (DynamicObject entityObject : loadEntityMap.values()) {
			DynamicObject bizappidObj = entityObject.getDynamicObject("bizappid");
			if (bizappidObj == null) {
				continue;
			}
			String bizappid = String.valueOf(bizappidObj.getPkValue());
			if (!appIdMap.containsKey(bizappid)) {
				continue;
			}
			String sourceAppId = appIdMap.get(bizappid);
			toLoadAppSet.addAll(sourceAppIdMap.get(sourceAppId));
			List<TreeNode> entityNodes = appChildren.getOrDefault(sourceAppId, new ArrayList<>(10));
			String nodeId = entityObject.getString("id");
			String name = entityObject.getLocaleString("name").toString();
			String data = entityObject.getString("number");
			// New bill nodes take the master's prefixed id as parent; the form number is stored as
			// node data.
			TreeNode node = new TreeNode(PREFIX_APP + sourceAppId, nodeId, name, data);
			entityNodes.add(node);
			appChildren.put(sourceAppId, entityNodes);
		}

		this.getTreeListView().getTreeView();
		for (Map.Entry<String, List<TreeNode>> entry : appChildren.entrySet()) {
			String appId = entry.getKey();
			List<TreeNode> children = entry.getValue();
			if (notLoadAppNodes.containsKey(appId)) {
				TreeNode appNode = notLoadAppNodes.get(appId);
				appNode.setChildren(children);
			}
		}
		// Children were set on the model's nodes, so the view is refreshed to show them.
		this.getTreeListView().refreshTreeView();
	}

	/**
	 * Walks only cloud and app levels. Returns the app nodes with a null or empty child list,
	 * keyed by id without the "app_" prefix, e.g. "app_42" becomes "42".
	 */
	private Map<String, TreeNode> getNotLoadAppNodes(TreeNode root) {
		List<TreeNode> cloudNodes = root.getChildren();
		Map<String, TreeNode> toLoadAppNodes = new HashMap<>(10);
		if (CollectionUtils.isEmpty(root.getChildren())) {
			return toLoadAppNodes;
		}
		for (TreeNode cloudNode : cloudNodes) {
			List<TreeNode> appNodes = cloudNode.getChildren();
			if (CollectionUtils.isEmpty(appNodes)) {
				continue;
			}
			for (TreeNode appNode : appNodes) {
				if (!CollectionUtils.isEmpty(appNode.getChildren())) {
					continue;
				}
				String appId = String.valueOf(appNode.getId()).substring(PREFIX_APP.length());
				toLoadAppNodes.put(appId, appNode);

			}
		}
		return toLoadAppNodes;
	}

	/**
	 * With isSetAll false, "new" takes enable and edit/delete take the opposite, so the two groups
	 * are never enabled together.
	 */
	private void setBarItemEnable(boolean enable, boolean isSetAll) {
		if (isSetAll) {
			getView().setEnable(enable, BTN_NEW, BTN_EDIT, BTN_DELETE);
		} else {
			getView().setEnable(enable, BTN_NEW);
			getView().setEnable(!enable, BTN_EDIT, BTN_DELETE);
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// May hand null to the event when an app has no bill forms.
		String nodeId = e.getNodeId().toString();
		List<TreeNode> childNodes = getChildNodes(nodeId);
		e.setChildNodes(childNodes);
	}


	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		String nodeId = event.getNodeId().toString();
		// Caches the clicked node id for beforeItemClick, which has no tree event of its own.
		getPageCache().put("nodeId", nodeId);
		super.treeNodeClick(event);
	}

	/**
	 * Last filter built by buildTreeListFilter. setFilter re-adds it so list reloads keep the
	 * selected node's condition.
	 */
	private QFilter filter = null;

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 保留当前树节点的过滤条件
		if (filter != null && !e.getQFilters().contains(filter)) {
			e.getQFilters().add(filter);
		}
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		String nodeId = e.getNodeId().toString();
		// 全部节点，AppId in appIds
		if ("root".equals(nodeId)) {
			String str = getPageCache().get(APP_IDS);
			if (str == null) {
				return;
			}
			List<?> appIds = SerializationUtils.fromJsonStringToList(str, String.class);
			filter = new QFilter(KEY_BILLFORMID_APPID, "in", appIds);
		} else if (nodeId.startsWith(PREFIX_CLOUD)) {
			TreeNode treeNode = getTreeModel().getRoot().getTreeNode(nodeId);
				String appExtStr = getPageCache().get("appExtIds");
				if (treeNode != null && appExtStr != null) {
					// The cache holds JSON, so it is read back as a raw Map of app id to extension
					// id lists.
					Map<String,List<String>> appExtMap = SerializationUtils.fromJsonString(appExtStr, Map.class);
					List<TreeNode> children = treeNode.getChildren();
					List<String> appIds = new ArrayList<>(10);
					// Child ids look like "app_123"; the text after the first underscore is the
					// raw app id.
					children.stream().map(node -> StringUtils.substringAfter(node.getId(), "_")).forEach(appId -> {
						appIds.add(appId);
						List<String> appExtIdList;
						if ((appExtIdList =appExtMap.get(appId))!=null) {
							appIds.addAll(appExtIdList);
						}
					});
					filter = new QFilter(KEY_BILLFORMID_APPID, "in", appIds);
				}
		} else if (nodeId.startsWith(PREFIX_APP)) {
			String appId = StringUtils.substringAfter(nodeId, "_");
			List<String> appIds = new ArrayList<>(10);
			appIds.add(appId);
			String appExtStr = getPageCache().get("appExtIds");
			if (appExtStr != null) {
				Map<String,List<String>> appExtMap = SerializationUtils.fromJsonString(appExtStr, Map.class);
				List<String> appExtIds;
				if ((appExtIds =appExtMap.get(appId))!=null) {
					appIds.addAll(appExtIds);
				}
			}
			filter = new QFilter(KEY_BILLFORMID_APPID, "in", appIds);

			// Loads this app's bill nodes and pushes them straight into the view.
			List<TreeNode> nodes = getChildNodes(nodeId);
			TreeView tView = this.getTreeListView().getTreeView();
			tView.addNodes(nodes);
		} else {
			// Bill nodes carry the form id as their node id.
			filter = new QFilter(KEY_BILLFORMID, "=", nodeId);
		}

		e.addQFilter(filter);
		e.setCancel(true);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent event) {
		// "New" is refused unless a bill node is selected: no node, the root, or any id containing
		// a cloud or app prefix shows a tip and cancels.
		String nodeId = getPageCache().get("nodeId");
		if (event.getItemKey().equals(KEY_TBLNEW)
				&& (StringUtils.isBlank(nodeId) || "root".equals(nodeId) || nodeId.contains(PREFIX_CLOUD) || nodeId.contains(PREFIX_APP))) {
			getView().showTipNotification(ResManager.loadKDString("请选择单据节点。", "PrintingSchemeListEdit_3", "bos-noteprint"));
			event.setCancel(true);
		}
		super.beforeItemClick(event);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter param = (BillShowParameter)e.getParameter();
		String currentNodeId = getTreeModel().getCurrentNodeId().toString();
		String rootId = getTreeModel().getRoot().getId();
		if (currentNodeId.contains(PREFIX_CLOUD) || currentNodeId.contains(PREFIX_APP) || rootId.equals(currentNodeId)) {
			param.setCustomParam("currentNodeId", currentNodeId);
		} else {
			param.setCustomParam("tree_parent_id", null);
			// 新增时根据树节点id设置默认值
			param.setCustomParam(KEY_BILLFORMID, currentNodeId);
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		final String operateKey = evt.getOperateKey();
		if ("donothing_setdefault".equals(operateKey)) {
			BillList billList = (BillList)this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractListView_0", "bos-noteprint"));
				return;
			} else {
				if (selectedRows.size() > 1) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选中一行。", "ManagePrintInfoListEdit_15", "bos-noteprint"));
				} else {
					final ListSelectedRow listSelectedRow = selectedRows.get(0);
					final Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();
					Map<Object, DynamicObject> cacheObjs = BusinessDataServiceHelper.loadFromCache(new Object[]{pkid}, "bos_printingscheme");
					DynamicObject infoObj = cacheObjs.get(pkid);
					// A scheme missing from the cache ends the operation with no message.
					if (infoObj == null) {
						return;
					}
					final String formId = infoObj.getString("billformId_id");
					final boolean enable = infoObj.getBoolean("enable");
					if (enable) {
						updateInfo(pkid, formId);
						getView().updateView("billlistap");
						getView().showSuccessNotification(ResManager.loadKDString("设置首选方案成功。", "PrintingSchemeListEdit_0", "bos-noteprint"));
					} else {
						getView().showErrorNotification(ResManager.loadKDString("当前方案为禁用状态，无法设置为首选方案。", "PrintingSchemeListEdit_7", "bos-noteprint"));
					}
				}
			}
		}
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
	}

	/**
	 * True only when the permission check returns 1. Long.parseLong throws NumberFormatException
	 * if the user id is not numeric.
	 */
	public static boolean checkPagePermission(String permissionItemId) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		int flag = PermissionServiceHelper.checkFunctionPermission(userId,0L, "bos_printingscheme",permissionItemId);
		return flag == 1;
	}

	/**
	 * Sets fispreference to "1" on this scheme, then "0" on every other scheme with the same bill
	 * form id. The result is one preferred scheme per form. The type codes 1, -5 and 12 are JDBC
	 * CHAR, BIGINT and VARCHAR.
	 */
	private void updateInfo(final Object id, final Object billFormId) {
		String sql = String.format(UPDATE_SQL, TABLENAME);
		SqlParameter[] params = new SqlParameter[]{new SqlParameter("fisdefault", 1, "1"), new SqlParameter("fid", -5, id)};
		String updataOtherSql = String.format(UPDATEOTHER_SQL, TABLENAME);
		SqlParameter[] otherParams = new SqlParameter[]{new SqlParameter("fisdefault", 1, "0"), new SqlParameter("fbillformid", 12, billFormId), new SqlParameter("fid", -5, id)};
		try {
			// Both updates share the transaction handle, so a failure in either marks it for
			// rollback before the error is rethrown.
			TXHandle handle = TX.required();
			Throwable error = null;

			try {
				DB.execute(DBRoute.basedata, sql, params);
				DB.execute(DBRoute.basedata, updataOtherSql, otherParams);
			} catch (Throwable executeError) {
				error = executeError;
				if (handle != null) {
					handle.markRollback();
				}
				throw executeError;
			} finally {
				// The handle is always closed. When an update already failed, a close error is
				// attached to it as suppressed rather than replacing it.
				if (handle != null) {
					if (error != null) {
						try {
							handle.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					} else {
						handle.close();
					}
				}
			}

		} catch (KDException | OrmException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new KDException(ex, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", ex.getMessage())});
		}
	}
}
