/*
 * Supplies rows for print data sources of a report. getData loads rows through an ORM query only
 * for data sources of type "7", then, when a plugin proxy is set, passes the list to the plugin,
 * which may replace it. The query path turns the report's filter items into QFilters: each item is
 * matched to a data-source field through the report filter field config, its value is converted to
 * strings, and the result is combined with the report's common filter and the entity type's own
 * filters. Result rows are copied into DynamicObjects whose type is built from the data source's
 * used fields.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryBuilder;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.Mapper;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 报表类型数据源处理
 */
public class ReportDataProvider extends BaseDataProvider {

	public ReportDataProvider() {
		super();
	}

	public ReportDataProvider(String pageId, MainEntityType mainEntityType, Map<String, Set<String>> customFieldsMap,
			PrintServicePluginProxy pluginProxy) {
		super(pageId, mainEntityType, customFieldsMap, pluginProxy);
	}

	public ReportDataProvider(String pageId, MainEntityType mainEntityType, Map<String, Set<String>> customFieldsMap,
			PrintServicePluginProxy pluginProxy, Map<String, DynamicObjectType> customDynamicObjectTypes) {
		super(pageId, mainEntityType, customFieldsMap, pluginProxy, customDynamicObjectTypes);
	}

	@Override
	public List<DynamicObject> getData(R1PrintDataSource dataSource) throws Exception {
		List<DynamicObject> dataEntities = new ArrayList<>();
		// Only type "7" sources are queried here; every other type starts with an empty list and
		// gets rows only if a plugin fills them.
		if ("7".equals(dataSource.getDsType())) {
			dataEntities = getQueryEntityObjs(dataSource);
		}

		if (getPluginProxy() != null) {
			boolean isMainDs = false;
			if ("1".equals(dataSource.getDsType())) {
				isMainDs = true;
			}
			QFilter filter = null;
			R1PrintDataParameter parms = dataSource.getAssociateParameter();
			// With an associate parameter, the plugin receives an equality filter on the associate
			// field, with the value as a string or null.
			if (parms != null) {
				Object fkValue = (parms.getValue() == null) ? null : parms.getValue().toString();
				filter = new QFilter(parms.getAssociateField(), "=", fkValue);
			}
			Set<String> customFields = getCustomFieldsMap().get(dataSource.getId());
			Map<String, DynamicObjectType> customDynamicObjectTypes = getCustomDynamicObjectTypes();
			DynamicObjectType dynamicObjectType = null;
			if (customDynamicObjectTypes != null) {
				dynamicObjectType = customDynamicObjectTypes.get(dataSource.getId());
			}
			// The plugin receives the first primary key as its single id and also receives the
			// full list through setPkIds.
			Object pkId = null;
			if (this.getPkIds() != null && !this.getPkIds().isEmpty()) {
				pkId = this.getPkIds().get(0);
			}
			CustomPrintDataEntitiesArgs customArgs = new CustomPrintDataEntitiesArgs(this, this.getPageId(), pkId,
					dataSource.getId(), customFields, filter, isMainDs, dynamicObjectType);
			customArgs.setPkIds(this.getPkIds());
			customArgs.setDataEntities(dataEntities);
			// The context is set before firing so the plugin sees the main entity type; the list
			// it leaves in the args is the returned result.
			getPluginProxy().setContext(this.getMainEntityType());
			getPluginProxy().fireCustomPrintDataEntities(customArgs);
			dataEntities = customArgs.getDataEntities();
		}

		return dataEntities;
	}

