/*
 * Drives a dialog in which a combined print field is written as a text expression from operator
 * buttons and a tree of entity fields, then handed back to the opening view. The view's custom
 * parameters carry a nested context list from which the entity id and the bound data source are
 * read. afterCreateNewData uses them to load design metadata, build the field tree and cache it as
 * JSON in the page cache under FIELD_TREE. Tree clicks read that cache to insert leaf ids,
 * operator buttons go through operation, and the OK button validates the text and returns it with
 * the caller's item id, meta type and property name.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * Acts both as the button click handler and, through TreeNodeClickListener, as the field tree's
 * node click handler; initialize wires both.
 */
public class CombineFieldEdit extends AbstractFormPlugin implements TreeNodeClickListener {

	private static final String KEY_EXPRESSION_TEXT = "textareafield";

	private static final String KEY_TREE_KEY = "treeviewap";
	// 操作符用一个HashMap对象，添加需要显示的操作符
	static final Map<String, String> operationCharacter = new HashMap<String, String>() {
		private static final long serialVersionUID = -6264470238648123248L;
		{
			// Each key is also the key of a button on the form; each value is the text operation
			// inserts, except CLR and Backspace, which operation treats as commands.
			put("custom", "\" \"");
			put("splitchar", "|");
			put("clr", "CLR");// CLEAR
			put("backspace", "Backspace");
		}
	};
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * Panel hidden when no usable data source is bound, so only the tip message remains.
	 */
	private static final String EDIT_PANEL = "flexpanelap8111";

	private static final String CONTEXT = "context";

	private static final String META_TYPE = "metaType";

	private static final String FIELD_TREE = "fieldTree";

	private static final String DATA_SOURCE = "DataSource";

