/*
 * Builds a picker form that lists every data source a print template element can bind to, and
 * sends the chosen one back to the parent designer. When new data is created, it reads the entity
 * id, bind type, custom sources and referenced query sources from the "context" show parameter. It
 * then fills the "datasource" entry grid with one row per source, each with a name, key, type code
 * and optional custom number, in this order: custom sources, model-specific sources, then
 * referenced query or import areas. OK or a double-click returns the focused row as two property
 * updates for the parent, and reset returns an empty value.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Registered as its own row-click listener so that double-clicking a grid row acts like OK.
 */
public class BindDataSourcePlugin extends AbstractFormPlugin implements RowClickEventListener {

	/**
	 * Key of the entry grid control, also used as the entry name when rows are created and
	 * counted.
	 */
	private static final String DATA_SOURCE = "datasource";

	private static final String DATA_SOURCE_NAME = "datasourcename";

	private static final String DATA_SOURCE_KEY = "datasourcekey";

	private static final String DATA_SOURCE_TYPE = "datasourcetype";

	/**
	 * Grid field filled only for rows that come from referenced query or import areas, which carry
	 * a "customnumber".
	 */
	private static final String DATA_SOURCE_CUSNUM = "customnumber";

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	private static final String NUMBER = "number";

	private static final String CONTEXT = "context";

	/**
	 * The custom show-parameter keys here, ITEM_ID through PROPERTY_NAME, are read from the
	 * opening parameters and echoed back unchanged in the returned property updates.
	 */
	private static final String ITEM_ID = "itemId";

	private static final String META_TYPE = "metaType";

	private static final String PROPERTY_NAME = "propertyName";

	private static final String VALUE = "value";

