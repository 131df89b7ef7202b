/*
 * Drives a form for editing a filter condition in a FilterGrid, either a general condition or,
 * when the filterEntityNumber parameter is present, a grid print filter. beforeBindData builds the
 * grid's columns from the formid entity, drops columns that reference listed entities for users
 * who are not internal and, for grid filters, caches the names of time fields. afterBindData then
 * loads the JSON condition passed in, shows it and writes a readable description.
 * getFilterCondition relies on that cached time-field set to zero time values before FilterBuilder
 * runs. On OK the condition is validated, serialized and returned to the parent with the name and
 * dataGridId.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.print.core.utils.FilterUtil;
import kd.bos.service.ITimeService;
import kd.bos.service.ServiceFactory;

/**
 * 条件栏
 *
 */
public class FilterEdit extends AbstractFormPlugin {

	private static final String BOS_NOTEPRINT = "bos-noteprint";

	private static final String KEY_FFILTERGRID = "filtergridap";
	private static final String FORMID = "formid";

	private static final IUserService userService = ServiceFactory.getService(IUserService.class);
	/**
	 * Entity numbers whose reference columns are removed from the filter grid for users who are
	 * not internal; see hideFieldWhenExtUser.
	 */
	private static final Set<String> HIDE_FIELD_SET = new HashSet<>(2);
	static {
		HIDE_FIELD_SET.add("bd_supplier");
		HIDE_FIELD_SET.add("bd_bizpartner");
		HIDE_FIELD_SET.add("bos_user");
		HIDE_FIELD_SET.add("bos_org");
		HIDE_FIELD_SET.add("bd_customer");
		HIDE_FIELD_SET.add("bos_adminorg_structure");
		
		HIDE_FIELD_SET.add("srm_supplier");
		HIDE_FIELD_SET.add("perm_pswstrategy");
		HIDE_FIELD_SET.add("srm_imporvebillno");
		HIDE_FIELD_SET.add("pbd_certificationapplyno");
		HIDE_FIELD_SET.add("srm_aptitudebillno");
		
		HIDE_FIELD_SET.add("pds_tplconfig");
		HIDE_FIELD_SET.add("pur_bizperson");
		HIDE_FIELD_SET.add("bos_user_contacttype");
		HIDE_FIELD_SET.add("scp_bizperson");
		
		HIDE_FIELD_SET.add("pur_supuser");
		HIDE_FIELD_SET.add("bd_operatorgroup");
		HIDE_FIELD_SET.add("src_projectf7");
		HIDE_FIELD_SET.add("src_supplier");
		HIDE_FIELD_SET.add("pds_purdepart");
	
	} 
	
	@Override
	public void initialize() {
		// Both buttons are handled by key in click.
		addClickListeners("btnok");
		addClickListeners("btncancel");
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 如果是表格打印过滤条件，隐藏名称字段
		if (this.isGridFilter()) {
			this.getView().setVisible(false, "name");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object entityNumber = this.getView().getFormShowParameter().getCustomParams().get(FORMID);
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber.toString());
			EntityTypeUtil helper = new EntityTypeUtil();
			boolean isGridFilter = isGridFilter();
	        // The second argument is true only for non-grid filters, so the column set differs
	        // between the two modes.
	        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, !isGridFilter);
	        cols=hideFieldWhenExtUser(cols);

