/*
 * Loads the rows for one print data source of a multi-entity list, then lets a print plugin
 * replace them. getData picks a loader from the data source: the main entity's own query when the
 * source id equals the entity name, an associated query-entity list for source type "7", or a
 * referenced import entity for type "9". It loads nothing while no pkIds are set. The loaders turn
 * the key or associate value into a filter value, narrow the used fields to select names and query
 * through ORM. getRelateEntityObjs goes through queryData and copies DataSet rows into a newly
 * built row type.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.kingdee.bos.ctrl.common.variant.Variant;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.list.query.Mapper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang.StringUtils;

/**
 * 清单数据源的取数逻辑
 */
public class MultiEntityQueryDataProvider extends BaseDataProvider {

    private static final long serialVersionUID = 1L;

    /**
     * 无参构造函数
     */
    public MultiEntityQueryDataProvider() {
        // this constructor is necessary
    }

    /**
     * @param pageId
     *            页面ID
     * @param mainEntityType
     *            数据源对应的实体对象
     * @param customFieldsMap
     *            后台插件自定义字段
     * @param pluginProxy
     *            后台插件
     */
    public MultiEntityQueryDataProvider(String pageId, MainEntityType mainEntityType, Map<String, Set<String>> customFieldsMap,
        PrintServicePluginProxy pluginProxy) {
        // Page id, entity type, custom fields and plugin proxy are handed to BaseDataProvider; the
        // getters used below read them back from there.
        super(pageId, mainEntityType, customFieldsMap, pluginProxy);
    }

    /**
     * @param pageId
     *            页面ID
     * @param mainEntityType
     *            数据源对应的实体对象
     * @param customFieldsMap
     *            后台插件自定义字段
     * @param pluginProxy
     *            后台插件
     * @param customDynamicObjectTypes
     *            用户自定义的动态对象类型
     */
    public MultiEntityQueryDataProvider(String pageId, MainEntityType mainEntityType,
        Map<String, Set<String>> customFieldsMap, PrintServicePluginProxy pluginProxy,
        Map<String, DynamicObjectType> customDynamicObjectTypes) {
        // Same as the four-argument form, plus the per-data-source custom types that getData
        // passes to the plugin event.
        super(pageId, mainEntityType, customFieldsMap, pluginProxy, customDynamicObjectTypes);
    }

    /**
     * Returns an empty list when pkIds are null or empty, or when no loader matches, unless the
     * plugin supplies rows. The source-id match is tested before dsType, so a source named after
     * the main entity always uses getQueryEntityObjs, whatever its type.
     */
    @Override
    public List<DynamicObject> getData(R1PrintDataSource dataSource) throws Exception {
        List<DynamicObject> dataEntities = new ArrayList<>();
        if (getPkIds() != null && !getPkIds().isEmpty()) {
            String entityName = getMainEntityType().getName();
            if (entityName.equals(dataSource.getId())) {
                dataEntities = this.getQueryEntityObjs(dataSource);
            } else if ("7".equals(dataSource.getDsType())) {
                dataEntities = this.getRelateEntityObjs(dataSource);
            } else if ("9".equals(dataSource.getDsType())) {
                dataEntities = this.getRefImportEntityObjs(dataSource);
            }
        }

        // The plugin receives the loaded rows and the pkIds. Its list is taken only when non-null
        // and non-empty, so returning an empty list cannot clear the rows.
        if (getPluginProxy() != null) {
            // A data source with no entry in the map gives null custom fields.
            Set<String> customFields = getCustomFieldsMap().get(dataSource.getId());
            Map<String, DynamicObjectType> customDynamicObjectTypes = getCustomDynamicObjectTypes();
            DynamicObjectType dynamicObjectType = null;
            // Custom types are optional; without them the event gets a null type.
            if (customDynamicObjectTypes != null) {
                dynamicObjectType = customDynamicObjectTypes.get(dataSource.getId());
            }
            CustomPrintDataEntitiesArgs customArgs = new CustomPrintDataEntitiesArgs(this, getPageId(), null, dataSource.getId(), customFields, null, false, dynamicObjectType);
            customArgs.setPkIds(this.getPkIds());
            customArgs.setDataEntities(dataEntities);
            getPluginProxy().fireCustomPrintDataEntities(customArgs);
            if (customArgs.getDataEntities() != null && !customArgs.getDataEntities().isEmpty()) {
                dataEntities = customArgs.getDataEntities();
            }

        }
        return dataEntities;
    }

