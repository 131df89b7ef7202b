/*
 * Builds a selectable tree of fields in a pop-up form so the user can bind one field to a
 * print-template control, then hands the choice back to the parent designer. afterCreateNewData
 * reads the "context" custom parameter to find the current entity and the bound data source. It
 * names row 0 of the tree entry as the root and adds child rows by data source type, each child
 * pointing to its parent through "pid", set to the parent row's primary key. Only rows flagged
 * iscanbind are pickable; confirming or double-clicking such a row returns itemId, metaType,
 * propertyName, value and alias through returnDataToParent and closes the view, while reset
 * returns an empty value.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.PrintDataSourceReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 打印模板绑定控件静态字段
 *
 */
public class BindFieldPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    /**
     * Tree entry grid whose rows form the field tree; each branch that fills it treats row 0 as
     * the root and hangs every other row below it through "pid".
     */
    private static final String KEY_TREE_ENTRY = "treeentryentity";

    private static final Map<String, Class<? extends Field<?>>> SPECIAL_FIELD = new HashMap<String, Class<? extends Field<?>>>();

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    static {
        SPECIAL_FIELD.put("Amount", AmountField.class);
        SPECIAL_FIELD.put("Image", PictureField.class);
    }

    private static final String NUMBER = "number";

    /**
     * Check column that is disabled on the root row and on every group row, so it stays enabled
     * only on rows without children.
     */
    private static final String IS_CHECK = "ischeck";

    /**
     * Row flag that is true only on pickable leaf rows; the confirm button and double-click both
     * test it before any data is returned.
     */
    private static final String IS_CAN_BIND = "iscanbind";

    /**
     * Keys of each map sent back to the parent; itemId, metaType and propertyName are copied
     * unchanged from this form's custom parameters.
     */
    private static final String ITEM_ID = "itemId";

    private static final String META_TYPE = "metaType";

    private static final String PROPERTY_NAME = "propertyName";

    private static final String VALUE = "value";

    /**
     * Used both as the property name that adds a second "BindField" clearing entry to the result
     * and as the key of the stored data source string inside the context maps.
     */
    private static final String DATA_SOURCE = "DataSource";

    /**
     * Custom parameter holding a list of lists of maps: list 0's first map carries EntityId and
     * CustomDataSource, and list 1 or list 2 carries DataSource, chosen by the "_Type_" of the
     * last list.
     */
    private static final String CONTEXT = "context";

    /**
     * Key under which PrintDataSourceReader trees keep the child-node list of each node.
     */
    private static final String ITEMS = "Items";

    /**
     * Registers the three buttons, whose clicks are dispatched by key in click, and makes this
     * plugin the row listener of the tree grid so double-clicks can bind.
     */
    @Override
    public void initialize() {
        addClickListeners(new String[]{"btnconfilm", "btncancel", "btnreset"});
        AbstractGrid grid = (AbstractGrid) getView().getControl(KEY_TREE_ENTRY);
        grid.addRowClickListener(this);
    }

    /**
     * Fills the tree once the form's data exists; the data source "type" selects the branch, and
     * every branch except 7 and 9 and the default writes row 0 itself before calling its builder.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityId = getCurrentEntityId();
        // With no entity id nothing can be built, so the view closes right after the tip.
        if (StringUtils.isBlank(entityId)) {
            getView().showTipNotification(ResManager.loadKDString("找不到对应单据", "BindFieldPlugin_0", "bos-designer-plugin", new Object[0]));
            getView().close();
            return;
        }
        // The map holds "key" and "type"; when it is missing the form stays open with an empty
        // tree and only a tip is shown.
        Map<String, Object> dataSource = getBindedDataSource();
        if (dataSource == null || dataSource.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先设置该字段对应的数据源。", "BindFieldPlugin_1", "bos-designer-plugin", new Object[0]));
            return;
        }
        PrintDataSourceReader dataSourceReader = new PrintDataSourceReader();
        String dsKey = (String) dataSource.get("key");
        String dsType = (String) dataSource.get("type");
        TreeEntryGrid grid = (TreeEntryGrid) getControl(KEY_TREE_ENTRY);
        // Expands the whole grid first so that only the rows later passed to collapse by
        // buildTreeNode end up folded.
        grid.setCollapse(false);
        // Stays empty when type 7 finds no entity; bindTreeList then adds no child rows.
        Map<String, Object> entityTree = new HashMap<String, Object>(16);
        if ("4".equals(dsType)) {
            // 审批线路
            Map<String, String> wfAproveLine = WorkflowServiceHelper.getApprovalRecordMeta();
            // Relies on the entry already holding a row at index 0 when the form is created; the
            // builders read that row's primary key as the pid of their children.
            int parentRow = 0;
            getModel().setValue("name", ResManager.loadKDString("审批线路", "BindFieldPlugin_2", "bos-designer-plugin", new Object[0]), parentRow);
            getModel().setValue(NUMBER, "workflow.approveline", parentRow);
            getView().setEnable(Boolean.valueOf(false), parentRow, new String[]{IS_CHECK});
            buildApproveLineTree(wfAproveLine, parentRow);
        } else if ("10".equals(dsType)) {
            //附件面板
            int parentRow = 0;
            getModel().setValue("name", ResManager.loadKDString("附件面板", "BindFieldPlugin_6", "bos-designer-plugin", new Object[0]), parentRow);
            getModel().setValue(NUMBER, "attachpanel", parentRow);
            getView().setEnable(Boolean.valueOf(false), parentRow, new String[]{IS_CHECK});
            // Runtime form metadata of the current entity, whose control list buildAttachTree
            // scans for attachment panels.
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
            buildAttachTree(formMeta, parentRow);
        } else if ("8".equals(dsType)) {
            // 审批节点
            int parentRow = 0;
            getModel().setValue("name", ResManager.loadKDString("审批节点", "BindFieldPlugin_3", "bos-designer-plugin", new Object[0]), parentRow);
            getModel().setValue(NUMBER, "workflow.activity", parentRow);
            getView().setEnable(Boolean.valueOf(false), parentRow, new String[]{IS_CHECK});
            buildApproveAcvitityTree(entityId, parentRow);
        } else if ("5".equals(dsType)) {
            // 自定义数据源
            List<Map<String, Object>> customFields = getCustomFields(dsKey);
            // Covers both a dsKey that matches no custom data source entry and a matched entry
            // without a field list.
            if ((customFields == null) || customFields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("控件绑定的数据源不存在或字段不存在，请重新绑定", "BindFieldPlugin_5", "bos-designer-plugin", new Object[0]));
                return;
            }
            int parentRow = 0;
            getModel().setValue("name", ResManager.loadKDString("自定义数据源", "BindFieldPlugin_4", "bos-designer-plugin", new Object[0]), parentRow);
            getModel().setValue(NUMBER, "custom", parentRow);
            getView().setEnable(Boolean.valueOf(false), parentRow, new String[]{IS_CHECK});
            buildCustomTree(customFields, parentRow);
        } else if ("7".equals(dsType)) {
            // 根据标识获取单据视图模型entityType动态树
            String queryEntityId = MetadataDao.getIdByNumber(dsKey, MetaCategory.Entity);
            if (StringUtils.isNotBlank(queryEntityId)) {
                MetadataReader reader = new MetadataReader(false);
                EntityMetadata entityMetadata = (EntityMetadata) reader.readMeta(queryEntityId,
                        OrmUtils.getDataEntityType(DesignEntityMeta.class),
                        true);
                entityTree = dataSourceReader.buildQueryEntityDataSourceTree(entityMetadata);
            }
            bindTreeList(dsKey, entityTree);
        } else if ("9".equals(dsType)) {
            // Type 9 swaps entityId for the entity numbered dsKey and binds with isShowEntry true,
            // so first-level entry nodes stay in the tree; returnDataToDesigner later prefixes
            // keys of fields under an entry through updateFieldKey.
            entityId = MetadataDao.getIdByNumber(dsKey, MetaCategory.Entity);
            entityTree = dataSourceReader.buildDataSourceTree(entityId);
            bindTreeList(dsKey, entityTree, true, false);
        } else {
            // Default branch, which also receives type "1" produced for legacy plain-string data
            // sources, reads the current entity's design metadata.
            MetadataReader reader = new MetadataReader(false);
            EntityMetadata entityMetadata = (EntityMetadata) reader.readMeta(entityId,
                    OrmUtils.getDataEntityType(DesignEntityMeta.class),
                    true);
            // Query list models use the query-entity tree; otherwise a dsKey that is itself an
            // entity number gets that entity's tree, and if not, the current entity is passed to
            // the reader together with dsKey.
            if ("QueryListModel".equals(entityMetadata.getModelType())) {
                entityTree = dataSourceReader.buildQueryEntityDataSourceTree(entityMetadata);
            } else {
                String dsentityId = MetadataDao.getIdByNumber(dsKey, MetaCategory.Entity);
                if (dsentityId == null) {
                    entityTree = dataSourceReader.buildDataSourceTree(entityId, dsKey, null);
                } else {
                    entityTree = dataSourceReader.buildDataSourceTree(dsentityId);
                }
            }
            // bindTreeList looks for dsKey as the Id of the tree root or of one of its first-level
            // children.
            bindTreeList(dsKey, entityTree);
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        switch (key) {
            case "btnconfilm":
                // With rows present, binding happens only when the current row is a leaf, so
                // confirming on the root or a group row leaves the dialog open; an empty tree just
                // closes without returning anything.
                if (getModel().getEntryRowCount(KEY_TREE_ENTRY) > 0) {
                    int currentRowIndex = getModel().getEntryCurrentRowIndex(KEY_TREE_ENTRY);
                    boolean isCanBind = (boolean) getModel().getValue(IS_CAN_BIND, currentRowIndex);
                    if (isCanBind) {
                        returnDataToDesigner();
                        getView().close();

                    }
                } else {
                    getView().close();
                }
                break;
            case "btnreset":
                // Sends an empty value for the edited property and closes.
                reset();
                break;
            case "btncancel":
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Single clicks do nothing; returnDataToDesigner reads the grid's current row when binding.
     */
    @Override
    public void entryRowClick(RowClickEvent event) {
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent event) {
        // Reads the flag of the double-clicked row, while returnDataToDesigner binds the entry's
        // current row index, which the extra checks require to be valid.
        boolean isCanBind = (boolean) getModel().getValue(IS_CAN_BIND, event.getRow());
        if (isCanBind
                && getModel().getEntryRowCount(KEY_TREE_ENTRY) > 0
                && getModel().getEntryCurrentRowIndex(KEY_TREE_ENTRY) >= 0) {
            returnDataToDesigner();
            getView().close();
        }
    }

    /**
     * Returns the same shape as returnDataToDesigner but with an empty value and no alias, then
     * closes the view.
     */
    private void reset() {
        List<Map<String, Object>> paras = new ArrayList<>();
        Map<String, Object> returnData = new HashMap<>();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        returnData.put(ITEM_ID, customParams.get(ITEM_ID));
        returnData.put(META_TYPE, customParams.get(META_TYPE));
        returnData.put(PROPERTY_NAME, customParams.get(PROPERTY_NAME));
        returnData.put(VALUE, "");
        paras.add(returnData);
        // When the edited property is DataSource, a second map sets the same item's BindField to
        // empty, so the parent clears the bound field together with the data source.
        if (DATA_SOURCE.equals(customParams.get(PROPERTY_NAME))) {
            Map<String, Object> bindFieldProperty = new HashMap<>();
            bindFieldProperty.put(ITEM_ID, customParams.get(ITEM_ID));
            bindFieldProperty.put(META_TYPE, customParams.get(META_TYPE));
            bindFieldProperty.put(PROPERTY_NAME, "BindField");
            bindFieldProperty.put(VALUE, "");
            paras.add(bindFieldProperty);
        }
        getView().returnDataToParent(paras);
        getView().close();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getBindedDataSource() {
        // The last list's first map tells, through "_Type_", which list of the context carries the
        // DataSource entry.
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context != null && !context.isEmpty()) {
            List<Map<String, Object>> dataSource = null;
            List<Map<String, Object>> lastList = context.get(context.size() - 1);
            Map<String, Object> typeMap = lastList.get(0);
            Object type = typeMap.get("_Type_");
            // DataCell and DataRow items read list 1, every other type reads list 2; for example a
            // last list starting with _Type_ "DataRow" makes the method read context.get(1).
            if ("DataCell".equals(type) || "DataRow".equals(type)) {
                dataSource = context.get(1);
            } else {
                dataSource = context.get(2);
            }
            if (dataSource != null && !dataSource.isEmpty() && dataSource.get(0) != null) {
                Object ds = dataSource.get(0).get(DATA_SOURCE);
                if (ds != null) {
                    Map<String, Object> mpds = new HashMap<>();
                    // DataSource is normally a JSON object with "key" and "type"; if parsing
                    // throws, the value is treated as an older plain string, kept as the key, and
                    // its type is inferred from the text.
                    try {
                        mpds = (Map<String, Object>) SerializationUtils.fromJsonString((String) ds, Map.class);
                    } catch (Exception e) {
                        mpds.put("key", ds.toString());
                        // 兼容以前保存的数据
                        if (ds.toString().contains("workflow.approveline")) {
                            mpds.put("type", "4");
                        } else if (ds.toString().contains("workflow.activity")) {
                            mpds.put("type", "8");
                        } else if (StringUtils.equals(ds.toString(), "attachpanel")) {
                            mpds.put("type", "10");
                        } else {
                            mpds.put("type", "1");
                        }
                    }
                    return mpds;
                }
            }
        }
        // Null when the context, the chosen list, its first map or its DataSource entry is
        // missing; afterCreateNewData turns that into a tip.
        return null;
    }

    /**
     * 获取自定义字段数据源
     *
     * @param dsKey
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getCustomFields(String dsKey) {
        // Parses the CustomDataSource JSON from the first context map, finds the "dsentry" item
        // whose "dsnumber" equals dsKey, parses that item's "dsdata" JSON and returns its
        // "queryfieldentry" list, whose maps give buildCustomTree "displayname" and "fieldname".
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context == null || context.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> dataSource = context.get(0);
        if (dataSource == null || dataSource.isEmpty() || dataSource.get(0) == null) {
            return Collections.emptyList();
        }
        Object ds = dataSource.get(0).get("CustomDataSource");
        if (ds == null) {
            return Collections.emptyList();
        }
        Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString((String) ds, Map.class);
        List<Map<String, Object>> dsEntries = (List<Map<String, Object>>) mapData.get("dsentry");
        Map<String, Object> dsData = null;
        // The first matching entry wins; dsKey must not be null because equals is called on it.
        for (Map<String, Object> item : dsEntries) {
            if (dsKey.equals(item.get("dsnumber"))) {
                dsData = (Map<String, Object>) SerializationUtils.fromJsonString((String) item.get("dsdata"), Map.class);
                break;
            }
        }
        if (dsData != null) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) dsData.get("queryfieldentry");
            // May be null when the parsed dsdata has no queryfieldentry; afterCreateNewData treats
            // null the same as an empty list.
            return fields;
        }
        return Collections.emptyList();
    }

    /**
     * 获取当前绑定单据的实体id
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    private String getCurrentEntityId() {
        // Null when the context is missing or empty or its first map is null; afterCreateNewData
        // treats a blank result as an unknown bill.
        String currentEntityId = null;
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context != null && !context.isEmpty()) {
            List<Map<String, Object>> items = context.get(0);
            if (items.get(0) != null) {
                currentEntityId = (String) items.get(0).get("EntityId");
            }
        }
        return currentEntityId;
    }

    /**
     * 返回数据给传过来的属性字段; 返回给父前台字段的格式 [{itemId="", metaType="",
     * propertyName="", value="", alias=""}]
     */
    private void returnDataToDesigner() {
        // Binds the entry's current row, not a row passed in, so both callers depend on the grid
        // selection.
        int focusRow = getModel().getEntryCurrentRowIndex(KEY_TREE_ENTRY);
        String fieldKey = (String) getModel().getValue(NUMBER, focusRow);
        Map<String, Object> dataSource = getBindedDataSource();
        // Only type 9 binds with entry nodes shown, so only then can the picked key belong to an
        // entry field that needs its entry prefix.
        if (dataSource != null && "9".equals((String) dataSource.get("type"))) {
            fieldKey = updateFieldKey((String) dataSource.get("key"), fieldKey);
        }

        String fieldName = (String) getModel().getValue("name", focusRow);
        List<Map<String, Object>> paras = new ArrayList<>();
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        param.put(ITEM_ID, customParams.get(ITEM_ID));
        param.put(META_TYPE, customParams.get(META_TYPE));
        param.put(PROPERTY_NAME, customParams.get(PROPERTY_NAME));
        param.put(VALUE, fieldKey);
        // Carries the row's display name next to the key.
        param.put("alias", fieldName);
        paras.add(param);
        if (DATA_SOURCE.equals(customParams.get(PROPERTY_NAME))) {
            Map<String, Object> bindFieldProperty = new HashMap<>();
            bindFieldProperty.put(ITEM_ID, customParams.get(ITEM_ID));
            bindFieldProperty.put(META_TYPE, customParams.get(META_TYPE));
            bindFieldProperty.put(PROPERTY_NAME, "BindField");
            bindFieldProperty.put(VALUE, "");
            paras.add(bindFieldProperty);
        }
        // The parent receives one map, or two when the edited property is DataSource.
        getView().returnDataToParent(paras);
    }

    /**
     * 查询是否在表体内，如果在表体，返回表体.字段主键
     *
     * @param dsKey
     * @param fieldKey
     * @return
     */
    private String updateFieldKey(String dsKey, String fieldKey) {
        // Maps every item key of the dsKey entity's runtime metadata to its item, and also maps
        // the start and end keys of date-range and time-range fields to the range field, so either
        // half resolves to it.
        String newFieldKey = fieldKey;
        String entityId = MetadataDao.getIdByNumber(dsKey, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<EntityItem<?>> items = meta.getItems();
        Map<String, EntityItem<?>> mapItem = new HashMap<>(16);
        for (EntityItem<?> item : items) {
            mapItem.put(item.getKey(), item);
            if (item instanceof DateRangeField) {
                DateRangeField dateRangeField = (DateRangeField) item;
                mapItem.put(dateRangeField.getStartDateFieldKey(), item);
                mapItem.put(dateRangeField.getEndDateFieldKey(), item);
            } else if (item instanceof TimeRangeField) {
                TimeRangeField timeRangeField = (TimeRangeField) item;
                mapItem.put(timeRangeField.getStartDateFieldKey(), item);
                mapItem.put(timeRangeField.getEndDateFieldKey(), item);
            }
        }
        // Only the part before the first dot is looked up; for example "qty" whose parent is the
        // entry "entryentity" becomes "entryentity.qty", while a header field, an unknown key or
        // an item under a parent that is not an EntryEntity keeps its key.
        EntityItem<?> entityItem = mapItem.get(fieldKey.split("\\.")[0]);
        if (entityItem != null && StringUtils.isNotBlank(entityItem.getParentId())) {
            EntityItem<?> item = meta.getItemById(entityItem.getParentId());
            if (item instanceof EntryEntity) {
                newFieldKey = item.getKey() + "." + fieldKey;
            }
        }
        return newFieldKey;
    }

    /**
     * 绑定TreeList数据
     *
     * @param billFieldsTree 拼装好的树额结构数据
     */
    @SuppressWarnings("unchecked")
    private void bindTreeList(String dataSourceName, Map<String, Object> billFieldsTree, boolean isShowEntry, boolean isShowSubEntry) {
        List<Map<String, Object>> fieldsInds = new ArrayList<>();
        // Two tree layouts are accepted: when the root's Id equals dataSourceName, row 0 takes the
        // root and its Items become the first level; otherwise the first-level node with that Id
        // is searched for.
        if (Objects.equals(billFieldsTree.get("Id"), dataSourceName)) {
            DynamicObject firstRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, 0);
            firstRow.set("name", billFieldsTree.get("Name"));
            firstRow.set(NUMBER, billFieldsTree.get("Id"));
            getView().setEnable(Boolean.valueOf(false), 0, new String[]{IS_CHECK});
            Object items = billFieldsTree.get(ITEMS);
            if (items instanceof List) {
                buildTreeNode(fieldsInds, (List) items, 0, isShowEntry, isShowSubEntry);
            }
        } else {
            Object items = billFieldsTree.get(ITEMS);
            if (items instanceof List) {
                for (Map<String, Object> fieldTree : (List<Map<String, Object>>) items) {
                    if (Objects.equals(fieldTree.get("Id"), dataSourceName)) {
                        // On a match, row 0 takes the root's Name and Id, the check cell of row 0
                        // is disabled, and the matched node's Items fill the tree.
                        DynamicObject firstRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, 0);
                        firstRow.set("name", billFieldsTree.get("Name"));
                        firstRow.set(NUMBER, billFieldsTree.get("Id"));
                        getView().setEnable(Boolean.valueOf(false), 0, new String[]{IS_CHECK});
                        Object childItems = fieldTree.get(ITEMS);
                        if (childItems instanceof List) {
                            buildTreeNode(fieldsInds, (List) childItems, 0, isShowEntry, isShowSubEntry);
                        }
                        // Stops at the first matching child; with no match row 0 stays as created
                        // and no rows are added.
                        break;
                    }
                }
            }
        }

    }

    /**
     * 绑定TreeList数据
     *
     * @param billFieldsTree 拼装好的树额结构数据
     */
    private void bindTreeList(String dataSourceName, Map<String, Object> billFieldsTree) {
        // Hides entry and sub-entry nodes at every level.
        bindTreeList(dataSourceName, billFieldsTree, false, false);
    }

    /**
     * 拼接审批线路树
     *
     * @param billFieldsTree
     * @param parentRow
     */
    private void buildApproveLineTree(Map<String, String> billFieldsTree, int parentRow) {
        // Adds one leaf per map entry, using the value as the shown name and the key as the bound
        // number, in the map's iteration order.
        for (Map.Entry<String, String> entry : billFieldsTree.entrySet()) {
            DynamicObject parentObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, parentRow);
            Long pid = (Long) parentObj.getPkValue();
            int row = getModel().createNewEntryRow(KEY_TREE_ENTRY);
            DynamicObject newRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, row);
            newRow.set("pid", pid);
            getModel().setValue("name", entry.getValue(), row);
            getModel().setValue(NUMBER, entry.getKey(), row);
            getModel().setValue(IS_CAN_BIND, true, row);
        }
    }

    /**
     * 拼接附件面板树
     *
     * @param formMetadata
     * @param parentRow
     */
    private void buildAttachTree(FormMetadata formMetadata, int parentRow) {
        // Only AttachmentPanelAp controls become leaves, keyed by control key; the parent's pid is
        // read once because the parent row never changes in the loop.
        List<ControlAp<?>> items = formMetadata.getItems();
        DynamicObject parentObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, parentRow);
        Long pid = (Long) parentObj.getPkValue();
        for (ControlAp<?> controlAp : items) {
            if (!(controlAp instanceof AttachmentPanelAp)) {
                continue;
            }
            int row = getModel().createNewEntryRow(KEY_TREE_ENTRY);
            DynamicObject newRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, row);
            newRow.set("pid", pid);
            getModel().setValue("name", controlAp.getName().toString(), row);
            getModel().setValue(NUMBER, controlAp.getKey(), row);
            getModel().setValue(IS_CAN_BIND, true, row);
        }

    }

    /**
     * 拼接审批节点树
     *
     * @param entityId
     * @param parentRow
     */
    private void buildApproveAcvitityTree(String entityId, int parentRow) {
        // Builds two levels: one activity row per workflow activity of the entity, then one leaf
        // per printMeta entry below it.
        String entityNumber = MetadataDao.getNumberById(entityId);
        Collection<Map<String, Object>> approveActivities = WorkflowServiceHelper.getPrintMetaEntityNumber(entityNumber);
        for (Map<String, Object> entry : approveActivities) {
            DynamicObject parentObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, parentRow);
            Long pid = (Long) parentObj.getPkValue();
            int arow = getModel().createNewEntryRow(KEY_TREE_ENTRY);
            DynamicObject newRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, arow);
            newRow.set("pid", pid);
            getModel().setValue("name", entry.get("activityName"), arow);
            getModel().setValue(NUMBER, entry.get("bizIdentifyKey"), arow);
            // Activity rows cannot be bound, so confirming on one leaves the dialog open.
            getModel().setValue(IS_CAN_BIND, false, arow);
            @SuppressWarnings("unchecked")
            Map<String, Object> printMeta = (Map<String, Object>) entry.get("printMeta");
            for (Map.Entry<String, Object> meta : printMeta.entrySet()) {
                DynamicObject activityRowObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, arow);
                Long activityRowId = (Long) activityRowObj.getPkValue();
                int mrow = getModel().createNewEntryRow(KEY_TREE_ENTRY);
                DynamicObject metaRowObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, mrow);
                metaRowObj.set("pid", activityRowId);
                // Example: an activity with bizIdentifyKey "A1" and printMeta entry "auditor"
                // yields a leaf numbered "A1_auditor" and named after the activity, a dot and the
                // entry's value.
                getModel().setValue("name", entry.get("activityName") + "." + meta.getValue(), mrow);
                getModel().setValue(NUMBER, entry.get("bizIdentifyKey") + "_" + meta.getKey(), mrow);
                getModel().setValue(IS_CAN_BIND, true, mrow);
            }
        }
    }

    /**
     * 拼接自定义数据源树
     *
     * @param customFields
     * @param parentRow
     */
    private void buildCustomTree(List<Map<String, Object>> customFields, int parentRow) {
        // Adds a flat list of leaves under the root, one per custom query field, in list order.
        for (Map<String, Object> fieldItem : customFields) {
            DynamicObject parentObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, parentRow);
            Long pid = (Long) parentObj.getPkValue();
            int row = getModel().createNewEntryRow(KEY_TREE_ENTRY);
            DynamicObject newRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, row);
            newRow.set("pid", pid);
            getModel().setValue("name", fieldItem.get("displayname"), row);
            getModel().setValue(NUMBER, fieldItem.get("fieldname"), row);
            getModel().setValue(IS_CAN_BIND, true, row);
        }
    }

    /**
     * 添加树结构的节点信息
     *
     * @param fieldsInds      字段集合，目前无用
     * @param billFieldsTree  单据树结构字段集合
     * @param parentRow       上一级的行数
     * @param isShowEntry     是否显示单据体字段
     * @param isShowSubEntry  是否显示子单据体字段
     */
    @SuppressWarnings("unchecked")
    private void buildTreeNode(List<Map<String, Object>> fieldsInds, List<Map<String, Object>> billFieldsTree, int parentRow, boolean isShowEntry, boolean isShowSubEntry) {
        // Adds each node as a child row of parentRow; a node with an Items list, even an empty
        // one, becomes a group row with its check cell disabled and its children built
        // recursively, while a node without Items becomes a pickable leaf.
        List<Integer> collapseRows = new ArrayList<>();
        for (Map<String, Object> fieldTreeNode : billFieldsTree) {
            // && binds tighter than ||, so a node is skipped when it is an entry and entries are
            // hidden, or a sub-entry and sub-entries are hidden; a skipped node drops its whole
            // subtree.
            if (!isShowEntry && "EntryEntity".equals(fieldTreeNode.get("Type")) || !isShowSubEntry && "SubEntryEntity".equals(fieldTreeNode.get("Type"))) {
                continue;
            }
            DynamicObject parentObj = getModel().getEntryRowEntity(KEY_TREE_ENTRY, parentRow);
            Long pid = (Long) parentObj.getPkValue();
            int row = getModel().createNewEntryRow(KEY_TREE_ENTRY);
            DynamicObject newRow = getModel().getEntryRowEntity(KEY_TREE_ENTRY, row);
            newRow.set("pid", pid);
            newRow.set("name", fieldTreeNode.get("Name"));
            newRow.set(NUMBER, fieldTreeNode.get("Id"));

            List<Map<String, Object>> items = (List<Map<String, Object>>) fieldTreeNode.get(ITEMS);
            if (items != null) {
                collapseRows.add(row);
                getView().setEnable(Boolean.valueOf(false), row, new String[]{IS_CHECK});
                // Deeper levels go through the three-argument overload, which passes false for
                // both flags, so entry and sub-entry nodes below the first level are skipped.
                buildTreeNode(fieldsInds, items, row);
            } else {
                newRow.set(IS_CAN_BIND, true);
            }
        }
        // Each call collapses only the group rows it created at its own level, after all of them
        // exist.
        if (!collapseRows.isEmpty()) {
            TreeEntryGrid grid = (TreeEntryGrid) getControl(KEY_TREE_ENTRY);
            grid.collapse(collapseRows.stream().mapToInt(Integer::valueOf).toArray());
        }
    }

    /**
     * 添加树结构的节点信息
     *
     * @param fieldsInds     字段集合，目前无用
     * @param billFieldsTree 单据树结构字段集合
     * @param parentRow      上一级的行数
     */
    private void buildTreeNode(List<Map<String, Object>> fieldsInds, List<Map<String, Object>> billFieldsTree, int parentRow) {
        // Hides entry and sub-entry nodes on the level it builds and, through the recursion, on
        // every level below it.
        buildTreeNode(fieldsInds, billFieldsTree, parentRow, false, false);
    }


}