	/**
	 * Returns an empty list when no report query parameter is set; otherwise the filters and
	 * select fields come from the report parameter and the data source.
	 */
	private List<DynamicObject> getQueryEntityObjs(R1PrintDataSource dataSource) {
		List<DynamicObject> results = new ArrayList<>();
		if (this.getQueryParam() != null) {
			ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder();
			MainEntityType qyeryEntityType = EntityMetadataCache.getDataEntityType(dataSource.getId());
			String queryEntityId = MetadataDao.getIdByNumber(dataSource.getId(), MetaCategory.Form);
			List<QFilter> queryDataSourceFilter = getQueryDataSourceFilter(this.getQueryParam(), queryEntityId,
					qyeryEntityType);

			reportQueryBuilder.setFilters(queryDataSourceFilter.toArray(new QFilter[0]));
			reportQueryBuilder.setEntityType(qyeryEntityType);
			// Only used fields that contain a dot are selected, with the text after the dot kept,
			// so "src.amount" becomes "amount" and undotted names are dropped; the set removes
			// duplicates.
			Set<String> newUsedField = new HashSet<>();
			for (String uf : dataSource.getUsedFields()) {
				if (uf.contains(".")) {
					newUsedField.add(StringUtils.substringAfter(uf, "."));
				}
			}
			String fieldStr = String.join(",", newUsedField);
			reportQueryBuilder.setSelectFields(fieldStr);

			DynamicObjectType dt = createEntityType("queryet", newUsedField);
			// try-with-resources closes the DataSet even if copying a row fails.
			try (DataSet ds = queryData(reportQueryBuilder)) {

				RowMeta rowMeta = ds.getRowMeta();
				int n = rowMeta.getFieldCount();
				// Column-to-property matches are resolved once per result column, so each row is
				// copied by index without name lookups; columns with no matching property are
				// skipped.
				List<Mapper> mappers = new ArrayList<>(n);
				for (int i = 0; i < n; i++) {
					IDataEntityProperty property = dt.getProperty(rowMeta.getField(i).getName());
					if (property != null) {
						Mapper mapper = new Mapper();
						mapper.index = i;
						mapper.property = property;
						mappers.add(mapper);
					}
				}
				for (Row row : ds) {
					DynamicObject obj = new DynamicObject(dt);
					for (Mapper mp : mappers) {
						mp.property.setValueFast(obj, row.get(mp.index));
					}
					results.add(obj);
				}
			}

		}

		return results;
	}

	/**
	 * The builder's entity type must be a QueryEntityType or the cast throws ClassCastException;
	 * its own filters and the builder's filters are applied together with AND-free list
	 * concatenation passed to the ORM query.
	 */
	public DataSet queryData(ReportQueryBuilder queryBuilder) {
		QueryEntityType qet = (QueryEntityType) queryBuilder.getEntityType();
		List<QFilter> filters = qet.getQFilter();
		for (QFilter qFilter : queryBuilder.getFilters()) {
			filters.add(qFilter);
		}
		ORM orm = ORM.create();
		return orm.queryDataSet(this.getClass().getName(), qet.getName(), queryBuilder.getSelectFields(),
				filters.toArray(new QFilter[0]), queryBuilder.getOrderBys());
	}

	/**
	 * Combines the per-item filters with the report's common filter for this entity id, if there
	 * is one.
	 */
	private List<QFilter> getQueryDataSourceFilter(ReportQueryParam queryParam, String entityId,
			MainEntityType entityType) {
		List<QFilter> qfilters = getQFilter(queryParam, entityType, entityId);
		QFilter commFilter = queryParam.getFilter().getCommFilter(entityId);
		if (commFilter != null) {
			qfilters.add(commFilter);
		}
		return qfilters;
	}

	private List<QFilter> getQFilter(ReportQueryParam queryParam, MainEntityType entityType, String entityId) {
		List<QFilter> qfilter = new ArrayList<>();
		FilterInfo filter = queryParam.getFilter();
		// With no filter items the FilterBuilder is skipped and an empty list is returned, so only
		// the common filter can apply.
		if (filter.getFilterItems().isEmpty()) {
			return qfilter;
		}
		FilterBuilder filterBuilder = new FilterBuilder(entityType);
		for (FilterItemInfo f : filter.getFilterItems()) {
			ReportFilterField reportFilterField = findDataSourceField(f.getPropName(), entityId,
					queryParam.getReportFilterFieldConfig());
			// An item contributes a filter only when the config maps its property name to this
			// data source with a non-empty field name.
			if (reportFilterField != null && !StringUtils.isEmpty(reportFilterField.getFieldName())) {
				setFilterField(f, filterBuilder, entityType, reportFilterField);
			}
		}
		filterBuilder.buildFilter();
		return filterBuilder.getQFilters();
	}