	@Override
	public void initialize() {
		Button btn = null;
		// Registers this plugin on the button named by each operator key, so every operator click
		// reaches click and then operation.
		Iterator<Map.Entry<String, String>> i = operationCharacter.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = entry.getKey().toString().toLowerCase();
			btn = (Button) getControl(key);
			btn.addClickListener(this);
		}
		addClickListeners("btnok", "btncancel");
		TreeView tree = (TreeView) getView().getControl(KEY_TREE_KEY);
		tree.addTreeNodeClickListener((TreeNodeClickListener) this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A blank id means the context parameter is absent or empty, or its first item has no
		// EntityId, so the dialog closes at once.
		String entityId = getCurrentEntityId();
		if (StringUtils.isBlank(entityId)) {
			getView().showTipNotification(ResManager.loadKDString("找不到对应单据","CombineFieldEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]));
			getView().close();
			return;
		}
        Map<String, Object> dataSource = this.getBindedDataSource();
        if (dataSource == null || dataSource.size() == 0) {
            this.getView().setVisible(false, new String[]{EDIT_PANEL});
            this.getView().showTipNotification(ResManager.loadKDString("请先设置该字段对应的数据源。","CombineFieldEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        String dsKey = (String)dataSource.get("key");
        String dsType = (String)dataSource.get("type");
        // An approval-line data source is refused: the edit panel is hidden and nothing is loaded.
        if ("workflow.approveline".equalsIgnoreCase(dsKey)) {
            this.getView().setVisible(false, new String[]{EDIT_PANEL});
            this.getView().showTipNotification(ResManager.loadKDString("工作流审批线路不支持组合字段","CombineFieldEdit_2", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params.get("context") == null || params.get("metaType") == null) {
			getView().showTipNotification(ResManager.loadKDString("数据为空,请重试","CombineFieldEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
        // For data source type "9" the entity id is looked up from the data source key as an
        // entity number, replacing the EntityId taken from the context.
        if ("9".equals(dsType)) {
            entityId = MetadataDao.getIdByNumber(dsKey, MetaCategory.Entity);
            if (StringUtils.isBlank(entityId)) {
                getView().showTipNotification(ResManager.loadKDString("找不到对应单据","CombineFieldEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]));
                getView().close();
                return ;
            }
        }

		MetadataReader reader = new MetadataReader(false);
		EntityMetadata entityMetadata = (EntityMetadata) reader.readMeta(entityId, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);

        // Picks the entity whose key matches the data source key, ignoring case; the key must name
        // one of the metadata's entities for get() to return one.
        Entity<?, ?> entity = (Entity) entityMetadata.getEntitys().stream().filter(p -> p.getKey().equalsIgnoreCase(dsKey)).findFirst().get();

        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // A main entity yields only header fields without all master properties; any other entity
        // is limited to its own fields, without parent or child entities.
        if(entity instanceof MainEntity){
            option.setOnlyBillHead(true);
            option.setIncludeAllMasterProps(false);
        }else{
            option.setIncludeParentEntity(false);
            option.setIncludeChildEntity(false);
            option.setCurrentEntity(entity.getId());
        }
        TreeNode root = FormTreeBuilder.buildPrintEntityFieldsTree(entityMetadata, option);
		TreeView tree = (TreeView) getView().getControl(KEY_TREE_KEY);
		root.setIsOpened(true);
		tree.addNode(root);
		// When an existing combined field is reopened, its expression comes in as the value
		// parameter and is preloaded into the text area.
		Object valueOb = params.get("value");
		if (valueOb != null) {
			getModel().setValue(KEY_EXPRESSION_TEXT, valueOb);
		}
		// Cached so treeNodeClick and closeAndReturn can read the tree without rebuilding it from
		// metadata.
		getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
	}

	@Override
	public void afterBindData(EventObject e) {
		String entityId = getCurrentEntityId();
		if (StringUtils.isBlank(entityId)) {
			getView().showTipNotification(ResManager.loadKDString("找不到对应单据","CombineFieldEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]));
			getView().close();
			return;
		}
        Map<String, Object> dataSource = this.getBindedDataSource();
        if (dataSource == null || dataSource.size() == 0) {
            this.getView().setVisible(false, new String[]{EDIT_PANEL});
            this.getView().showTipNotification(ResManager.loadKDString("请先设置该字段对应的数据源。","CombineFieldEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        String dsKey = (String)dataSource.get("key");
        if ("workflow.approveline".equalsIgnoreCase(dsKey)) {
            this.getView().setVisible(false, new String[]{EDIT_PANEL});
            this.getView().showTipNotification(ResManager.loadKDString("工作流审批线路不支持组合字段","CombineFieldEdit_2", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params.get("context") == null || params.get("metaType") == null) {
			getView().showTipNotification(ResManager.loadKDString("数据为空,请重试","CombineFieldEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}

		// After repeating the same guards, reads the cached tree and stores it again; the type "9"
		// lookup and the metadata read are not repeated here.
		TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
		getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		// OK validates and returns the expression, Cancel closes without returning, and any other
		// button key is treated as an operator.
		if ("btnok".equalsIgnoreCase(key)) {
			closeAndReturn();
		} else if ("btncancel".equalsIgnoreCase(key)) {
			getView().close();
		} else if (key != null) {
			operation(key);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),
				TreeNode.class);
		if (StringUtils.isNotBlank(e.getNodeId())) {
			// Looks up the clicked node in the tree rebuilt from the cache, not in the live
			// control.
			TreeNode node = root.getTreeNode((String) e.getNodeId(), 16);
			Object id = e.getNodeId();
			if (id != null) {
				// Only nodes without children insert their id into the expression; clicking a node
				// that has children inserts nothing.
				if (StringUtils.isBlank(node.getChildren())) {
					FormulaEditHelper.insertExpression(this.getView(), KEY_TREE_KEY, KEY_EXPRESSION_TEXT,
							id.toString());
				}
			}
		}
	}

	private void closeAndReturn() {
		// 检查表达式
		if (this.getModel().getValue(KEY_EXPRESSION_TEXT) != null) {
			// Runs of spaces collapse to one and newlines are dropped, so "a␣␣b\nc" becomes
			// "a␣bc"; text that reduces to nothing counts as empty.
			String validField = this.getModel().getValue(KEY_EXPRESSION_TEXT).toString().replaceAll(" +", " ").replaceAll("\n", "");
			if (!StringUtils.isBlank(validField)) {
				// Even with text present, returning needs the cached field tree, which exists only
				// when afterCreateNewData got past all its guards.
				Object field = this.getPageCache().get(FIELD_TREE);
				if (field == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先添加字段","CombineFieldEdit_5", BOS_DESIGNER_PLUGIN, new Object[0]));
					return;
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空","CombineFieldEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}

		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择组合字段","CombineFieldEdit_7", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}

		String textAreaField = this.getModel().getValue(KEY_EXPRESSION_TEXT).toString().replaceAll(" +", " ")
				.replaceAll("\n", "");

		// The parent receives a list holding one map, which echoes the caller's itemId, metaType
		// and propertyName so it can find the property to update.
		List<Map<String, Object>> paras = new ArrayList<>();

		Map<String, Object> param = new HashMap<>();
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		param.put("itemId", customParams.get("itemId"));
		param.put("metaType", customParams.get("metaType"));
		param.put("propertyName", customParams.get("propertyName"));
		param.put("value", textAreaField);
		param.put("alias",ResManager.loadKDString("组合字段","CombineFieldEdit_6", BOS_DESIGNER_PLUGIN, new Object[0]));
		paras.add(param);
		getView().returnDataToParent(paras);
		getView().close();
	}

	private String getCurrentEntityId() {
		String currentEntityId = null;
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView()
				.getFormShowParameter().getCustomParam(CONTEXT);
		if (context != null && !context.isEmpty()) {
			// The context is a list of lists of maps; the entity id is read from the first map of
			// the first list.
			List<Map<String, Object>> items = context.get(0);
			if (items.get(0) != null) {
				currentEntityId = (String) items.get(0).get("EntityId");
			}
		}
		return currentEntityId;
	}

	private Map<String, Object> getBindedDataSource() {
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
				.getCustomParam(CONTEXT);
		if (context != null && !context.isEmpty()) {
			// The second list normally holds the data source; the third is used when the second is
			// null or empty, or when there are exactly three lists and the third's first map has a
			// DataSource entry.
			List<Map<String, Object>> dataSource = context.get(1);
			if (dataSource == null || dataSource.isEmpty()
					|| (context.size() == 3 && context.get(2).get(0).containsKey(DATA_SOURCE))) {
				dataSource = context.get(2);
			}

			if (dataSource != null && !dataSource.isEmpty() && dataSource.get(0) != null) {
				Object ds = dataSource.get(0).get(DATA_SOURCE);
				if (ds != null) {
                    Map<String, Object> mpds = new HashMap();

                    try {
                        // A DataSource value that is a JSON object becomes the result map; any
                        // other string, such as "abc", becomes key=abc with type "1".
                        mpds = SerializationUtils.fromJsonString((String)ds, Map.class);
                    } catch (Exception e) {
                        // 非JSON格式时按数据源标识处理
                        mpds.put("key", ds.toString());
                        mpds.put("type", "1");
                    }

                    return (Map)mpds;
				}
			}
		}
		return null;
	}

	public void operation(String key) {
		// 获取目前操作符对应的字符串
		String character = operationCharacter.get(key);
		// The "clr" key maps to "CLR", so this clears the text and moves the cursor to 0;
		// "backspace" maps to "Backspace" and takes the next branch.
		if (character.equalsIgnoreCase("clr")) {// 清除
			this.getModel().setValue(KEY_EXPRESSION_TEXT, "");
			FormulaEditHelper.setCursorIndex(this.getView(), KEY_EXPRESSION_TEXT, 0);
		} else if ("backspace".equalsIgnoreCase(character)) {
			FormulaEditHelper.backSpaceExpression(this.getView(), key, KEY_EXPRESSION_TEXT);
		} else {
			// Inserts the operator's text: the custom key adds a quoted space and splitchar adds a
			// vertical bar.
			FormulaEditHelper.insertExpression(this.getView(), key, KEY_EXPRESSION_TEXT, character);
		}

	}
}