			if (isGridFilter) {
				String filterEntityNumber = (String) this.getView().getFormShowParameter()
						.getCustomParam("filterEntityNumber");
				cols = FilterUtil.hideFieldWhenDataLayOutFilter(filterEntityNumber, entityType, cols);

				// 取出时间字段名称集合
				Set<String> timeFieldSet = getTimeFieldSet(cols);
				// Stored as JSON in the page cache because getFilterCondition, called later from
				// afterBindData and click, reads it back instead of rebuilding the columns.
				this.getPageCache().put("timeFieldSet", SerializationUtils.toJsonString(timeFieldSet));
			}
	        
	        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FFILTERGRID);
	        filterGrid.setFilterColumns(cols);
	        filterGrid.setEntityNumber(entityNumber.toString());
		}

		// 获取名称显示属性
		Object name = this.getView().getFormShowParameter().getCustomParams().get("name");
		this.getModel().setValue("name", name);
	}

	/**
	 * 取出时间字段名称集合
	 * 
	 * @param cols
	 * @return
	 */
	private Set<String> getTimeFieldSet(List<Map<String, Object>> cols) {
		Set<String> timeFieldSet = new HashSet<>(16);
		for (Map<String, Object> map : cols) {
			// For example, columns {type: time, fieldName: t1} and {type: date, fieldName: d1}
			// yield the set {t1}.
			if ("time".equals(map.get("type"))) {
				timeFieldSet.add(String.valueOf(map.get("fieldName")));
			}
		}
		return timeFieldSet;
	}

	private boolean isGridFilter() {
		// Only the key's presence counts, so a null value still marks the form as a grid filter.
		return this.getView().getFormShowParameter().getCustomParams().containsKey("filterEntityNumber");
	}
	
	/**
	 * 隐藏外部用户选择的字段
	 * @param cols
	 * @return
	 */
	private List<Map<String, Object>> hideFieldWhenExtUser(List<Map<String, Object>> cols) {
		
		// 内部用户直接返回
		if(isInnerUser()) {
			return cols;
		}
		
		List<Map<String, Object>> newCols=new ArrayList<>(10);
		for(Map<String, Object> colMap : cols){
			// A column without entityId gives the text null, which is not in the set, so that
			// column is kept.
			String entityId = String.valueOf(colMap.get("entityId"));
			if(!HIDE_FIELD_SET.contains(entityId)){
				newCols.add(colMap);
			}
		}
		
		return newCols;
	
	}
	/**
	 * 判断当前用户是否为内部用户
	 * 
	 * @return
	 */
	private boolean isInnerUser() {
		List<Long> userId=new ArrayList<>(1);
        long currUserId = RequestContext.get().getCurrUserId();
        userId.add(currUserId);
		//key:用户id  value:对应用户的类型   100、300：内部用户，其它类型为外部用户
		Map<Long, Integer> userBaseTypeByIds = userService.getUserBaseTypeByIds(userId);
		Integer type = userBaseTypeByIds.get(currUserId);
		// A user missing from the returned map gives null, which becomes the text null and so
		// counts as not internal.
		return "100".equals(String.valueOf(type))||"300".equals(String.valueOf(type));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FFILTERGRID);
		FilterCondition filterCondition = loadFilter();
		// With no incoming condition the grid and the description are left as they are.
		if(filterCondition==null) {
			return;
		}

		// 拼接用于构建过滤条件的过滤条件
		FilterCondition toBuildFilterCondition = getFilterCondition(filterCondition);
		
		// The grid shows the original condition; only the description is built from the
		// time-zeroed copy.
		filterGrid.SetValue(filterCondition);

		Object formid = this.getView().getFormShowParameter().getCustomParams().get(FORMID);
		if (ObjectUtils.isEmpty(formid)) {
			return;
		}
        // 设置描述格式化后的字符串
        MainEntityType dataType = EntityMetadataCache.getDataEntityType((String) formid);

		filterGrid.getFilterGridState();
        FilterBuilder filterBuilder = new FilterBuilder(dataType, toBuildFilterCondition, false);

		filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
		filterBuilder.setUserService(this.getView().getService(kd.bos.service.IUserService.class));
        // A build failure is only reported; the description is still set from whatever the builder
        // holds.
        try {
        	filterBuilder.buildFilter(false);
		} catch (Exception ex) {
			getView().showErrorNotification(ex.getMessage());
		}

		// 设置描述字段
		getModel().setValue("description", filterBuilder.getFilterString());
		getView().updateView("description");
	}

	/**
	 * 拼接过滤条件
	 * 
	 * @param filterCondition
	 */
	private FilterCondition getFilterCondition(FilterCondition filterCondition) {

		if (filterCondition == null) {
			return null;
		}

		if (isGridFilter()) { //结构：{"filterRow" : [  {"fieldName" : "testdatefield","compareType" :   "!=","value" :  [...]    }  ]    }
			String timeFieldSetJson = this.getPageCache().get("timeFieldSet");
			// This reads the set cached by beforeBindData, so that method must have run first for
			// time values to be zeroed.
			Set<String> timeFieldSet = SerializationUtils.fromJsonString(timeFieldSetJson, Set.class);
			if (CollectionUtils.isEmpty(timeFieldSet)) {
				return filterCondition;
			}
			
			List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
			List<SimpleFilterRow> newFilterRow  = new ArrayList<>(filterRow.size());
			// Each row is cloned and its value list is replaced on the clone, so the condition
			// shown in the grid or returned to the parent keeps its real time values.
			for (SimpleFilterRow simpleFilterRow : filterRow) {
				SimpleFilterRow clone = simpleFilterRow.clone();
				if (timeFieldSet.contains(clone.getFieldName())) { //value结构   "value" :  [ { "id" : "5d6dd0c201a48180","value" :"1557900551000" } ]
					List<FilterValue> valueList = clone.getValue();
					List<FilterValue> newValueList = new ArrayList<>(valueList.size());
					// Ids are kept while every value becomes 0; a time-field row with two values
					// yields two values of 0 with the same ids.
					for (FilterValue filterValue : valueList) {
						FilterValue newValue = new FilterValue();
						newValue.setId(filterValue.getId());
						newValue.setValue("0"); //  将 时间戳  替换成0
						newValueList.add(newValue);
					}
					clone.setValue(newValueList);
				}

				newFilterRow.add(clone);
			}

			// Only filter rows are carried into the new condition; other properties of the input
			// are not copied.
			FilterCondition condition = new FilterCondition();
			condition.setFilterRow(newFilterRow);

			return condition;
		}

		return filterCondition;
	}

	@Override
	public void click(EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		switch (key.toLowerCase(Locale.getDefault())) {
		case "btnok":
			FilterCondition filterCondition = this.getFilter();

			// 判断过滤条件行，超过5条，不让保存
			if(isGridFilter() && filterCondition!=null) {
				List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
				// Six or more rows block saving and keep the form open.
				if(filterRow.size()>5) {
					this.getView().showTipNotification(
							ResManager.loadKDString("最大支持5个条件。", "FilterEdit_0", BOS_NOTEPRINT));
					return;
				}
			}

			// 构建对象
			FilterCondition toBuildFilterCondition = getFilterCondition(filterCondition);
	
			// 获取过滤条件描述
	        Object formid = this.getView().getFormShowParameter().getCustomParams().get(FORMID);
	        MainEntityType dataType = EntityMetadataCache.getDataEntityType((String) formid);

	        // The build only validates the condition; a failure shows the error and returns before
	        // anything is sent to the parent.
	        FilterBuilder filterBuilder = new FilterBuilder(dataType, toBuildFilterCondition, false);
	        try {
	        	filterBuilder.buildFilter(false);
			} catch (Exception ex) {
				getView().showErrorNotification(ex.getMessage());
				return;
			}
		
	        // 返回序列化后的字符串
			String filter = "";
			if (filterCondition != null) {
				filter = SerializationUtils.toJsonString(filterCondition);
			}
			
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("name", this.getModel().getValue("name"));
			para.put("condition", filter);

			Object dataGridId = this.getView().getFormShowParameter().getCustomParam("dataGridId");
			para.put("dataGridId", dataGridId);

			// The parent receives name, condition and dataGridId before the form closes.
			this.getView().returnDataToParent(para);
			this.getView().close();
			break;
		case "btncancel":
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取当前过滤条件
	 * 
	 * @return
	 */
	private FilterCondition getFilter() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FFILTERGRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

		FilterCondition condition = filterGridState.getFilterCondition();
		return condition;
	}

	/**
	 * 装载过滤条件
	 */
	private FilterCondition loadFilter() {
		Object condition = this.getView().getFormShowParameter().getCustomParams().get("condition");
		// A blank or absent condition parameter yields null, which afterBindData treats as nothing
		// to load.
		if (StringUtils.isNotBlank(condition)) {
			// 返回过滤条件用于初始化
			FilterCondition filterCondition = SerializationUtils.fromJsonString(condition.toString(),
					FilterCondition.class);
			return filterCondition;
		}

		return null;
	}

}