	/**
	 * Returns the first config entry whose key and data source id both match, or null when none
	 * does.
	 */
	private ReportFilterField findDataSourceField(String fieldKey, String entityId,
			ReportFilterFieldConfig reportFilterFieldConfig) {
		for (ReportFilterField reportFilterField : reportFilterFieldConfig.getReportFilterFields()) {
			if (fieldKey.equals(reportFilterField.getKey()) && entityId.equals(reportFilterField.getDataSourceId())) {
				return reportFilterField;
			}
		}
		return null;
	}

	private void setFilterField(FilterItemInfo filterItemInfo, FilterBuilder filterBuilder, MainEntityType entityType,
			ReportFilterField reportFilterField) {
		String fieldName = reportFilterField.getFieldName();
		// The field must exist on the entity type even when the item value is null, because the
		// check runs before the null test.
		FilterField filterField = FilterField.create(entityType, fieldName);
		if (filterField == null) {
			throw new KDBizException(BosErrorCode.fieldNotExist, fieldName);
		}
		// A compare type set in the config overrides the compare type chosen on the filter item.
		String compareTypeId = StringUtils.isNotEmpty(reportFilterField.getCompareTypeId())
				? reportFilterField.getCompareTypeId()
				: filterItemInfo.getCompareType();
		Object filterVal = filterItemInfo.getValue();
		if (filterVal == null) {
			return;
		}
		// A single DynamicObject filters by its primary key, turned into a string, with the chosen
		// compare type.
		if (filterVal instanceof DynamicObject) {
			filterVal = ((DynamicObject) filterVal).getPkValue();
			List<Object> valueList = new ArrayList<>();
			valueList.add(filterVal.toString());
			filterBuilder.addFilterField(fieldName, compareTypeId, "", "", valueList, "");
		} else if (filterVal instanceof DynamicObjectCollection) {
			List<Object> pkValues = new ArrayList<>();
			for (DynamicObject dynamicObject : (DynamicObjectCollection) filterVal) {
				pkValues.add(dynamicObject.getPkValue().toString());
			}
			// A collection always uses IN over the string primary keys of its members, ignoring
			// the chosen compare type.
			filterBuilder.addFilterField(fieldName, CompareTypeEnum.IN.getId(), "", "", pkValues, "");
		} else if ((filterVal instanceof String && !StringUtils.isEmpty((String) filterVal))
				|| !(filterVal instanceof String)) {
			List<Object> valueList = new ArrayList<>();
			valueList.add(filterVal);
			List<Object> filterValueList = getFilterValueList(filterField, valueList);
			filterBuilder.addFilterField(fieldName, compareTypeId, "", "", filterValueList, "");
		}
	}

	private List<Object> getFilterValueList(FilterField filterField, List<Object> valueList) {
		List<Object> newValueList = new ArrayList<>();
		// A DateTimeProp that is not a DateProp is formatted with date and time, a DateProp with
		// the date only, and anything else with toString; SimpleDateFormat.format accepts only
		// Date or Number values and throws IllegalArgumentException for others.
		if (filterField.getFieldProp() instanceof DateTimeProp && !(filterField.getFieldProp() instanceof DateProp)) {
			SimpleDateFormat longTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (Object value : valueList) {
				newValueList.add(longTimeFormat.format(value));
			}
		} else if (filterField.getFieldProp() instanceof DateTimeProp) {
			SimpleDateFormat shortTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
			for (Object value : valueList) {
				newValueList.add(shortTimeFormat.format(value));
			}
		} else {
			for (Object value : valueList) {
				newValueList.add(value.toString());
			}
		}
		return newValueList;
	}

}
