/*
 * Static helpers behind the print designer's data-source editing, all sharing the `types` map,
 * which links a data source type code to the entity or form id used to read or edit its data.
 * `toDynamicObject` and `toDynamicObjectJson` convert between `DynamicObject` and JSON.
 * `getFieldTree` finds a data source by number in the view's "ds" custom parameter, deserializes
 * its "data" JSON against the entity picked by its "type", and turns the rows of one entry into a
 * two-level tree. `getFilterEntity` reads form metadata, collects the keys of fields under the
 * first report filter container, keeps only those entity metadata items, and builds a tree with a
 * filter-field branch plus, when a report tree control exists, a join branch.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportTreeAp;

/**
 * 自定义数据集的工具类
 */
public class CustomDataSourceHelper {
    /**
     * Type codes read from a data source's "type" value; each one is a key of `types`, which gives
     * the entity used to deserialize that source's data.
     */
    protected static final String TYPE_ENTITY = "1";
    // 表数据源（实体）
    protected static final String TYPE_CUSTOM = "2";
    // 表数据源（自定义）
    protected static final String TYPE_JOIN = "3";
    // 表数据源（关联）
    private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    // bos设计器国际化目录

    protected static Map<String, String> types = new HashMap<String, String>();

    static {
        // Filled once when the class loads; `getEntityId` returns null for any code not put here,
        // for example "4".
        types.put("1", "ide_editdatasource");
        types.put("3", "ide_dsrelationship");
        types.put("2", "ide_editcustomdatasource");
    }

    protected static String getEntityId(String type) {
        return types.get(type);
    }

