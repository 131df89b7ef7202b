/*
 * Fills a field-picker tree and writes the chosen fields back to the caller. afterCreateNewData
 * builds the tree from a serialized TreeNode in "treeNode", or by dsType: "1" builds the fields of
 * the entity named by "entityid", "3" builds the client and supplier data source fields. Node ids
 * carry the field key and a data-type tag joined by "$$", such as "entry.qty$$decimal". Basedata
 * nodes also carry the base entity id and get a placeholder child, so the query listener loads
 * their fields lazily on expand. On OK the checked nodes are decoded from their ids and returned
 * as RefField lists, written as parent entry rows, or returned as the focused id in single-select
 * mode.
 */
package kd.bos.designer.property.print;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.JSONUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.util.StringUtils;

@Deprecated
public class AddRefFieldEdit extends AbstractFormPlugin {
	
	private static final String FIELD_TREE = "fieldtree";

	private static final String FUNC_KEY = "funckey";
	
	/**
	 * "$" is a regex end anchor, so both characters are escaped for String.split to cut on the
	 * literal "$$".
	 */
	private static final String REGEX = "\\$\\$";
	

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("btnok","btncancel");
		this.addTreeQueryListener();
		// Runs during initialize so the tree is single-select before any data is shown.
		this.setSingleSelect();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		FormShowParameter showParam = getView().getFormShowParameter();
		// 获取树
		TreeNode root = null;
		String treeNode = (String) getView().getFormShowParameter().getCustomParam("treeNode");
		if (treeNode != null) {
			try {
				// A malformed serialized tree is rethrown as a system-error KDException instead of
				// showing an empty tree.
				root = JSONUtils.cast(treeNode, TreeNode.class);
			} catch (IOException e1) {
				throw new KDException(e1, BosErrorCode.systemError, new Object[0]);
			}
			
		}else{
			// 按数据源类型构建树
			String dsType = (String) showParam.getCustomParam("dsType");
			// Only types "1" and "3" build a tree here; any other type leaves root unset.
			if ("1".equals(dsType)) {
				// 打印数据源的实体字段
				root = this.buildEntityFieldTree(showParam);
				
			} else if ("3".equals(dsType)) {
				// 关联数据源：客户、供应商数据源字段
				TreeView treeView = getControl(FIELD_TREE);
				// The invisible root lets the client and supplier trees appear as two top-level
				// nodes.
				treeView.setRootVisible(false);
				root = this.buildJoinFieldTree(showParam);
			}
		}
		TreeView treeView = getControl(FIELD_TREE);
		treeView.addNode(root);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) { // 确定
			IFormView parentView = this.getView().getParentView();
			// Without a parent view nothing can be written back, and the dialog returns without
			// closing.
			if (parentView == null) {
				return;
			}
			IDataModel parentModel = parentView.getModel();
			
			TreeView treeView = getControl(FIELD_TREE);
			List<Map<String, Object>> nodeList = treeView.getTreeState().getCheckedNodes();
			FormShowParameter showParam = getView().getFormShowParameter();
			String dsType = (String) showParam.getCustomParam("dsType");
			if ("1".equals(dsType)) { // 1、打印数据源：分录字段 回写
				importEntryField(nodeList);
			} else if ("3".equals(dsType)) { // 3、关联数据源：关联字段 回写
				importJoinDSField(nodeList, parentModel);

			} else {
							
				// For other data source types, data is returned only in single-select mode;
				// otherwise the dialog just closes.
				Boolean singleSelect = (Boolean) showParam.getCustomParam("singleSelect");
				if (singleSelect != null && singleSelect) {
					String funckey = (String)showParam.getCustomParam(FUNC_KEY);
					Map<String, Object> result = new HashMap<>(1);
					// Returns the focused node's full id, type tag included, rather than the
					// checked nodes.
					String selectedField = treeView.getTreeState().getFocusNodeId();
					result.put("value", selectedField);	
					result.put(FUNC_KEY, funckey);
					this.getView().returnDataToParent(result);
				}
			}
			this.getView().close();
		} 
	}

	private void setSingleSelect() {
		FormShowParameter showParam = getView().getFormShowParameter();
		Boolean singleSelect = (Boolean) showParam.getCustomParam("singleSelect");
		if (singleSelect != null && singleSelect) {
			TreeView treeView = getControl(FIELD_TREE);
			treeView.setMulti(false);
		}
	}

	/**
	 * 动态加载子节点
	 */
	private void addTreeQueryListener() {
		TreeView treeView = getControl(FIELD_TREE);
		treeView.addTreeNodeQueryListener(new TreeNodeQueryListener() {

			@Override
			public void queryTreeNodeChildren(TreeNodeEvent evt) {
				// Only basedata nodes have children to load; their ids end in
				// "$$basedata$$<entityId>", so the last part is the entity to read. The node is
				// rebuilt with the same id and parent, and updateNode replaces the placeholder
				// with the ID node and the entity's fields. Child ids are prefixed with this
				// node's key, giving paths such as "material.name".
				String nodeId = (String) evt.getNodeId();
				String[] parts = nodeId.split(REGEX);
				String entityId = parts[parts.length - 1];
				EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
				MainEntity entity = (MainEntity) meta.getRootEntity();
				
				TreeNode node = new TreeNode();
				node.setId(nodeId);
				node.setText(entity.getName().getLocaleValue());
				node.setParentid((String) evt.getParentNodeId());
				// 增加id字段
				addIdFieldNode(node);
				// 增加字段
				addPropertyNode(node, entity.getItems());
				TreeView tree = (TreeView) evt.getSource();
				tree.updateNode(node);
				tree.expand(nodeId);	
				
			}
		});
	}
	/**
	 * 导出分录列表字段
	 * 
	 * @param nodeList
	 */
	private void importEntryField(List<Map<String, Object>> nodeList) {
		FormShowParameter showParam = getView().getFormShowParameter();
		List<RefField> fields = getSelectedFields(nodeList);
		// Nothing is returned when no usable field is checked, though click() still closes the
		// dialog.
		if (fields.isEmpty()) {
			return;
		}
		String funckey = (String) showParam.getCustomParam(FUNC_KEY);
		Map<String, Object> result = new HashMap<>(1);
		result.put(funckey, fields);
		
		this.getView().returnDataToParent(result);
	}

	/**
	 * Decodes each checked node id into a RefField: the first part is the field key and the second
	 * the data type. For example, "entry.qty$$decimal" gives key "entry.qty" and type "decimal".
	 * Ids with an empty first part, such as the "$$key" root, are skipped. The entity id is the
	 * parent node's id string.
	 */
	private List<RefField> getSelectedFields(List<Map<String, Object>> nodeList) {
		List<RefField> fields = new ArrayList<>(10);
		for (Map<String, Object> node : nodeList) {
			String nodeId = (String) node.get("id");
			String parentId = (String) node.get("parentid");
			LocaleString text = new LocaleString((String) node.get("text"));
			RefField field = new RefField();
			String[] parts = nodeId.split(REGEX);
			if (StringUtils.isEmpty(parts[0])) {
				continue;
			}
			field.setFieldKey(parts[0]);
			field.setDataType(parts[1]);
			field.setFieldName(text);
			field.setEntityId(parentId);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * 导出关联查询字段
	 * 
	 * @param nodeList
	 * @param parentModel
	 */
	private void importJoinDSField(List<Map<String, Object>> nodeList, IDataModel parentModel) {
		for (Map<String, Object> node : nodeList) {
			String nodeId = (String) node.get("id");
			String parentNodeName = (String) node.get("parentid");
			// Nodes without an id or parent id cannot be mapped to a data source field and are
			// skipped.
			if (StringUtils.isEmpty(nodeId) || StringUtils.isEmpty(parentNodeName)) {
				continue;
			}
			String nodeName = (String) node.get("text");
			String[] parts = nodeId.split(REGEX);
			
			
			FormShowParameter showParam = getView().getFormShowParameter();
			Object obj = showParam.getCustomParam("isfilter");
			// Filter mode appends only the field key to filterentry, without the duplicate check
			// used for selectentry.
			if(obj != null && ((Boolean)obj)){
				//过滤条件分录的行
				int rowIndex = parentModel.createNewEntryRow("filterentry");
				parentModel.setValue("filterfield", parts[0], rowIndex);
			}else{
				// 查询分录的行
				if (existDSField(parentNodeName, parts[0], parentModel)) {
					continue;
				}
				int rowIndex = parentModel.createNewEntryRow("selectentry");
				// The parent id here is the data source number set as the root id in
				// buildDSFieldTree.
				parentModel.setValue("queryds", parentNodeName, rowIndex);
				parentModel.setValue("queryfield", parts[0], rowIndex);
				parentModel.setValue("fieldname", parts[0], rowIndex);
				parentModel.setValue("displayname", nodeName, rowIndex);
				parentModel.setValue("datatype", parts[1], rowIndex);
			}
			
		}
	}
	
	/**
	 * Scans every selectentry row; a row matches only when both the data source and the field key
	 * are equal.
	 */
	private boolean existDSField(String dsName, String fieldName, IDataModel parentModel) {
		int rowCount = parentModel.getEntryRowCount("selectentry");
		for (int i = 0; i < rowCount; i++) {
			String queryField = (String) parentModel.getValue("queryfield", i);
			String queryDs = (String) parentModel.getValue("queryds", i);
			if (dsName.equals(queryDs) && fieldName.equals(queryField)) {
				return true;
			}
		}
		return false;
	}

	private TreeNode buildEntityFieldTree(FormShowParameter showParam) {
		// 获取数据源对应的实体
		String entityNumber = (String)showParam.getCustomParam("entityid");
		// The custom parameter holds an entity number, which must be turned into a metadata id
		// before the runtime metadata can be read.
		String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
		EntityMetadata meta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		MainEntity entity = (MainEntity) meta.getRootEntity();
		
		// 构建树：实体树
		TreeNode root = new TreeNode();
		// 构建根节点：当前实体
		root.setId("$$" + entity.getKey());
		root.setText(entity.getName().getLocaleValue());
		root.setIsOpened(true);
		// 增加ID节点
		addIdFieldNode(root);
		// 增加字段节点
		addPropertyNode(root, entity.getItems());
		
		return root;
	}

	private TreeNode buildJoinFieldTree(FormShowParameter showParam) {
		// 构建树：关联查询下，客户和供应商都作为根节点
		// 1.1、获取客户属性
		String clientdsJson = (String) showParam.getCustomParam("clientds");
		String clientdsType = (String) showParam.getCustomParam("clientdstype");
		TreeNode clientTree = this.buildDSFieldTree(clientdsType, clientdsJson);
		// 1.2、获取供应商属性
		String supplierdsJson = (String) showParam.getCustomParam("supplierds");
		String supplierdsType = (String) showParam.getCustomParam("supplierdstype");
		TreeNode supplierTree = this.buildDSFieldTree(supplierdsType, supplierdsJson);

		TreeNode root = new TreeNode();
		if (clientTree != null) {
			root.addChild(clientTree);
		}
		if (supplierTree != null) {
			root.addChild(supplierTree);
		}
		root.setIsOpened(true);
		return root;
	}


	/**
	 * Returns null when no JSON is given, so buildJoinFieldTree leaves that side out.
	 */
	private TreeNode buildDSFieldTree(String dsType, String dsJson) {
		if (StringUtils.isEmpty(dsJson)) {
			return null;
		}
		DynamicObject ds = this.getDS(dsType, dsJson);
		// 构建根节点：当前属性
		String name = ds.getString("name");
		String number = ds.getString("number");
		TreeNode root = new TreeNode();
		root.setId(number);
		root.setText(name);
		root.setIsOpened(true);
		// 构建原始字段
		for (DynamicObject obj : ds.getDynamicObjectCollection("queryfieldentry")) {
			TreeNode node = new TreeNode();
			// Ids use the "fieldname$$datatype" form so importJoinDSField can read the key and
			// type back with split.
			node.setId(obj.getString("fieldname") + "$$" + obj.getString("datatype"));
			node.setText(obj.getString("displayname"));
			node.setParentid(number);
			root.addChild(node);
		}
		return root;
	}

	private DynamicObject getDS(String dsType, String dsJson) {
		// The data source type picks which entity type the JSON is read into.
		String clientdsEntityId = CustomDataSourceHelper.getEntityId(dsType);
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(clientdsEntityId);
		return CustomDataSourceHelper.toDynamicObject(dsJson, entityType);
	}

	/**
	 * Recursion flattens the fields of nested entities under the same tree node. Fields with an
	 * empty field name are left out.
	 */
	private void addPropertyNode(TreeNode root, List<EntityItem<?>> entityItems) {
		for (EntityItem<?> item : entityItems) {
			if (item instanceof Field) {
				if (StringUtils.isEmpty(((Field<?>) item).getFieldName())) {
					continue;
				}
				addFieldNode(root, (Field<?>) item);
			} else if (item instanceof Entity) {
				Entity<?, ?> entity = (Entity<?, ?>) item;
				addPropertyNode(root, entity.getItems());
			}
		}
	}

	/**
	 * 增加ID字段
	 * @param root
	 */
	private void addIdFieldNode(TreeNode root) {
		TreeNode node = new TreeNode();
		String[] parentParts = root.getId().split(REGEX);
		// The ID node gets the parent's key as a prefix, if any. Root "$$abc" gives "id$$id", and
		// a basedata node "material$$basedata$$x" gives "material.id$$id".
		String id = StringUtils.isEmpty(parentParts[0]) ? "id" : (parentParts[0] + ".id");
		id += "$$id";
		String txt = "ID";
		node.setId(id);
		node.setText(txt);
		node.setParentid(root.getId());
		root.addChild(node);
	}
	
	/**
	 * 增加节点字段
	 * @param root
	 * @param field
	 */
	private void addFieldNode(TreeNode root, Field<?> field) {	
		TreeNode node = new TreeNode();
		String[] parentParts = root.getId().split(REGEX);
		// Same prefixing as the ID node: a field "name" under node "material$$basedata$$x" becomes
		// "material.name".
		String id = StringUtils.isEmpty(parentParts[0]) ? field.getKey() : (parentParts[0] + "." +field.getKey());
		String txt = field.getName().getLocaleValue();
		
		//按字段类型追加数据类型标识
		if(field instanceof TextField || field instanceof ComboField){
			id += "$$text";
		}else if(field instanceof IntegerField) {
			id += "$$integer";
		}else if(field instanceof AmountField){
			id += "$$amount";
		}else if(field instanceof DecimalField){
			id += "$$decimal";
		}else if(field instanceof DateTimeField){
			id += "$$date";
		}else if(field instanceof CheckBoxField){
			id += "$$boolean";
		}else if(field instanceof PictureField){
			id += "$$picture";
		}else if(field instanceof FlexField){
			id += "$$flex";
		}else if(field instanceof BasedataField){
			String baseEntityId = ((BasedataField)field).getBaseEntityId();
			// The base entity id is appended last because the query listener reads it from the
			// final split part.
			id += "$$basedata$$" + baseEntityId;
			//占位子节点，展开时再加载基础资料字段
			node.addChild(null);
		}else{
			id += "$$text";
		}
		
		node.setId(id);
		node.setText(txt);
		node.setParentid(root.getId());
		root.addChild(node);
	}
}