	@Override
	public void initialize() {

		// Every one of these buttons ends in click(), which closes the view after its action.
		this.addClickListeners(new String[]{"btnok", "btncancel", "btnreset"});

		// The cast assumes the "datasource" control is a grid, since row-click listeners are only
		// available there.
		AbstractGrid grid = (AbstractGrid) getView().getControl(DATA_SOURCE);

		grid.addRowClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 从上下文参数获取单据Id
		String entityId = getCurrentEntityId();

		// Without an entity id nothing can be listed, so the form shows a tip, closes, and skips
		// all row building.
		if (StringUtils.isBlank(entityId)) {

			getView().showTipNotification(
					ResManager.loadKDString("找不到对应单据", "BindDataSourcePlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));

			getView().close();

			return;

		}

		EntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);

		// Parsed once here and used twice: to avoid a duplicate report query row, and for the rows
		// appended at the end.
		List<Map<String, Object>> refQueryentities = getRefQueryEntity();

		FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);

		// A bind type of "combination" suppresses both the custom sources and the approval
		// workflow sources.
		String bindType = getBindType();

		// 自定义数据源
		if (!("combination".equals(bindType))) {

			addCustomDs();

		}

		// 报表模型
		if ("ReportFormModel".equals(formMeta.getModelType())) {

			// Stays empty when no report list holds a query data source, and then no query row is
			// added.
			String queryEntityId = "";

			// 解析报表取报表查询实体
			List<ControlAp<?>> lstItems = formMeta.getRootAp().getItems();

			// Only the direct children of the root are scanned, and the loop does not stop early,
			// so the last ReportListAp with a query data source decides the id.
			for (ControlAp<?> ctlAp : lstItems) {

				if (ctlAp instanceof ReportListAp) {

					QueryDataSource querDataSource = ((ReportListAp) ctlAp).getQueryDataSource();

					if (querDataSource != null) {

						queryEntityId = ((ReportListAp) ctlAp).getQueryDataSource().getDataSourceId();
					}
				}
			}

			// 报表查询实体加到数据源
			if (StringUtils.isNotEmpty(queryEntityId)) {

				EntityType queryEntityType = EntityMetadataCache.getDataEntityTypeById(queryEntityId);

				// If the report query entity is also listed as a referenced query source, it is
				// skipped here because the final loop adds it with its custom number; adding it
				// here too would list it twice.
				if (refQueryentities != null && (!refQueryentities.isEmpty())) {

					Optional<Map<String, Object>> opt = refQueryentities.stream()
							.filter(p -> p.get(NUMBER).equals(queryEntityType.getName())).findAny();

					if (!opt.isPresent()) {

						List<Map<String, Object>> queryEntryList = this.getQueryEntryInfo(queryEntityType);

						this.addEntityDs(queryEntryList);

					}

				} else {

					List<Map<String, Object>> queryEntryList = this.getQueryEntryInfo(queryEntityType);

					this.addEntityDs(queryEntryList);

				}

			}

			// 构造报表模型主实体数据

			IDataModel model = this.getModel();

			// The report itself becomes a type "1" row keyed by the main entity name and labeled
			// with the form's name, placed after any query row.
			int idx = model.createNewEntryRow(DATA_SOURCE);

			model.setValue(DATA_SOURCE_KEY, mainEntityType.getName(), idx);
			model.setValue(DATA_SOURCE_NAME, formMeta.getName(), idx);
			model.setValue(DATA_SOURCE_TYPE, "1", idx);

		} else if ("QueryListModel".equals(formMeta.getModelType())) {

			// 构造列表模型主实体数据

			List<Map<String, Object>> entryList = this.getMainEntryInfo(mainEntityType);

			this.addEntityDs(entryList);

		} else // 业务实体模型
		{

			// List models take only the main entry rows; business entity models continue below
			// with workflow and attachment sources.
			List<Map<String, Object>> entryList = this.getMainEntryInfo(mainEntityType);

			this.addEntityDs(entryList);

			// 审批流数据源
			if (!("combination".equals(bindType)) && !"DynamicFormModel".equals(formMeta.getModelType())) {

				addApproveLineDs();

				addApproveActivityDs(entityId);

			}

			// 查询单据是否有附件组件
			List<ControlAp<?>> lstItems = formMeta.getItems();

			// Only the items returned by getItems are checked, and the loop stops at the first
			// attachment panel found.
			boolean hasAttachPanel = Boolean.FALSE;

			for (ControlAp<?> ctlAp : lstItems) {
				if (ctlAp instanceof AttachmentPanelAp) {
					hasAttachPanel = Boolean.TRUE;
					break;
				}

			}

			// 有附件组件才返回附件列表数据源
			if (hasAttachPanel) {

				addAttachDs();

			}

		}

		// 查询区域实体
		if (refQueryentities != null && (!refQueryentities.isEmpty())) {

			// Each referenced source gets its own row; an entity that resolves to a
			// QueryEntityType becomes a type "7" row, and anything else is treated as an import
			// area.
			for (Map<String, Object> mp : refQueryentities) {

				String queryEntityNumber = (String) mp.get(NUMBER);

				EntityType queryEntityType = EntityMetadataCache.getDataEntityType(queryEntityNumber);

				List<Map<String, Object>> queryEntryList = null;

				// 查询区域
				if (queryEntityType instanceof QueryEntityType) {

					queryEntryList = this.getQueryEntryInfo(queryEntityType, mp);

				} else // 导入区域
				{

					queryEntryList = this.getImportEntryInfo(mp);

				}

				this.addEntityDs(queryEntryList);

			}

		}

	}

	/**
	 * Returns a one-row list for an import area, typed "9" and keyed by the source's number.
	 */
	private List<Map<String, Object>> getImportEntryInfo(Map<String, Object> mp) {

		List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();

		// 实体节点
		Map<String, Object> etMap = new LinkedHashMap<String, Object>();
		String sourceName = "";

		// The display name comes from "alias" when present, otherwise from "name"; either is
		// expected to be a map of localized strings.
		Object alias = mp.get("alias");

		if (alias == null) {
			alias = mp.get("name");
		}

		// Only the "zh_CN" entry of that map is used as the row name.
		sourceName = (String) ((Map<String, Object>) alias).get("zh_CN");

		etMap.put(DATA_SOURCE_NAME, sourceName);
		etMap.put(DATA_SOURCE_TYPE, "9"); // 导入区域
		etMap.put(DATA_SOURCE_KEY, mp.get(NUMBER));
		etMap.put(DATA_SOURCE_CUSNUM, mp.get(DATA_SOURCE_CUSNUM));

		entryList.add(etMap);

		return entryList;

	}