    /**
     * The binder is tied to `entityType`, so `value` must be JSON written for that same type, such
     * as the output of `toDynamicObjectJson`.
     */
    protected static DynamicObject toDynamicObject(String value, MainEntityType entityType) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        return (DynamicObject) jser.deserializeFromString(value, null);
    }

    /**
     * The binder is built from the object's own type, so no entity type has to be passed in, and
     * the result is in the form that `toDynamicObject` reads back.
     */
    protected static String toDynamicObjectJson(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
    }

    /**
     * 关联实体字段树形结构
     *
     * @param dsNumber 数据集编码
     */
    protected static TreeNode getFieldTree(IFormView view, String dsNumber, String entryName) {
        // Null is returned when `dsNumber` is null or no data source in the view's "ds" list has
        // that number.
        Map<String, String> ds = getDS(view, dsNumber);
        if (ds == null)
            return null;
        // The stored type code picks the entity through `types`, and the stored "data" JSON is
        // deserialized against that entity.
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId(ds.get("type")));
        DynamicObject data = toDynamicObject(ds.get("data"), type);
        // `entryName` selects which entry collection of the data source lists the fields; each row
        // supplies a "fieldname" id and a "displayname" text.
        DynamicObjectCollection selectEntry = data.getDynamicObjectCollection(entryName);

        // 数据集节点下挂字段节点，共两级
        TreeNode dsNode = new TreeNode();
        // The root id is the data source number and every child's parent id is set to it; source
        // "ds1" with rows "f1" and "f2" gives ds1 with children f1 and f2.
        dsNode.setId(data.getString("number"));
        dsNode.setText(data.getString("name"));
        dsNode.setIsOpened(true);
        for (DynamicObject sel : selectEntry) {
            TreeNode node = new TreeNode();
            node.setId(sel.getString("fieldname"));
            node.setText(sel.getString("displayname"));
            node.setParentid(dsNode.getId());
            dsNode.addChild(node);
        }
        return dsNode;
    }

    /**
     * 实体字段树形结构
     *
     * @param entityId 实体编码
     */
    protected static TreeNode getFieldTreeNode(String entityId) {
        // The entity number is first turned into a metadata id, and that id is used to read the
        // entity metadata.
        String id = MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        TreeNode root = entityMetadataUtil.getFieldList(entityMeta, entityMeta.getName().getLocaleValue());
        // Clearing the parent id makes the returned node stand as a top-level root.
        root.setParentid(null);
        root.setExpend(true);
        return root;
    }

    /**
     * 过滤字段的树形结构
     *
     * @param ctx 实体元数据（第0项）与表单元数据（第1项）
     */
    protected static TreeNode getFilterEntity(List<List<Map<String, Object>>> ctx) {
        // Index 1 of `ctx` holds the form metadata and index 0 holds the entity metadata items;
        // the index is built before any control lookups.
        FormMetadata meta = FormMetadataUtil.getFormMetadata(ctx.get(1));
        meta.createIndex();
        List<ComboItem> its = getFilterFieldItems(meta);
        // Filter field keys go into a set so that each entity item can be checked by key in
        // constant time.
        Set<String> filterFields = new HashSet<>(16);
        for (ComboItem it : its) {
            filterFields.add(it.getValue());
        }

        List<Map<String, Object>> fieldFields = new ArrayList<Map<String, Object>>(10);
        List<Map<String, Object>> entityMeta = ctx.get(0);
        //entityMeta.get(0) 是获得头部 标识符 的相关的map
        fieldFields.add(entityMeta.get(0));
        // Only items whose "Key" matches a filter control key are kept, so the tree below lists
        // just the filter fields.
        for (Map<String, Object> entityItem : entityMeta) {
            String key = (String) entityItem.get("Key");
            if (filterFields.contains(key))
                fieldFields.add(entityItem);
        }
        // Builds entity metadata from the trimmed item list; the head tree node made from it
        // therefore shows only filter fields.
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(fieldFields);
        entityMetadata.createIndex();
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();

        TreeNode root = new TreeNode();
        // A root with an empty id holds the filter branch and the optional join branch side by
        // side.
        root.setId("");

        TreeNode filterFieldNode = entityMetadataUtil.getHeadTreeNode(entityMetadata, entityMetadata.getName().getLocaleValue());
        filterFieldNode.setText(ResManager.loadKDString("过滤字段", "CustomDataSourceHelper_0", BOS_DESIGNER_PLUGIN));
        filterFieldNode.setParentid(null);
        filterFieldNode.setExpend(true);
        filterFieldNode.setIsOpened(true);
        root.addChild(filterFieldNode);

        // The join branch is added only when a `ReportTreeAp` appears among the form's items.
        ControlAp<?> joinEntity = getJoinControlAp(meta);
        if (joinEntity != null) {
            TreeNode joinNode = new TreeNode();
            joinNode.setId("JOIN_NODE");
            joinNode.setText(ResManager.loadKDString("关联字段", "CustomDataSourceHelper_1", BOS_DESIGNER_PLUGIN));
            joinNode.setExpend(true);
            joinNode.setIsOpened(true);

            TreeNode joinFieldNode = new TreeNode();
            // This fixed id marks the placeholder that stands for the node selected in the report
            // tree.
            joinFieldNode.setId("$SELECTED_NODE");
            joinFieldNode.setText(ResManager.loadKDString("选中节点", "CustomDataSourceHelper_2", BOS_DESIGNER_PLUGIN));
            joinNode.addChild(joinFieldNode);
            root.addChild(joinNode);
        }
        return root;
    }

    /**
     * Returns the first `ReportTreeAp` found directly in `meta.getItems()`, without looking inside
     * containers.
     */
    private static ControlAp<?> getJoinControlAp(FormMetadata meta) {
        for (ControlAp<?> ap : meta.getItems()) {
            if (ap instanceof ReportTreeAp) {
                return ap;
            }
        }
        return null;
    }

    /**
     * 获得报表过滤类别的控件
     *
     * @param meta 表单元数据
     */
    protected static List<ComboItem> getFilterFieldItems(FormMetadata meta) {
        // Only the first filter container found is scanned; if there is none, the result is an
        // empty list.
        ContainerAp<?> filterAp = getReportFilterAp(meta.getItems());
        List<ComboItem> fieldList = new ArrayList<ComboItem>();
        if (filterAp != null) {
            findFilterFieldAp(filterAp, fieldList);
        }
        return fieldList;
    }

    /**
     * Walks depth-first in item order: a `FieldAp` or `FilterColumnAp` becomes an item whose value
     * is the control key and whose caption is its name, another container is searched recursively,
     * and any other control is skipped.
     */
    private static void findFilterFieldAp(ContainerAp<?> contAp, List<ComboItem> fieldList) {
        for (ControlAp<?> ap : contAp.getItems()) {
            if (ap instanceof FieldAp || ap instanceof FilterColumnAp) {
                ComboItem it = new ComboItem();
                it.setValue(ap.getKey());
                it.setCaption(ap.getName());
                fieldList.add(it);
            } else if (ap instanceof ContainerAp) {
                findFilterFieldAp((ContainerAp<?>) ap, fieldList);
            }
        }
    }

    /**
     * 获得报表过滤分类控件
     */
    private static ContainerAp<?> getReportFilterAp(List<ControlAp<?>> apList) {
        // Depth-first search in which the first `ReportFilterAp` or `FilterContainerAp` reached
        // wins, whether at the top level or nested inside containers.
        for (ControlAp<?> ap : apList) {
            if (ap instanceof ReportFilterAp || ap instanceof FilterContainerAp) {
                return (ContainerAp<?>) ap;
            } else if (ap instanceof ContainerAp) {
                ContainerAp<?> found = getReportFilterAp(((ContainerAp<?>) ap).getItems());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Scans the list of maps passed to the form as "ds" and returns the first one whose "number"
     * equals `dsNumber`.
     */
    private static Map<String, String> getDS(IFormView view, String dsNumber) {
        if (dsNumber == null)
            return null;
        FormShowParameter showParameter = view.getFormShowParameter();
        List<Map<String, String>> dsList = (List<Map<String, String>>) showParameter.getCustomParam("ds");
        for (Map<String, String> ds : dsList) {
            if (ds.get("number").equals(dsNumber)) {
                return ds;
            }
        }
        return null;
    }
}