  public List<DynamicObject> getQueryEntityObjs(R1PrintDataSource dataSource) {
        List<DynamicObject> results = new ArrayList<DynamicObject>();
        // The main entity type must be a QueryEntityType, or the cast throws. Only the first pkId
        // is used, so one call loads one record.
        QueryEntityType queryEntity = (QueryEntityType) this.getMainEntityType();
        QueryBuilder qBuilder = new QueryBuilder();
        QFilter filter = null;
        QFilter[] filters = new QFilter[1];
        // pkIds are stored as strings, so they must be converted to the key's SQL type before
        // filtering; for example "1001" becomes the Long 1001 for a BIGINT key. Any other key type
        // keeps the string value.
        int dbType = queryEntity.getPrimaryKey().getDbType();
        Object fkValue = null;
        if (dbType == java.sql.Types.BIGINT) {
            fkValue = Long.valueOf((String) this.getPkIds().get(0));
        } else if (dbType == java.sql.Types.INTEGER) {
            fkValue = Integer.valueOf((String) this.getPkIds().get(0));
        } else {
            fkValue = (String) this.getPkIds().get(0);
        }
        filter = new QFilter(queryEntity.getPrimaryKey().getName(), "=", fkValue);
        filters[0] = filter;
        qBuilder.setFilters(filters);
        qBuilder.setEntityName(queryEntity.getEditEntityName());

        // The primary key is always selected, and the set drops duplicates. For example, used
        // fields [id, billno] with key id select "id" and "billno" once each, in no fixed order.
        Set<String> newUsedField = new HashSet<>(dataSource.getUsedFields().size());
        // 防止缺失主键字段
        newUsedField.add(queryEntity.getPrimaryKey().getName());
        for (String uf : dataSource.getUsedFields()) {
            newUsedField.add(uf);
        }
        String selectFields = String.join(",", newUsedField);

        Set<String> unionFilterFields = dataSource.getUnionFields();
        // When union fields exist, they become the select list. The key and used fields are added
        // into the set returned by getUnionFields.
        if (unionFilterFields != null) {
            unionFilterFields.addAll(newUsedField);
            String unionSelectFields = unionFilterFields.stream().collect(Collectors.joining(","));
            selectFields = unionSelectFields;
        }

        ORM orm = ORM.create();
        // Registers the query entity type under the edit entity name, so the query below resolves
        // that name to it.
        orm.setDataEntityType(queryEntity.getEditEntityName(), queryEntity);
        DynamicObjectCollection queryDatas = orm.query(queryEntity.getEditEntityName(), selectFields, filters);
        results = queryDatas.stream().collect(Collectors.toList());
        return results;
    }