	/**
	 * Appends one grid row per map in the given order; an empty list adds nothing.
	 */
	private void addEntityDs(List<Map<String, Object>> entryList) {

		IDataModel model = this.getModel();

		if (!entryList.isEmpty()) {

			// The rows are created in one batch, and the returned indexes line up with entryList
			// positions, so j always equals i.
			int[] indexs = model.batchCreateNewEntryRow(DATA_SOURCE, entryList.size());

			int j = 0;

			for (int i = 0; i < indexs.length; i++) {

				Map<String, Object> map = entryList.get(j);

				model.setValue(DATA_SOURCE_NAME, map.get(DATA_SOURCE_NAME), indexs[i]);
				model.setValue(DATA_SOURCE_KEY, map.get(DATA_SOURCE_KEY), indexs[i]);
				model.setValue(DATA_SOURCE_TYPE, map.get(DATA_SOURCE_TYPE), indexs[i]);

				// Rows without a custom number leave that cell untouched rather than writing null.
				if (map.get(DATA_SOURCE_CUSNUM) != null) {

					model.setValue(DATA_SOURCE_CUSNUM, map.get(DATA_SOURCE_CUSNUM), indexs[i]);
				}
				j++;
			}
		}

	}

	// 增加审批节点数据源
	private void addApproveActivityDs(String entityId) {

		// The workflow service is looked up by entity number, so the id is converted first.
		String entityNumber = MetadataDao.getNumberById(entityId);

		Collection<Map<String, Object>> approveActivities = WorkflowServiceHelper.getPrintMetaEntityNumber(entityNumber);

		// A single type "8" row is added only when the service reports at least one entry for this
		// entity; the row never lists the entries themselves.
		if (!approveActivities.isEmpty()) {

			IDataModel model = this.getModel();

			int idx = model.createNewEntryRow(DATA_SOURCE);

			model.setValue(DATA_SOURCE_KEY, "workflow.activity", idx);
			model.setValue(DATA_SOURCE_NAME,
					ResManager.loadKDString("审批节点", "BindDataSourcePlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]), idx);
			model.setValue(DATA_SOURCE_TYPE, "8", idx);

		}

	}

	/**
	 * Adds one fixed type "10" row keyed "attachpanel". It is called only when the form has an
	 * attachment panel.
	 */
	private void addAttachDs() {

		IDataModel model = this.getModel();

		int idx = model.createNewEntryRow(DATA_SOURCE);

		model.setValue(DATA_SOURCE_KEY, "attachpanel", idx);
		model.setValue(DATA_SOURCE_NAME,
				ResManager.loadKDString("附件面板", "PrintBindDataSourceConverter_3", BOS_DESIGNER_PLUGIN, new Object[0]), idx);
		model.setValue(DATA_SOURCE_TYPE, "10", idx);

	}

	// 增加审批线路数据源
	private void addApproveLineDs() {

		// Adds one fixed type "4" row keyed "workflow.approveline". It runs for business entity
		// models that are neither "combination" bound nor DynamicFormModel.
		IDataModel model = this.getModel();

		int idx = model.createNewEntryRow(DATA_SOURCE);

		model.setValue(DATA_SOURCE_KEY, "workflow.approveline", idx);
		model.setValue(DATA_SOURCE_NAME,
				ResManager.loadKDString("审批线路", "BindDataSourcePlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]), idx);
		model.setValue(DATA_SOURCE_TYPE, "4", idx);

	}

	// 添加自定义数据源
	private void addCustomDs() {

		// Each custom entry maps "dsname" to the row name and "dsnumber" to the row key, and every
		// such row is typed "5".
		IDataModel model = this.getModel();

		List<Map<String, Object>> customDs = getCustomDataSource();

		if (customDs != null && !customDs.isEmpty()) {

			int[] index = model.batchCreateNewEntryRow(DATA_SOURCE, customDs.size());

			for (int i = 0; i < index.length; i++) {

				Map<String, Object> map = customDs.get(i);

				model.setValue(DATA_SOURCE_NAME, map.get("dsname"), index[i]);
				model.setValue(DATA_SOURCE_KEY, map.get("dsnumber"), index[i]);
				model.setValue(DATA_SOURCE_TYPE, "5", index[i]);

			}

		}

	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {

		// Assumes only buttons are registered for clicks; the key decides the action.
		Button btn = (Button) evt.getSource();

		String key = btn.getKey();

		// Cancel and unknown keys return nothing, but the view is still closed below.
		switch (key) {
		case "btnok":
			this.returnData();
			break;
		case "btnreset":
			this.reset();
			break;
		case "btncancel":
		default:
			break;
		}

		this.getView().close();

	}

	/**
	 * Single clicks only move the focused row; choosing happens on OK or double-click.
	 */
	@Override
	public void entryRowClick(RowClickEvent event) {

	}

	/**
	 * Unlike OK, this calls returnDataToDesigner without first checking row counts, relying on the
	 * double-clicked row being current.
	 */
	@Override
	public void entryRowDoubleClick(RowClickEvent event) {

		returnDataToDesigner();
		this.getView().close();

	}

	/**
	 * If the grid is empty or has no focused row, OK closes the form without returning anything to
	 * the parent.
	 */
	private void returnData() {

		if (this.getModel().getEntryRowCount(DATA_SOURCE) > 0) {

			if (this.getModel().getEntryCurrentRowIndex(DATA_SOURCE) >= 0) {

				returnDataToDesigner();

			}

		}

	}

	/**
	 * Sends an empty alias and a null value, which returnDataToDesigner turns into value "" so the
	 * parent's binding is cleared.
	 */
	private void reset() {

		returnDataToDesigner("", null);

	}

	/**
	 * The cast requires a MainEntityType. All entities are walked in the order the map yields
	 * them, and each becomes one row keyed by its name.
	 */
	private List<Map<String, Object>> getMainEntryInfo(EntityType entityType) {

		List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();

		MainEntityType mainType = (MainEntityType) entityType;

		Map<String, EntityType> entities = mainType.getAllEntities();

		for (EntityType et : entities.values()) {

			Map<String, Object> map = new LinkedHashMap<>();

			// Main entities get type "1"; other entities are entries, typed "3" when they are
			// SubEntryType and "2" otherwise.
			if (et instanceof MainEntityType) {

				if (et instanceof QueryEntityType) {

					map.put(DATA_SOURCE_NAME, et.getName());
					map.put(DATA_SOURCE_TYPE, "1");
					map.put(DATA_SOURCE_KEY, et.getName());

					entryList.add(map);

					// A query-type main entity ends the walk at once; the rows collected so far
					// plus this one are returned, and later entities are ignored.
					return entryList;

				} else {

					map.put(DATA_SOURCE_NAME,
							ResManager.loadKDString("单据头", "BindDataSourcePlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]));
					map.put(DATA_SOURCE_TYPE, "1");

				}

			} else {

				// Entry rows use the display name, while the header row uses a fixed localized
				// label.
				map.put(DATA_SOURCE_NAME, et.getDisplayName().toString());

				if (et instanceof SubEntryType) {

					map.put(DATA_SOURCE_TYPE, "3");

				} else {

					map.put(DATA_SOURCE_TYPE, "2");

				}

			}

			map.put(DATA_SOURCE_KEY, et.getName());

			entryList.add(map);

		}

		return entryList;
	}

	/**
	 * Produces a single type "7" row for a query entity, labeled by its display name and keyed by
	 * its name.
	 */
	private List<Map<String, Object>> getQueryEntryInfo(EntityType entityType, Map<String, Object> mp) {

		List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();

		QueryEntityType type = (QueryEntityType) entityType;

		Map<String, Object> mainEtMap = new LinkedHashMap<String, Object>();

		mainEtMap.put(DATA_SOURCE_NAME, type.getDisplayName().toString());
		mainEtMap.put(DATA_SOURCE_TYPE, "7");
		mainEtMap.put(DATA_SOURCE_KEY, type.getName());

		// Only referenced sources pass a map; the custom number is copied from it, and the copy is
		// null if the key is missing.
		if (mp != null) {
			mainEtMap.put(DATA_SOURCE_CUSNUM, mp.get(DATA_SOURCE_CUSNUM));
		}

		entryList.add(mainEtMap);

		return entryList;

	}

	/**
	 * Used for the report query entity, which has no referenced entry and so gets no custom
	 * number.
	 */
	private List<Map<String, Object>> getQueryEntryInfo(EntityType entityType) {

		return this.getQueryEntryInfo(entityType, null);

	}

	/**
	 * Returns the "BindType" of the first map in the context, or null when no context is given.
	 */
	private String getBindType() {

		String currentEntityId = null;

		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
				.getCustomParam(CONTEXT);

		if (context != null && !context.isEmpty()) {

			List<Map<String, Object>> items = null;
			// With two or more context lists the bind type is read from the second list; otherwise
			// from the first.
			if (context.size() > 1) {
				items = context.get(1);
			} else {
				items = context.get(0);
			}

			if (items.get(0) != null) {

				currentEntityId = (String) (items.get(0).get("BindType"));

			}

		}

		return currentEntityId;

	}

	/**
	 * Returns "EntityId" from the first map of the first context list, or null when there is no
	 * context, so afterCreateNewData can close the form.
	 */
	private String getCurrentEntityId() {

		String currentEntityId = null;

		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
				.getCustomParam(CONTEXT);

		if (context != null && !context.isEmpty()) {

			List<Map<String, Object>> items = context.get(0);

			if (items.get(0) != null) {

				currentEntityId = (String) (items.get(0).get("EntityId"));

			}

		}

		return currentEntityId;

	}

	/**
	 * Returns null, not an empty list, when the context or the "RefQueryDataSource" entry is
	 * absent; callers check both null and empty.
	 */
	private List<Map<String, Object>> getRefQueryEntity() {

		List<Map<String, Object>> queryDataSource = null;

		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
				.getCustomParam(CONTEXT);

		if (context != null && !context.isEmpty()) {

			List<Map<String, Object>> items = context.get(0);

			if (items.get(0) != null && items.get(0).get("RefQueryDataSource") != null) {

				// The entry is stored as JSON text and is parsed here into a list of maps. Each
				// map is expected to hold "number" and, for some sources, "customnumber", "alias"
				// or "name".
				queryDataSource = (List<Map<String, Object>>) SerializationUtils
						.fromJsonString(items.get(0).get("RefQueryDataSource").toString(), List.class);

			}

		}

		return queryDataSource;

	}

	/**
	 * Returns the "dsentry" list from the "CustomDataSource" JSON object, or an empty list when
	 * there is no context or the string is blank.
	 */
	private List<Map<String, Object>> getCustomDataSource() {

		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
				.getCustomParam(CONTEXT);

		if (context != null && !context.isEmpty()) {

			List<Map<String, Object>> dataSource = context.get(0);

			if (dataSource != null && !dataSource.isEmpty() && dataSource.get(0) != null) {

				String custDs = (String) dataSource.get(0).get("CustomDataSource");

				if (StringUtils.isNotBlank(custDs)) {

					Map<String, Object> custDsMap = (Map<String, Object>) SerializationUtils
							.fromJsonString(custDs, Map.class);

					// If the JSON has no "dsentry" key this returns null, which addCustomDs treats
					// the same as an empty list.
					List<Map<String, Object>> dsEntrys = (List<Map<String, Object>>) custDsMap.get("dsentry");

					return dsEntrys;

				}

			}

		}

		// An empty list lets addCustomDs skip row creation without a null check.
		return Collections.emptyList();

	}

	/**
	 * Both maps reuse the itemId and metaType the form was opened with, so the parent can apply
	 * them to the same element.
	 */
	private void returnDataToDesigner(String name, Object value) {

		List<Map<String, Object>> paras = new ArrayList<>();

		Map<String, Object> param = new HashMap<>();

		param.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		param.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		param.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));

		// A null or empty value becomes "" rather than JSON. For example, reset passes null and
		// the parent receives value "" with alias "".
		if (ObjectUtils.isEmpty(value)) {
			param.put(VALUE, "");
		} else {
			param.put(VALUE, SerializationUtils.toJsonString(value));
		}

		param.put("alias", name);

		paras.add(param);

		// The second update always clears the element's "BindField" property, since a field chosen
		// for the old data source no longer applies.
		Map<String, Object> bindFieldProperty = new HashMap<>();

		bindFieldProperty.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		bindFieldProperty.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		bindFieldProperty.put(PROPERTY_NAME, "BindField");
		bindFieldProperty.put(VALUE, "");

		paras.add(bindFieldProperty);

		// The parent receives a list of two property updates: the chosen property with its alias
		// first, then BindField.
		this.getView().returnDataToParent(paras);

	}

	/**
	 * Packs the focused row's key, type, name and custom number into one map. The row name doubles
	 * as the alias sent with it.
	 */
	private void returnDataToDesigner() {

		int focusRow = this.getModel().getEntryCurrentRowIndex(DATA_SOURCE);

		String dsKey = (String) this.getModel().getValue(DATA_SOURCE_KEY, focusRow);
		String dsType = (String) this.getModel().getValue(DATA_SOURCE_TYPE, focusRow);
		String dsName = (String) this.getModel().getValue(DATA_SOURCE_NAME, focusRow);
		// This stays null for rows that were never given a custom number, and is sent as null
		// under "cuskey".
		String dsCusKey = (String) this.getModel().getValue(DATA_SOURCE_CUSNUM, focusRow);

		Map<String, Object> values = new HashMap<>();

		values.put("key", dsKey);
		values.put("type", dsType);
		values.put("name", dsName);
		values.put("cuskey", dsCusKey);

		returnDataToDesigner(dsName, values);

	}

}