    /**
     * 动态列表的取数逻辑
     * @param dataSource
     */
    public List<DynamicObject> getRelateEntityObjs(R1PrintDataSource dataSource) {
        List<DynamicObject> results = new ArrayList<>();
        // The entity comes from the data source's queryEntityId, not from the main entity type.
        QueryEntityType queryEntity = (QueryEntityType) EntityMetadataCache.getDataEntityType(dataSource.getQueryEntityId());
        QueryBuilder qBuilder = new QueryBuilder();
        QFilter filter = null;
        QFilter[] filters = new QFilter[1];

        R1PrintDataParameter parms = dataSource.getAssociateParameter();

        // The value is converted by the query entity's primary-key SQL type, but the filter is on
        // the associate field. For example, a BIGINT key turns value "42" into 42L.
        int dbType = queryEntity.getPrimaryKey().getDbType();
        Object fkValue = "";
        if (dbType == java.sql.Types.BIGINT) {
            fkValue = Long.valueOf(parms.getValue().toString());
        } else if (dbType == java.sql.Types.INTEGER) {
            fkValue = Integer.valueOf(parms.getValue().toString());
        } else {
            fkValue = parms.getValue().toString();
        }
        filter = new QFilter(parms.getAssociateField(), "=", fkValue);
        filters[0] = filter;
        qBuilder.setFilters(filters);
        qBuilder.setEntityType(queryEntity);

        Set<String> newUsedField = new HashSet<>();
        // 防止缺失主键字段
        newUsedField.add(queryEntity.getPrimaryKey().getName());
        // Only dotted used fields are kept, cut after the first dot: "entry.qty" gives "qty",
        // "a.b.c" gives "b.c", and a bare "qty" is dropped.
        for (String uf : dataSource.getUsedFields()) {
            if (uf.contains(".")) {
                newUsedField.add(StringUtils.substringAfter(uf, "."));
            }
        }

        String selectFields = String.join(",", newUsedField);
        qBuilder.setSelectFields(selectFields);

        // The row type is built from the same names that were selected, so columns can be matched
        // to properties below.
        DynamicObjectType dt = this.createEntityType("queryet", newUsedField);

        // try-with-resources closes the DataSet after all rows are copied. Columns are matched to
        // properties by name once, before the row loop; a column with no property is left out of
        // every row.
        try (DataSet ds = this.queryData(qBuilder);) {
            RowMeta rowMeta = ds.getRowMeta();
            int n = rowMeta.getFieldCount();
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
        return results;
    }


    /**
     * The builder's entity type must be a QueryEntityType. Its filters are appended to the list
     * from getQFilter and passed to ORM together. The caller must close the returned DataSet, as
     * getRelateEntityObjs does.
     */
    public DataSet queryData(QueryBuilder queryBuilder) {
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
     * 单据列表中引入数据源的取数逻辑
     * 
     * @param dataSource
     */
    private List<DynamicObject> getRefImportEntityObjs(R1PrintDataSource dataSource) {
        String dataSourceId = dataSource.getId();
        // A source id such as "bill:2" selects entity "bill"; anything after the first colon is
        // ignored.
        if (dataSource.getId().contains(":")) {
            dataSourceId = StringUtils.substringBefore(dataSource.getId(), ":");
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(dataSourceId);
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        Object fkValue = null;
        // Only an associate field named exactly "id" is converted by the key's SQL type; any other
        // field takes the raw parameter value.
        if (parms.getAssociateField().equals("id")) {
            int dbType = entityType.getPrimaryKey().getDbType();
            if (dbType == java.sql.Types.BIGINT) {
                fkValue = Long.valueOf(parms.getValue().toString());
            } else if (dbType == java.sql.Types.INTEGER) {
                fkValue = Integer.valueOf(parms.getValue().toString());
            } else {
                fkValue = parms.getValue().toString();
            }
        } else {
            fkValue = parms.getValue();
        }
        // A Variant is unwrapped, and a wrapped DynamicObject is replaced by its primary key. Any
        // other value, including a converted id, ends as its string form, so 42L becomes "42".
        if (fkValue instanceof Variant) {
            fkValue = ((Variant) fkValue).getValue();
            if (fkValue instanceof DynamicObject) {
                fkValue = ((DynamicObject) fkValue).getPkValue();
            }
        } else {
            fkValue = fkValue.toString();
        }
        Set<String> newUsedFields = new HashSet<>();
        // Same dotted-field trimming as in getRelateEntityObjs.
        for (String uf : dataSource.getUsedFields()) {
            if (uf.contains(".")) {
                newUsedFields.add(StringUtils.substringAfter(uf, "."));
            }
        }
        String selectFields = String.join(",", newUsedFields);

        String associateField = parms.getAssociateField();
        // An associate field such as "x&y" is filtered on "y", the text after the first "&".
        if(associateField.contains("&")) {
            associateField = StringUtils.substringAfter(associateField, "&");
        }
        
        ORM orm = ORM.create();
        FilterCondition filterCondition = dataSource.getFilterCondition();
        // Two filters are applied: the "in" match on the associate field, and the one
        // FilterBuilder builds from the data source's filter condition for this entity.
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter(associateField, "in", fkValue);
        FilterBuilder filterBuilder =  new FilterBuilder(entityType, filterCondition, true);
        filterBuilder.buildFilter(true);
        filters[1] =  filterBuilder.getQFilter();
        
        return orm.query(entityType.getName(), selectFields, filters);
    }
}
