/*
 * Loads the rows behind each print data source and formats their decimal values for printing.
 * getData first lets the plugin proxy cancel loading, then routes by data source id or type code
 * to a loader: workflow approval line, workflow node, attachment panel, query entity, referenced
 * entity, or the main entity's header, entry or sub-entry. The header, entry and sub-entry loaders
 * widen the select list through extendFilterFields, run the cached type parsers through
 * parseSpecialField and pass rows to rebuildFormatedObjects, which rounds decimals and adds
 * original-value, symbol and code properties. Whatever a loader returns, the plugin proxy may
 * replace before getData returns.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.ctrl.common.variant.SyntaxErrorException;
import com.kingdee.bos.ctrl.common.variant.Variant;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSortItem;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.kingdee.bos.ctrl.reportone.r1.print.engine.exception.R1PrintDataException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.list.query.Mapper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.typeparse.AbstractTypeParser;
import kd.bos.print.typeparse.TypeParserFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.workflow.api.IWorkflowService;

/**
 * The type Query data provider.
 */
public class QueryDataProvider extends BaseDataProvider {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(QueryDataProvider.class);

    /**
     * Caches the type parsers built by parseSpecialField, keyed by entity name; an entry is built
     * once per provider instance and reused by every later call for that entity.
     */
    private Map<String, List<AbstractTypeParser>> parserMap = new HashMap(16);

    /**
     * Shared helper used by the referenced-entity path to list an entity's properties and to
     * expand and format the loaded objects.
     */
    private QueryDataProviderHelper queryDataProviderHelper = QueryDataProviderHelper.getInstance();

    /**
     * Instantiates a new Query data provider.
     */
    public QueryDataProvider(){}

    /**
     * Instantiates a new Query data provider.
     *
     * @param pageId           the page id
     * @param mainEntityType   the main entity type
     * @param customFieldsMap  the custom fields map
     * @param pluginProxy      the plugin proxy
     */
    public QueryDataProvider(String pageId, MainEntityType mainEntityType, Map<String, Set<String>> customFieldsMap, PrintServicePluginProxy pluginProxy) {
        super(pageId, mainEntityType,customFieldsMap,pluginProxy);
    }


    /**
     * Instantiates a new Query data provider.
     *
     * @param pageId                    the page id
     * @param mainEntityType            the main entity type
     * @param customFieldsMap           the custom fields map
     * @param pluginProxy               the plugin proxy
     * @param customDynamicObjectTypes  the custom dynamic object types
     */
    public QueryDataProvider(String pageId, MainEntityType mainEntityType, Map<String, Set<String>> customFieldsMap, PrintServicePluginProxy pluginProxy, Map<String, DynamicObjectType> customDynamicObjectTypes) {
        super(pageId, mainEntityType, customFieldsMap, pluginProxy, customDynamicObjectTypes);
    }

    /**
     * Gets data.
     *
     * @param dataSource the data source
     * @return the data
     * @throws Exception the exception
     */
    @Override
    public List<DynamicObject> getData(R1PrintDataSource dataSource) throws Exception {
        // Starts with an empty list, so a cancelled load or a data source that no branch matches
        // still reaches the plugin step below with an empty list.
        List<DynamicObject> dataEntities = new ArrayList<>();
        boolean isCancelLoadData = false;
        // A before-load plugin can set cancel; the loaders are then skipped, but the custom-data
        // plugin event further down still fires, so a plugin can supply every row itself.
        if (this.getPluginProxy() != null) {
            BeforeLoadDataArgs bargs = new BeforeLoadDataArgs(false, dataSource.getId());
            this.getPluginProxy().fireBeforeLoadData(bargs);
            isCancelLoadData = bargs.isCancel();
        }
        if (!isCancelLoadData) {
            // The three fixed ids are checked before the type codes "7" and "9", and any other
            // data source is treated as the main entity header or one of its entries.
            if (dataSource.getId().equals("workflow.approveline")) {
                log.info("打印： 按审批线路打印，开始读取数据");
                // The approval line loader reads its entity number from queryEntityId, so it is
                // set to the main entity name here whenever a main entity type exists.
                if(this.getMainEntityType()!=null) {
                    dataSource.setQueryEntityId(this.getMainEntityType().getName());
                }
                dataEntities = getApproveLineObjs(dataSource);
            } else if (dataSource.getId().equals("attachpanel")) {
                dataEntities = getAttachPanelObjs(dataSource);
            } else if (dataSource.getId().equals("workflow.activity")) {
                log.info("打印： 按节点打印，开始读取数据");
                dataEntities = this.getWorkflowActivityObjs(dataSource);
            } else if ("7".equals(dataSource.getDsType())) {
                dataEntities = getQueryEntityObjs(dataSource);
            } else if ("9".equals(dataSource.getDsType())) {
                dataEntities = this.getRefEntityObjs(dataSource);
            } else {
                // The main-entity path needs at least one primary key and a non-empty alias on the
                // main entity type; otherwise the list stays empty.
                if (getPkIds() != null && !getPkIds().isEmpty() &&
                        StringUtils.isNotEmpty(this.getMainEntityType().getAlias())) {
                    // An id equal to the main entity name means the header; any other id is looked
                    // up as a property of the main entity and is handled as an entry or sub-entry.
                    if (this.getMainEntityType().getName().equals(dataSource.getId())) {
                        // For a query entity type a loading failure is logged and the empty list
                        // is kept, while for any other type the exception propagates out of
                        // getData.
                        if (this.getMainEntityType() instanceof QueryEntityType) {
                            try {
                                dataEntities = getMainEntityObjs(dataSource);
                            } catch (Exception e) {
                                log.error("查询实体加载数据异常", e);
                            }
                        } else {
                        	dataEntities = getMainEntityObjs(dataSource);
                        }
                    } else {
                    	// An id that names no property loads nothing; a found property that is not
                    	// a SubEntryProp is cast to EntryProp.
                    	IDataEntityProperty prop = this.getMainEntityType().findProperty(dataSource.getId());
                    	if (prop != null) {
                            if (prop instanceof SubEntryProp) {
                            	dataEntities = getSubEntityObjs(dataSource, (SubEntryProp) prop);
                            } else {
                            	dataEntities = getEntityObjs(dataSource, (EntryProp) prop);
                            }
                        }
                    }
                }
            }
        }
        if (getPluginProxy() != null) {
            boolean isMainDs = false;
            // Only type code "1" marks the data source as the main one for the plugin.
            if ("1".equals(dataSource.getDsType())) {
                isMainDs = true;
            }
            QFilter filter = null;
            R1PrintDataParameter parms = dataSource.getAssociateParameter();
            // With an associate parameter the plugin gets an equality filter on the associate
            // field, using the value's string form, or null when the value is null.
            if(parms!=null) {
                Object fkValue = (parms.getValue() == null ? null : parms.getValue().toString());
                filter = new QFilter(parms.getAssociateField(),
                        "=", fkValue);
            }
            Set<String> customFields = (Set) this.getCustomFieldsMap().get(dataSource.getId());
            Map<String,DynamicObjectType> customDynamicObjectTypes = this.getCustomDynamicObjectTypes();
            DynamicObjectType dynamicObjectType = null;
            if(customDynamicObjectTypes!=null) {
                dynamicObjectType = customDynamicObjectTypes.get(dataSource.getId());
            }
            CustomPrintDataEntitiesArgs customArgs = null;
            Object pkId =null;
            // Only the first primary key is passed as the single pk, while the full key list is
            // set separately on the args.
            if (getPkIds() != null && !getPkIds().isEmpty()) {
                pkId = getPkIds().get(0);
            }
            customArgs = new CustomPrintDataEntitiesArgs(this, this.getPageId(), pkId,
                        dataSource.getId(), customFields, filter, isMainDs,dynamicObjectType);
            customArgs.setPkIds(this.getPkIds());
            customArgs.setDataEntities(dataEntities);
            this.getPluginProxy().setContext(getMainEntityType());
            // The plugin sees the loaded rows and may replace them; whatever list it leaves in the
            // args is what getData returns.
            this.getPluginProxy().fireCustomPrintDataEntities(customArgs);
            dataEntities = customArgs.getDataEntities();
        }
        return dataEntities;
    }


    /**
     * Loads the rows of a referenced entity data source, filtered by the associate field and the data source's filter condition.
     */
    @SuppressWarnings("unchecked")
    private List<DynamicObject> getRefEntityObjs(R1PrintDataSource dataSource) throws Exception {
        // The entity number is the id part before any colon, so an id such as "refent:1" loads
        // entity "refent".
        List<DynamicObject> result = new ArrayList<>();
        String dataSourceId = dataSource.getId();
        if (dataSource.getId().contains(":")) {
            dataSourceId = StringUtils.substringBefore(dataSource.getId(), ":");
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(dataSourceId);
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        Object fkValue;
        // When the associate field is the primary key, the raw value is parsed by the key's SQL
        // type: BIGINT to Long, INTEGER to Integer, anything else to String.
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
        // A Variant is unwrapped and a DynamicObject inside it is reduced to its primary key; any
        // other non-null value, including a number parsed just above, becomes its string form here
        // and is typed again once the associate field is resolved.
        if (fkValue instanceof Variant) {
            fkValue = ((Variant) fkValue).getRealValue();
            if (fkValue instanceof DynamicObject) {
                fkValue = ((DynamicObject) fkValue).getPkValue();
            }
        } else if (fkValue != null) {
            fkValue = fkValue.toString();
        }

        // Property map of the entity, used to decide which used fields name real, queryable
        // properties.
        HashMap<String, IDataEntityProperty> propertyMap = queryDataProviderHelper.getAllProperties(entityType);

        Set<String> newUsedFields = new HashSet<>();
        Set<String> queryFieldSet = new HashSet<>();
        List<FmtField> fmtFields = new ArrayList<>();
        // Each used field has the form "<source>.<path>"; the path without the source prefix goes
        // to newUsedFields for building results, while queryFieldSet only receives names found in
        // the property map. Fields with no dot are ignored entirely.
        for (String uf : dataSource.getUsedFields()) {
            if (uf.contains(".")) {
                String str = StringUtils.substringAfter(uf, ".");
                newUsedFields.add(str);
                // Paths that are not properties are shortened from the right. Trace: "org.name.en"
                // is missing, so it becomes "org.name"; if that is missing too, it becomes "org."
                // with the trailing dot kept, and that string is looked up once more below.
                if (!propertyMap.containsKey(str) && str.contains(".")) {
                    str = str.substring(0, str.lastIndexOf("."));
                    if (!propertyMap.containsKey(str) && str.contains(".")) {
                        str = str.substring(0, str.lastIndexOf(".") + 1);
                    }
                }
                if (propertyMap.containsKey(str)) {
                    queryFieldSet.add(str);
                    IDataEntityProperty property = propertyMap.get(str);
                    // Decimal fields other than print counts get a FmtField for number formatting,
                    // and their control property, when named, is queried as well so the formatter
                    // can read it from the rows.
                    if (property instanceof DecimalProp && !(property instanceof PrintCountProp)) {
                        DecimalProp decimalProp = (DecimalProp) property;
                        FmtField fmtField = new FmtField(property, property.getName(), decimalProp.getControlPropName());
                        fmtFields.add(fmtField);
                        if (StringUtils.isNotBlank(decimalProp.getControlPropName())) {
                            queryFieldSet.add(decimalProp.getControlPropName());
                        }
                    }
                    // Item class fields need their type field in the query; the type field name is
                    // qualified with the parent's name when the property has a parent.
                    if (property instanceof ItemClassProp) {
                        ItemClassProp itemClassProp = (ItemClassProp) property;
                        String typePropName = itemClassProp.getTypePropName();
                        if (property.getParent() != null) {
                            typePropName = property.getParent().getName() + "." + typePropName;
                        }
                        queryFieldSet.add(typePropName);
                    }
                }
                // Sequence fields are added under their full name including the source prefix, and
                // only when the property map holds that full name.
                if (uf.contains(".seq")) {
                    if (propertyMap.containsKey(uf)) {
                        queryFieldSet.add(uf);
                    }
                }
            }
        }

        // An associate field of the form "a&b" uses only the part after the ampersand, e.g.
        // "src&billid" filters on "billid".
        String associateField = parms.getAssociateField();
        if (associateField.contains("&")) {
            associateField = StringUtils.substringAfter(associateField, "&");
        }
        // The value is typed by the associate field's SQL type: BIGINT, INTEGER, DECIMAL or
        // string; an associate property that is not a FieldProp leaves the value unchanged. A
        // parse failure, or a null value reaching toString, is caught and logged, and the method
        // then returns an empty list.
        DynamicProperty associate = entityType.getProperty(associateField);
        try {
            if (associate instanceof FieldProp) {
                int dbType = ((FieldProp) associate).getDbType();
                if (dbType == java.sql.Types.BIGINT) {
                    fkValue = Long.valueOf(fkValue.toString());
                } else if (dbType == java.sql.Types.INTEGER) {
                    fkValue = Integer.valueOf(fkValue.toString());
                } else if (dbType == java.sql.Types.DECIMAL) {
                    fkValue = new BigDecimal(fkValue.toString());
                } else {
                    fkValue = fkValue.toString();
                }
            }
        } catch (Exception e) {
            fkValue = null;
            log.error(e.getMessage());
        }
        if (fkValue == null) {
            return new ArrayList<>();
        }
        // The main org field is queried whenever the entity defines one; "<org>.id" and "<org>"
        // are added to the output fields only when "<org>.id" was not already present.
        String mainOrg = entityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrg)) {
            queryFieldSet.add(mainOrg);
            String key = mainOrg + ".id";
            if (newUsedFields.add(key)) {
                newUsedFields.add(mainOrg);
            }
        }
        // The basedata version-control field, when the entity has one, is added to the queried
        // fields.
        String versionControl = AclAdapter.getBasedataVersionService().getVersionControl(entityType);
        if (StringUtils.isNotBlank(versionControl)) {
            queryFieldSet.add(versionControl);
        }
        FilterCondition filterCondition = dataSource.getFilterCondition();
        // The array has one slot for the associate "in" filter and a second only when the data
        // source has a filter condition, which FilterBuilder turns into a QFilter against this
        // entity.
        QFilter[] filters = new QFilter[filterCondition != null ? 2 : 1];
        filters[0] = new QFilter(associateField, "in", fkValue);
        if (filterCondition != null) {
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, true);
            filterBuilder.buildFilter(true);
            filters[1] = filterBuilder.getQFilter();
        }

        String queryFields = String.join(",", queryFieldSet);
        // loadFromCache returns objects keyed by primary key, reading the comma-joined query field
        // set.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityType.getName(), queryFields, filters);
        Lang printLang = getPrintLang(this.getMainEntityType().getName());
        for(DynamicObject dynamicObject : dataMap.values()){
            // Each loaded object is expanded into a list by the helper, and a collection typed
            // with a clone of the first item's type lets NumberFormatProvider read control fields
            // from these rows and the loaded object. Formatted, parsed lists are appended in the
            // order the map yields its objects.
            List<DynamicObject> list = this.queryDataProviderHelper.toListDynamicObject(dynamicObject);
            DynamicObjectCollection collection = new DynamicObjectCollection((DynamicObjectType)list.get(0).getDynamicObjectType().clone(), null);
            collection.addAll(list);
            NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, collection, dynamicObject);
            list = queryDataProviderHelper.buildRefEntityResult(list, newUsedFields, printLang, numberFormatProvider);
            parseSpecialField(queryFieldSet, list, entityType);
            result.addAll(list);
        }
        return result;
    }

    /**
     * Loads header rows of the main entity for the provider's primary keys, or a single row when
     * there are none, orders them as the keys were given, runs the special-field parsers and
     * returns formatted copies; the unformatted collection is stored with setDataEntities.
     */
    private List<DynamicObject> getMainEntityObjs(R1PrintDataSource dataSource) throws R1PrintDataException {
        List<DynamicObject> results = null;

        ORM orm = ORM.create();
        Lang printLang = getPrintLang(this.getMainEntityType().getName());
        orm.hint().setLang(printLang);
        List<DynamicObject> objs = new ArrayList<>();

        // Union fields are added to the set returned by getUsedFields, then extendFilterFields
        // adds the helper fields for currency, org, basedata names and similar.
        Set<String> tempField = dataSource.getUsedFields();
        tempField.addAll(dataSource.getUnionFields());
        Set<String> filterFields = extendFilterFields(tempField);
        String mainOrg = this.getMainEntityType().getMainOrg();

        // The main org field and, when present, the version-control field are added to the
        // selection.
        if (StringUtils.isNotEmpty(mainOrg) && !filterFields.contains(mainOrg)) {
            filterFields.add(this.getMainEntityType().getMainOrg());
        }
        String versionControl = AclAdapter.getBasedataVersionService().getVersionControl(this.getMainEntityType());
        if (StringUtils.isNotBlank(versionControl)) {
            filterFields.add(versionControl);
        }
        // With keys, every row matching "id in keys" is read and "id" is forced into the
        // selection; without keys, queryOne with a null filter is used and its result is added to
        // the list as is, even when null.
        if (getPkIds() != null && !getPkIds().isEmpty()) {
            QFilter[] filters = new QFilter("id", "in", getPkIds()).toArray();
            filterFields.add("id");
            String selectFields = filterFields.stream().collect(Collectors.joining(","));
            log.info("对于源单据的单据头字段进行orm查询，被查询的有以下字段  ：" + selectFields);
            objs = orm.query(this.getMainEntityType().getName(), selectFields, filters);
        } else {
            String selectFields = filterFields.stream().collect(Collectors.joining(","));
            log.info("对于源单据的单据头字段进行orm查询，被查询的有以下字段  ：" + selectFields);
            DynamicObject oneObject = orm.queryOne(this.getMainEntityType().getName(), selectFields, null);
            objs.add(oneObject);
        }
        try {
            List<Object> idList = this.getPkIds();
            // keep the order of the requested primary keys
            Collections.sort(objs, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else {
                        // Null rows sort first; other rows compare by the index of their key in
                        // the key list, so keys [30, 10, 20] give rows in that order. Any
                        // exception while sorting is only logged, leaving the query order.
                        int s1index = idList.indexOf(o1.getPkValue());
                        int s2index = idList.indexOf(o2.getPkValue());
                        return s1index > s2index ? 1 : -1;
                    }
                }
            });
        } catch (Exception ex) {
            log.error("列表打印排序错误：" + ex);
        }

        DynamicObjectCollection col;
        try {
            // The collection's type is a clone of the main entity type, and the formatting step
            // below works on a further clone of that type.
            col = new DynamicObjectCollection((DynamicObjectType) this.getMainEntityType().clone(), null);
        } catch (CloneNotSupportedException e) {
            throw new KDException(e, BosErrorCode.bOS, new Object[]{e.getMessage()});
        }
        col.addAll(objs);
        parseSpecialField(dataSource.getUsedFields(), col, this.getMainEntityType());
        results = col;
        // For a non-empty collection the first row serves as both head and parent for formatting,
        // and fmt fields are chosen only from the selected fields; an empty collection is returned
        // unformatted and no data entities are stored.
        if (!col.isEmpty()) {
            List<FmtField> fmtFields = this.getFmtFields(col.getDynamicObjectType(), filterFields);
            try {
                results = this.rebuildFormatedObjects(col.get(0), col.get(0), col, (DynamicObjectType) col.getDynamicObjectType().clone(), fmtFields);
            } catch (CloneNotSupportedException e) {
                throw new KDException(e, BosErrorCode.bOS, new Object[0]);
            }
            this.setDataEntities(col);
        }

        return results;
    }

    /**
     * Loads one entry of the main entity for the bill matching the associate value, builds the
     * entry's select list and sort order, queries through ORM and returns formatted copies of the
     * first bill's entry rows. Exactly two used fields, or a null associate value, yields an empty
     * list.
     */
    private List<DynamicObject> getEntityObjs(R1PrintDataSource dataSource, EntryProp entryProp) throws SyntaxErrorException {
        List<DynamicObject> results = new ArrayList<>();
        if (dataSource.getUsedFields().size() == 2) {
            return results;
        } else {
            R1PrintDataParameter parms = dataSource.getAssociateParameter();

            if (parms.getValue() == null) {
                log.error("打印：查询单据体时传入参数为null，直接返回空数据包");
                return results;
            } else {
                // The associate value is typed by the main entity's primary key SQL type (BIGINT
                // to Long, INTEGER to Integer, else String), whatever the associate field is.
                int dbType = this.getMainEntityType().getPrimaryKey().getDbType();
                Object fkValue;
                if (dbType == java.sql.Types.BIGINT) {
                    fkValue = Long.valueOf(parms.getValue().toString());
                } else if (dbType == java.sql.Types.INTEGER) {
                    fkValue = Integer.valueOf(parms.getValue().toString());
                } else {
                    fkValue = parms.getValue().toString();
                }

                EntityType curEntryType = (EntityType) this.getMainEntityType().getAllEntities().get(dataSource.getId());
                List<String> orderBys = new ArrayList<>();
                Set<String> filterFields = extendFilterFields(dataSource.getUsedFields(), entryProp);
                R1PrintDataSortItem[] sortItems = dataSource.getSortFields();

                String by;
                // Sort fields are qualified with the entry id unless the field already equals
                // "<entry>.seq" ignoring case; sort type 0 is ascending and any other value
                // descending, and each sort field is added to the selection.
                for (int i = 0; i < sortItems.length; ++i) {
                    R1PrintDataSortItem item = sortItems[i];
                    if (StringUtils.isNotBlank(item.getSortField())) {
                        String seqFullName = dataSource.getId() + ".seq";
                        String sortFld = item.getSortField().equalsIgnoreCase(seqFullName) ? item.getSortField() : dataSource.getId() + "." + item.getSortField();
                        String sortType = item.getSortType() == 0 ? "asc" : "desc";
                        by = sortFld + " " + sortType;
                        orderBys.add(by);
                        filterFields.add(sortFld);
                    }
                }
                // When the entry has a seq property, "<entry>.seq asc" is selected and used either
                // as the whole order or as the last tie-breaker. Example: entry "e1" with sorts on
                // qty (type 0) and price (type 1) gives "e1.qty asc,e1.price desc,e1.seq asc".
                IDataEntityProperty seqProp = curEntryType.getProperty("seq");
                String bySeq = "";
                if (seqProp != null) {
                    String orderStr = dataSource.getId() + ".seq";
                    bySeq = orderStr + " asc";
                    filterFields.add(orderStr);
                }
                String orderByStr = bySeq;
                if (!orderBys.isEmpty()) {
                    if (StringUtils.isNotBlank(bySeq)) {
                        orderBys.add(bySeq);
                    }
                    orderByStr = StringUtils.join(orderBys.toArray(), ",");
                }
                String versionControl = AclAdapter.getBasedataVersionService().getVersionControl(this.getMainEntityType());
                if (StringUtils.isNotBlank(versionControl)) {
                    filterFields.add(versionControl);
                }

                ORM orm = ORM.create();
                Lang printLang = getPrintLang(this.getMainEntityType().getName());
                orm.hint().setLang(printLang);
                QFilter filter = new QFilter(parms.getAssociateField(), "=", fkValue);

                String selectFields = filterFields.stream().collect(Collectors.joining(","));
                log.info("对于源单据的单据体字段进行orm查询，被查询的有以下 字段： " + selectFields);
                // The main org is appended to the select string after it has been logged, so the
                // log line can lack it; it is not added to filterFields and so plays no part in
                // choosing fmt fields.
                String mainOrg = this.getMainEntityType().getMainOrg();
                if (StringUtils.isNotEmpty(mainOrg) && !filterFields.contains(mainOrg)) {
                    selectFields += "," + this.getMainEntityType().getMainOrg();
                }

                QFilter[] filters = null;
                // Filter expressions registered for this data source are passed along with the
                // associate filter in one array.
                QFilter[] customFilters = getCustomFilters(dataSource.getId());
                if (customFilters != null && customFilters.length > 0) {
                    filters = Stream.concat(Arrays.stream(new QFilter[]{filter}), Arrays.stream(customFilters)).toArray((size) -> {
                        return new QFilter[size];
                    });
                } else {
                    filters = new QFilter[]{filter};
                }
                // The query returns header objects; only the first returned object's entry
                // collection is used below.
                DynamicObjectCollection objs = (DynamicObjectCollection) orm.query(this.getMainEntityType().getName(), selectFields, filters, orderByStr);

                // The special-field parsers run on the header objects before any formatting.
                parseSpecialField(dataSource.getUsedFields(), objs, this.getMainEntityType());

                DynamicObjectCollection entryObjs;
                if (objs != null && !objs.isEmpty()) {
                    entryObjs = objs.get(0).getDynamicObjectCollection(dataSource.getId());
                    List<FmtField> fmtFields = this.getFmtFields(entryObjs.getDynamicObjectType(), filterFields);

                    try {
                        // The first header serves as both head and parent, and a clone of the
                        // entry's own type is used for the rebuilt rows.
                        results = this.rebuildFormatedObjects(objs.get(0), objs.get(0), entryObjs, (DynamicObjectType) entryObjs.getDynamicObjectType().clone(), fmtFields);
                    } catch (CloneNotSupportedException e) {
                        throw new KDException(e, BosErrorCode.bOS, new Object[0]);
                    }

                    // The raw entry rows and the first header are stored on the base provider;
                    // when no bill matches, nothing is stored and an empty list is returned.
                    this.setDataEntities(entryObjs);
                    this.setDataEntity(objs.get(0));
                }

                return results;
            }
        }
    }

    /**
     * Turns the filter expressions registered for a data source name into QFilters with no
     * parameters, returning null when there is no expression map, no entry for the name or an
     * empty list.
     */
    private QFilter[] getCustomFilters(String dsName) {
        QFilter[] qFilters = null;
        if (this.getFilterExps() != null) {
            List<String> filterExps = (List) this.getFilterExps().get(dsName);
            if (filterExps != null && filterExps.size() > 0) {
                List<QFilter> customFilters = (List) filterExps.stream().map((str) -> {
                    return QFilter.of(str, new Object[0]);
                }).collect(Collectors.toList());
                qFilters = customFilters.toArray(new QFilter[customFilters.size()]);
            }
        }

        return qFilters;
    }

    /**
     * Fetches approval line records from the workflow service for the business key held in the
     * associate value and turns them into DynamicObjects whose property names come from the
     * service's approval record meta. A failure in the service call is logged and leaves an empty
     * list.
     */
    private List<DynamicObject> getApproveLineObjs(R1PrintDataSource dataSource) {
        List<DynamicObject> results = new ArrayList<>();
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        if (parms != null && parms.getValue() != null) {
            List<Map<String, String>> lstWfData = new ArrayList<>();

            if (parms != null && parms.getValue() != null) {
                // Defaults are type "all", order "default", submit records excluded and images
                // included; each is replaced only by a non-blank or non-null value under
                // "approveline", "ordertype", "includesubmit" or "includeimage" in the workflow
                // params. The flags go through Boolean.parseBoolean, so any text other than "true"
                // ignoring case counts as false.
                String type = "all";
                String orderType = "default";
                boolean includeSubmit = false;
                boolean includeImage = true;
                Map<String, Object> wfParams = getWorkFlowParams();
                if (wfParams != null && !wfParams.isEmpty()) {
                    if (StringUtils.isNotBlank(wfParams.get("approveline"))) {
                        type = wfParams.get("approveline").toString();
                    }
                    if (StringUtils.isNotBlank(wfParams.get("ordertype"))) {
                        orderType = wfParams.get("ordertype").toString();
                    }
                    Object temp = wfParams.get("includesubmit");
                    if (temp != null) {
                        includeSubmit = Boolean.parseBoolean(String.valueOf(temp));
                    }
                    Object value = wfParams.get("includeimage");
                    if (value != null) {
                        includeImage = Boolean.parseBoolean(String.valueOf(value));
                    }
                }
                try {
                    Map<String, Object> printParam = new HashMap(3);
                    printParam.put("order", orderType);
                    printParam.put("includeUserTask", includeSubmit);
                    printParam.put("includeSSCImageUpload", includeImage);
                    // The entity number falls back to the data source reference when queryEntityId
                    // is blank; getData fills queryEntityId from the main entity before calling
                    // here.
                    String entityNumber = dataSource.getQueryEntityId();
                    if (StringUtils.isBlank(entityNumber)){
                        entityNumber = dataSource.getReference();
                    }
                    printParam.put("entityNumber", entityNumber);
                    lstWfData = (List) getWFService().getPrintCommentWithParam(parms.getValue().toString(), type, printParam);
                    StringBuilder requestParams = new StringBuilder();
                    // The request details are built only for logging; the service result is logged
                    // whole as JSON, or with an empty-result marker when it is null.
                    requestParams.append(ResManager.loadKDString("请求参数：【businessKey:","QueryDataProvider_0", "bos-noteprint")).append(parms.getValue().toString()).append(",type:").append(type).append(",printParam:").append(JSON.toJSONString(printParam)).append("】");
                    StringBuilder logMsg = new StringBuilder();
                    if(lstWfData!=null){
                        logMsg = logMsg.append(ResManager.loadKDString("获取审批路线数据：","QueryDataProvider_1", "bos-noteprint")).append(requestParams.toString()).append(JSON.toJSONString(lstWfData));
                    }else{
                        logMsg = logMsg.append(ResManager.loadKDString("获取审批路线数据：","QueryDataProvider_1", "bos-noteprint")).append(requestParams.toString()).append(ResManager.loadKDString("---返回结果为空","QueryDataProvider_2", "bos-noteprint"));

                    }

                    log.info(logMsg.toString());

                } catch (Exception e) {
                    StringBuilder errorLogMsg = new StringBuilder();
                    errorLogMsg = errorLogMsg.append(ResManager.loadKDString("没有获取到审批线路数据， businessKey：","QueryDataProvider_3", "bos-noteprint")).append(e.getCause()).append(Arrays.toString(e.getStackTrace()));
                    log.error(errorLogMsg.toString());
                }
            }

            // Rows are built only when records exist and the approval record meta is non-empty;
            // the meta's keys become the property names of an "ApproveLine" type.
            if (lstWfData != null && !lstWfData.isEmpty()) {
                IWorkflowService workflowService = getWFService();
                Map<String, String> aproveLine = workflowService.getApprovalRecordMeta();
                if (aproveLine != null && aproveLine.size() > 0) {
                    DynamicObjectType dt = WorkflowParser.createEntityType("ApproveLine", aproveLine.keySet());
                    results = WorkflowParser.convertToDynamicObject(dt, lstWfData);
                }
            } else {
                log.debug(ResManager.loadKDString("没有获取到审批线路数据， businessKey：","QueryDataProvider_3", "bos-noteprint") + parms.getValue().toString());
            }
        } else {
            log.debug(ResManager.loadKDString("没有获取到审批线路数据， parms为空。","QueryDataProvider_4", "bos-noteprint"));
        }

        return results;
    }

    /**
     * Reads the attachment names of the requested panels for one bill and returns a single object
     * with one text property per panel, holding that panel's file names one per line.
     */
    private List<DynamicObject> getAttachPanelObjs(R1PrintDataSource dataSource) {
        List<DynamicObject> results = new ArrayList<>();
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        Object pkIdObj = parms.getValue();
        if (pkIdObj == null) {
            return results;
        } else {
            String pkId = pkIdObj.toString();
            String formKey = parms.getAssociateSource();
            Set<String> usedFields = dataSource.getUsedFields();
            String prefix = "attachpanel.";
            Set<String> attachKeys = new HashSet(16);

            for (String usefield : usedFields) {
                // A used field "attachpanel.<panel>" yields "<panel>"; "id" is skipped, and when
                // no panel remains nothing is queried and an empty list is returned.
                String key = usefield.replace(prefix, "");
                if (!"id".equals(key)) {
                    attachKeys.add(key);
                }
            }

            if (attachKeys.isEmpty()) {
                return results;
            } else {
                // Attachments are matched by bill type taken from the associate source, by the
                // bill key as a string, and by panel key within the requested set.
                QFilter[] filters = new QFilter[]{new QFilter("FBillType", "=", formKey), new QFilter("FInterID", "=", pkId), new QFilter("fattachmentpanel", "in", attachKeys)};
                Map<String, List<String>> dataMap = new HashMap(16);
                ORM orm = ORM.create();

                DataSet ds = orm.queryDataSet("getAttachPanelObjs", "bos_attachment", "fattachmentpanel,fattachmentname,fextname,ffileid", filters);
                Throwable primaryError = null;

                // Names are grouped by panel in query order; the finally block closes the data set
                // and, when the loop failed, attaches any close failure as suppressed to the
                // original error, as try-with-resources would.
                try {
                    Iterator<Row> rowIterator = ds.iterator();

                    while (rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        String attachName = row.getString("fattachmentname");
                        String attachPanel = row.getString("fattachmentpanel");
                        if (!dataMap.containsKey(attachPanel)) {
                            dataMap.put(attachPanel, new ArrayList());
                        }

                        ((List) dataMap.get(attachPanel)).add(attachName);
                    }
                } catch (Throwable queryError) {
                    primaryError = queryError;
                    throw queryError;
                } finally {
                    if (ds != null) {
                        if (primaryError != null) {
                            try {
                                ds.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            ds.close();
                        }
                    }

                }

                // A new "PlainObject" type receives one TextProp per panel key while the object is
                // filled; a panel with no attachments gets "". Example: panel p1 holding a.pdf and
                // b.png gives "a.pdf\nb.png".
                DynamicObjectType dt = new DynamicObjectType("PlainObject");
                DynamicObject dynamicObject = new DynamicObject(dt);

                for (String attachKey : attachKeys) {
                    TextProp prop = new TextProp();
                    prop.setName(attachKey);
                    dt.registerSimpleProperty(prop);
                    if (dataMap.containsKey(attachKey)) {
                        String attachName = StringUtils.join(((List) dataMap.get(attachKey)).toArray(), "\n");
                        prop.setValue(dynamicObject, attachName);
                    } else {
                        prop.setValue(dynamicObject, "");
                    }
                }

                results.add(dynamicObject);
                return results;
            }
        }
    }

    /**
     * Fetches comments for one workflow node through getCommentForPrintByType and converts them to
     * DynamicObjects. The node type defaults to "lastedConsent" and is replaced by a non-blank
     * "singleactivity" workflow param. A service error is logged and yields an empty list; a null
     * from the converter is returned as null.
     */
    private List<DynamicObject> getWorkflowActivityObjs(R1PrintDataSource dataSource) {
        List<DynamicObject> results = new ArrayList();
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        if (parms != null && parms.getValue() != null) {
            Collection<Map<String, String>> lstWfData = null;
            if (parms != null && parms.getValue() != null) {
                try {
                    String type = "lastedConsent";
                    Map<String, Object> wfParams = getWorkFlowParams();
                    if (wfParams != null && !wfParams.isEmpty() && StringUtils.isNotBlank(wfParams.get("singleactivity"))) {
                        type = wfParams.get("singleactivity").toString();
                    }

                    log.info("打印：调用工作流接口获取节点数据--type = " + type + "businesskey =" + parms.getValue());
                    lstWfData = getWFService().getCommentForPrintByType(parms.getValue().toString(), type);
                } catch (Exception e) {
                    log.error("打印：按审批节点打印报错, businessKey:" + parms.getValue().toString() + ",error:" + e.getMessage());
                }
            }

            if (lstWfData != null && lstWfData.size() > 0) {
                log.info("打印：按审批节点打印获取审批数据为：" + lstWfData);
                results = WorkflowParser.convertToDynamicObject(lstWfData);
                if (results == null) {
                    log.info("打印：按审批节点打印-转换成数据包失败");
                }
            } else {
                log.info("打印：按审批节点打印没有获取到数据, businessKey:" + parms.getValue().toString());
            }
        } else {
            log.info("打印：按审批节点打印没有进行查询,， parms为空。");
        }

        return results;
    }

    /**
     * Reads rows of a query entity for the associate value and maps each data-set row onto a plain
     * "queryet" object holding the primary key and the requested fields.
     */
    public List<DynamicObject> getQueryEntityObjs(R1PrintDataSource dataSource) {
        List<DynamicObject> results = new ArrayList<>();

        QueryEntityType queryEntity = (QueryEntityType) EntityMetadataCache.getDataEntityType(dataSource.getQueryEntityId());
        QueryBuilder qBuilder = new QueryBuilder();

        QFilter[] filters = new QFilter[1];
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        // The value is typed by the query entity's primary key SQL type, while the filter uses the
        // associate field after any "&", e.g. "src&billid" filters on "billid".
        int dbType = queryEntity.getPrimaryKey().getDbType();
        Object fkValue;
        if (dbType == java.sql.Types.BIGINT) {
            fkValue = Long.valueOf(parms.getValue().toString());
        } else if (dbType == java.sql.Types.INTEGER) {
            fkValue = Integer.valueOf(parms.getValue().toString());
        } else {
            fkValue = parms.getValue().toString();
        }

        String associateField = parms.getAssociateField();
        if (associateField.contains("&")) {
            associateField = StringUtils.substringAfter(associateField, "&");
        }
        QFilter filter = new QFilter(associateField, "=", fkValue);
        filters[0] = filter;
        qBuilder.setFilters(filters);
        qBuilder.setEntityType(queryEntity);
        // Field names are the used fields with their source prefix removed, e.g. "ds.amount" gives
        // "amount"; the primary key is always added, and used fields with no dot are dropped.
        Set<String> newUsedField = new HashSet();
        newUsedField.add(queryEntity.getPrimaryKey().getName());
        for (String uf : dataSource.getUsedFields()) {
            if (uf.contains(".")) {
                newUsedField.add(StringUtils.substringAfter(uf, "."));
            }
        }
        String selectFields = String.join(",", newUsedField);
        qBuilder.setSelectFields(selectFields);
        DynamicObjectType dt = createEntityType("queryet", newUsedField);
        // try-with-resources closes the data set even when building the objects fails.
        try (DataSet ds = queryData(qBuilder)) {
            RowMeta rowMeta = ds.getRowMeta();
            int n = rowMeta.getFieldCount();
            // Each data-set column is bound once to the property of the same name in the built
            // type, and columns with no such property are skipped, so rows are then filled by
            // index without a name lookup per row.
            List<Mapper> mappers = new ArrayList<Mapper>(n);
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
     * 查询实体rowset
     */
    public DataSet queryData(QueryBuilder queryBuilder) {
        // Runs an ORM data-set query on a query entity with the entity type's own filters plus the
        // builder's filters, the builder's select fields and order, in the main entity's print
        // language. The builder's filters are appended to the list that getQFilter returns.
        QueryEntityType qet = (QueryEntityType) queryBuilder.getEntityType();
        List<QFilter> filters = qet.getQFilter();
        for (QFilter qFilter : queryBuilder.getFilters()) {
            filters.add(qFilter);
        }
        ORM orm = ORM.create();
        Lang printLang = getPrintLang(this.getMainEntityType().getName());
        orm.hint().setLang(printLang);
        return orm.queryDataSet(this.getClass().getName(), qet.getName(), queryBuilder.getSelectFields(), filters.toArray(new QFilter[0]), queryBuilder.getOrderBys());
    }

    /**
     * Loads sub-entry rows and returns formatted copies built with their head and parent rows.
     * With no associate value, every parent row of the bill with the first primary key is walked
     * and all sub rows are gathered; with a value, the bill holding that parent row is found and
     * only that row's sub rows are used.
     */
    private List<DynamicObject> getSubEntityObjs(R1PrintDataSource dataSource, SubEntryProp entryProp) {
        R1PrintDataParameter parms = dataSource.getAssociateParameter();
        List<DynamicObject> results = new ArrayList<>();
        // The value is cast to Variant; the no-value branch covers both a null parameter value and
        // a Variant whose inner value is null.
        if (parms.getValue() == null || ((Variant) parms.getValue()).getValue() == null) {
            List<FmtField> fmtFields = null;
            DynamicObject headObj = null;
            try {
                if (getPkIds() != null && !getPkIds().isEmpty()) {
                    if(getPkIds().get(0)!=null){
                        headObj = BusinessDataReader.loadSingle(getPkIds().get(0), (DynamicObjectType) this.getMainEntityType().clone());
                    }
                    }
                } catch (CloneNotSupportedException e) {
                    throw new KDException(e, BosErrorCode.bOS, new Object[]{e.getMessage()});
                }
            if(headObj!=null){
                DynamicObjectCollection entryObjects = headObj.getDynamicObjectCollection(parms.getAssociateSource());
                this.parseSpecialField(dataSource.getUsedFields(), entryObjects, this.getMainEntityType());
                Iterator<DynamicObject> entryIterator = entryObjects.iterator();
                while (entryIterator.hasNext()) {
                    DynamicObject parentItem = entryIterator.next();
                    DynamicObjectCollection subObjs = (DynamicObjectCollection) parentItem.get(dataSource.getId());
                    // Fmt fields are taken from the first parent row's sub collection type and
                    // reused for the remaining parent rows.
                    if (fmtFields == null) {
                        fmtFields = this.getFmtFields(subObjs.getDynamicObjectType());
                    }

                    List<DynamicObject> subResults = this.rebuildFormatedObjects(headObj, parentItem, subObjs, subObjs.getDynamicObjectType(), fmtFields);
                    results.addAll(subResults);
                }
                // In this branch only the head is stored; setDataEntities is not called.
                this.setDataEntity(headObj);
            }
        } else {
            // The bill is found by a filter on "<parent entry>.id" equal to the value, reading at
            // most one primary key, and is then loaded in full.
            QFilter filter = new QFilter(parms.getAssociateSource() + ".id", "=", ((Variant) parms.getValue()).getValue());
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(this.getMainEntityType().getName(), new QFilter[]{filter}, null, 1);
            if (!pks.isEmpty()) {
                Object pk = pks.get(0);
                DynamicObject headObj;
                try {
                    headObj = BusinessDataReader.loadSingle(pk, (DynamicObjectType) this.getMainEntityType().clone());
                } catch (CloneNotSupportedException e) {
                    throw new KDException(e, BosErrorCode.bOS, new Object[]{e.getMessage()});
                }

                DynamicObject parentObj = null;
                DynamicObjectCollection subObjs = null;
                DynamicObjectCollection parentObjects = headObj.getDynamicObjectCollection(parms.getAssociateSource());
                for (DynamicObject parentItem : parentObjects) {
                    // The parent row is picked by equals between the value and its primary key, so
                    // a value of a different type than the key matches no row and an empty list
                    // results.
                    if (((Variant) parms.getValue()).getValue().equals(parentItem.getPkValue())) {
                        subObjs = (DynamicObjectCollection) parentItem.get(dataSource.getId());
                        parentObj = parentItem;
                        break;
                    }
                }

                // A missing or empty sub collection returns an empty list and stores nothing.
                if (subObjs != null && !subObjs.isEmpty()) {
                    this.parseSpecialField(dataSource.getUsedFields(), parentObjects, this.getMainEntityType());
                    List<FmtField> fmtFields = this.getFmtFields(subObjs.getDynamicObjectType());
                    results = this.rebuildFormatedObjects(headObj, parentObj, subObjs, (DynamicObjectType) subObjs.getDynamicObjectType(), fmtFields);
                    this.setDataEntities(subObjs);
                    this.setDataEntity(headObj);
                }
            }
        }


        return results;
    }


    /**
     * Runs the enumParser and printCountParser from TypeParserFactory over the rows. They are
     * built, and their type fields scanned, from the useFields of the first call for an entity
     * name; later calls reuse them and only pass the new useFields to processTypeField.
     */
    private void parseSpecialField(Set<String> useFields, List<DynamicObject> objs, MainEntityType mainEntityType) {
        List<AbstractTypeParser> parsers = (List) this.parserMap.get(mainEntityType.getName());
        if (parsers == null) {
            parsers = new ArrayList();
            AbstractTypeParser enumParser = TypeParserFactory.getTypeParser(1, useFields, mainEntityType);
            enumParser.scanTypeFields();
            AbstractTypeParser printCountParser = TypeParserFactory.getTypeParser(4, useFields, mainEntityType);
            printCountParser.scanTypeFields();
            parsers.add(enumParser);
            parsers.add(printCountParser);
            this.parserMap.put(mainEntityType.getName(), parsers);
        }
        parsers.forEach((parser) -> {
            parser.processTypeField(objs, useFields);
        });
    }

    /**
     * Looks up the workflow service through ServiceFactory on each call.
     */
    private IWorkflowService getWFService() {
        return ServiceFactory.getService(IWorkflowService.class);
    }

    /**
     * Header form: a dotted key is read as "<field>.<sub-field>" on the main entity type.
     */
    private Set<String> extendFilterFields(Set<String> usedFields) {
        return this.extendFilterFields(usedFields, null);
    }

    /**
     * Returns the used fields plus helper fields that loading and formatting need. Without
     * entryProp a key "a.b" is looked up as "a" on the main entity with "b" kept as the sub-field;
     * with entryProp, "e1.f" is looked up as "f" on the entry's item type. Keys naming no property
     * add nothing extra.
     */
    private Set<String> extendFilterFields(Set<String> usedFields, EntryProp entryProp) {
        Set<String> newFields = new HashSet(usedFields.size());
        Iterator<String> it = usedFields.iterator();

        while (it.hasNext()) {
            String usedKey = it.next();
            newFields.add(usedKey);
            String fkey = usedKey;
            String otherkey = "";
            DynamicObjectType dt = this.getMainEntityType();
            if (fkey.contains(".")) {
                String[] strs = fkey.split("\\.");
                if (entryProp != null) {
                    fkey = strs[1];
                    dt = entryProp.getDynamicCollectionItemPropertyType();
                } else {
                    fkey = strs[0];
                    otherkey = strs[1];
                }
            }

            DynamicProperty prop = dt.getProperty(fkey);
            if (prop == null) {
                continue;
            }

            // A decimal controlled by a currency or unit field with an alias pulls in every
            // aliased field of that basedata type, looking the control up on the current type
            // first and then on the main entity. Example: entry "e1" whose "amount" is controlled
            // by an entry field "currency" adds "e1.currency.number" for an aliased field
            // "number"; a header-level control adds "currency.number".
            if (prop instanceof DecimalProp) {
                String controlPropName = ((DecimalProp) prop).getControlPropName();
                DynamicProperty controlProp = dt.getProperty(controlPropName);
                if (controlProp == null) {
                    controlProp = this.getMainEntityType().getProperty(controlPropName);
                }

                boolean isControled = controlProp != null && controlProp.getAlias() != null && (controlProp instanceof CurrencyProp || controlProp instanceof UnitProp);
                if (isControled) {
                    BasedataProp bsdProp = (BasedataProp) controlProp;
                    MainEntityType controlType = (MainEntityType) bsdProp.getComplexType();
                    for (IDataEntityProperty controlTypeProp : controlType.getProperties()) {
                        if (!StringUtils.isBlank(controlTypeProp.getAlias())) {
                            String bsdKey = "";
                            if (controlProp.getParent() instanceof BillEntityType) {
                                bsdKey = bsdProp.getName() + "." + controlTypeProp.getName();
                            } else {
                                bsdKey = entryProp.getName() + "." + bsdProp.getName() + "." + controlTypeProp.getName();
                            }

                            newFields.add(bsdKey);
                        }
                    }
                }
            } else if (prop instanceof DateTimeProp) {
                String relateOrgKey = ((DateTimeProp) prop).getRelateOrg();
                if (StringUtils.isBlank(relateOrgKey)) {
                    relateOrgKey = this.getMainEntityType().getMainOrg();
                }

                DynamicProperty relateOrgProp = dt.getProperty(relateOrgKey);
                if (relateOrgProp == null) {
                    relateOrgProp = this.getMainEntityType().getProperty(relateOrgKey);
                }

                boolean isControled = relateOrgProp != null && relateOrgProp.getAlias() != null;
                if (isControled) {
                    String orgKey = "";
                    if (relateOrgProp.getParent() instanceof BillEntityType) {
                        orgKey = relateOrgProp.getName();
                    } else {
                        orgKey = entryProp.getName() + "." + relateOrgProp.getName();
                    }
                    newFields.add(orgKey);
                }
            } else if (prop instanceof MulBasedataProp) {
                RefEntityType basedataDT = (RefEntityType) ((MulBasedataProp) prop).getComplexType();
                String nameProperty = basedataDT.getNameProperty();
                if (entryProp != null) {
                    newFields.add(entryProp.getName() + "." + prop.getName() + ".fbasedataid." + nameProperty);
                } else {
                    newFields.add(prop.getName() + ".fbasedataid." + nameProperty);
                }
            } else if (prop instanceof FlexProp) {
                FlexProp flexP = (FlexProp) prop;
                String refBsdKey = flexP.getBasePropertyKey();
                if (entryProp != null) {
                    newFields.add(entryProp.getName() + "." + prop.getName() + ".value");
                    if (StringUtils.isNotBlank(refBsdKey) && !newFields.contains(refBsdKey)) {
                        newFields.add(entryProp.getName() + "." + refBsdKey);
                    }
                } else {
                    newFields.add(prop.getName() + ".value");
                    if (StringUtils.isNotBlank(refBsdKey)) {
                        newFields.add(refBsdKey);
                    }
                }
            } else {
                // An item class field adds its type field, found case-insensitively among all
                // fields of the main entity; both names stay unprefixed when that type field sits
                // on the bill header and get the entry prefix otherwise, and the original key is
                // removed from the set afterwards.
                if (prop instanceof ItemClassProp) {
                    String typePropName = ((ItemClassProp) prop).getTypePropName();
                    IDataEntityProperty typeProp = this.getMainEntityType().getAllFields().values().stream()
                            .filter(p -> p.getName().equalsIgnoreCase(typePropName))
                            .findFirst().orElse(null);
                    String typeFiled = "";
                    if(typeProp!=null && typeProp.getParent() instanceof BillEntityType){
                        typeFiled = typePropName;
                        newFields.add(prop.getName());
                    } else {
                        typeFiled = entryProp.getName() + "." + typePropName;
                        newFields.add(entryProp.getName() + "." + prop.getName());
                    }
                    newFields.add(typeFiled);
                    newFields.remove(usedKey);
                } else if (prop instanceof BasedataProp && ((BasedataProp) prop).getDynamicComplexPropertyType().getProperty(otherkey) instanceof MulBasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) prop;
                    DynamicObjectType complexType = basedataProp.getDynamicComplexPropertyType();
                    DynamicProperty property = complexType.getProperty(otherkey);
                    String name = complexType.getName();
                    if (property instanceof MulBasedataProp) {
                        RefEntityType basedataDT = (RefEntityType) ((MulBasedataProp) property).getComplexType();
                        String nameProperty = basedataDT.getNameProperty();
                        String suffix = ".fbasedataid." + nameProperty;
                        newFields.add(usedKey + suffix);
                    } else if (property == null) {
                        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(name);
                        DynamicProperty endProp = dataEntityType.getProperty(otherkey);
                        if (endProp instanceof MulBasedataProp) {
                            RefEntityType basedataDT = (RefEntityType) ((MulBasedataProp) endProp).getComplexType();
                            String nameProperty = basedataDT.getNameProperty();
                            String suffix = ".fbasedataid." + nameProperty;
                            newFields.add(usedKey + suffix);
                        }
                    }
                }
            }
        }
        return newFields;
    }

    /**
     * Returns formatted copies of entry rows. For each row and fmt field it finds the control
     * field, rounds the value and records the value before rounding, the sign and the code in
     * "<field>_ori_", "<control>_symbol" and "<control>_code", registered on objectType when
     * absent. Rounded values are written onto the source rows, so entryDatas also ends up holding
     * them. An empty entryDatas is returned itself.
     */
    private List<DynamicObject> rebuildFormatedObjects(DynamicObject headDyObj, DynamicObject parentObj, DynamicObjectCollection entryDatas, DynamicObjectType objectType, List<FmtField> fmtFields) {
        List<DynamicObject> newDataEntities = new ArrayList();
        // One provider sees only the rows, for control fields on the entry; the other also sees
        // the head object, for control fields above it.
        NumberFormatProvider subNumberFormatProvider = new NumberFormatProvider(fmtFields, entryDatas);
        NumberFormatProvider mainNumberFormatProvider = new NumberFormatProvider(fmtFields, entryDatas, headDyObj);

        for (DynamicObject data : entryDatas) {
            // Per-row maps collect values for the extra properties; they are written onto the
            // clone, not onto the source row.
            Map<String, String> symbolMap = new HashMap(16);
            Map<String, String> codeMap = new HashMap(16);
            Map<String, BigDecimal> oriPropMap = new HashMap(16);
            Iterator<FmtField> iter = fmtFields.iterator();

            while (iter.hasNext()) {
                FmtField fmtField = iter.next();
                String controlFieldName = fmtField.getControlFieldName();
                IDataEntityProperty controlProp = null;
                IDataEntityType parentType = objectType;
                // look up the control field on the entry, then on up to two parent levels
                controlProp = (IDataEntityProperty) parentType.getProperties().get(controlFieldName);
                if (controlProp == null) {
                    parentType = parentType.getParent();
                    if (parentType != null) {
                        controlProp = (IDataEntityProperty) parentType.getProperties().get(controlFieldName);
                    }
                }

                if (controlProp == null && parentType != null) {
                    parentType = parentType.getParent();
                    if (parentType != null) {
                        controlProp = (IDataEntityProperty) parentType.getProperties().get(controlFieldName);
                    }
                }

                // The "_ori_" property is registered for every fmt field; in the controlled case
                // its value is recorded only when a precision is found, in the other case always.
                String oriKey = fmtField.getFieldName() + "_ori_";
                if (objectType.getProperty(oriKey) == null) {
                    DecimalProp oriProp = new DecimalProp();
                    oriProp.setName(oriKey);
                    objectType.registerSimpleProperty(oriProp);
                }

                if (controlProp != null) {
                    String symbolKey = fmtField.getControlFieldName() + "_symbol";
                    String codeKey = fmtField.getControlFieldName() + "_code";
                    DynamicProperty existingSymbolProp = objectType.getProperty(symbolKey);
                    DynamicProperty existingCodeProp = objectType.getProperty(codeKey);
                    if (existingSymbolProp == null) {
                        DynamicSimpleProperty symbolProp = new DynamicSimpleProperty(symbolKey, String.class, "");
                        objectType.registerSimpleProperty(symbolProp);
                    }

                    if (existingCodeProp == null) {
                        DynamicSimpleProperty codeProp = new DynamicSimpleProperty(codeKey, String.class, "");
                        objectType.registerSimpleProperty(codeProp);
                    }

                    DynamicProperty prop = objectType.getProperty(fmtField.getFieldName());
                    NumberFormatProvider numberFormatProvider = null;
                    NumberPrecision formatPrecision = null;
                    // For a sub-entry type, a control field on the sub-entry uses the row-only
                    // provider and a higher one the head-aware provider; for any other type, a
                    // control field on an entry uses the row-only provider and one on the header
                    // the head-aware provider.
                    if (objectType instanceof SubEntryType) {
                        if (controlProp.getParent() instanceof SubEntryType) {
                            numberFormatProvider = subNumberFormatProvider;
                        } else {
                            numberFormatProvider = mainNumberFormatProvider;
                        }
                    } else if (controlProp.getParent() instanceof EntryType) {
                        numberFormatProvider = subNumberFormatProvider;
                    } else {
                        numberFormatProvider = mainNumberFormatProvider;
                    }

                    try {
                        // No precision clears the field. Otherwise the code is the "cn" entry of
                        // the control field's column format, and the value is rounded half-up
                        // (BigDecimal rounding mode 4) when the precision is 0 or more; e.g.
                        // 12.345 at precision 2 becomes 12.35. Any exception is logged and the
                        // loop moves to the next field.
                        formatPrecision = numberFormatProvider.getFormatPrecision(prop.getName(), data);
                        if (formatPrecision == null) {
                            prop.setValue(data, null);
                        } else {
                            String code = "";
                            Map<String, Map<String, Object>> colfmt = numberFormatProvider.getColfmt();
                            if (colfmt != null) {
                                Map<String, Object> colInfo = (Map) colfmt.get(fmtField.getControlFieldName());
                                if (colInfo != null) {
                                    code = (String) colInfo.get("cn");
                                }
                            }

                            oriPropMap.put(oriKey, data.getBigDecimal(prop));
                            formatPrecision.setResult(data.getBigDecimal(prop));
                            if (formatPrecision.getPrecision() >= 0) {
                                BigDecimal newResult = formatPrecision.getResult().setScale(formatPrecision.getPrecision(), 4);
                                formatPrecision.setResult(newResult);
                            }

                            prop.setValue(data, null);
                            prop.setValue(data, formatPrecision.getResult());
                            symbolMap.put(symbolKey, formatPrecision.getSign());
                            codeMap.put(codeKey, code);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    continue;
                }

                // no control field: round to the scale of the field type
                IDataEntityProperty fieldProp = fmtField.getFieldProp();
                DecimalProp decimalProp = (DecimalProp) fieldProp;
                // The scale defaults to 2; prices and amounts take the "pp" and "ap" entries of
                // the main currency format, checked before the general decimal case, and other
                // decimals use their own scale. Null values are left untouched; e.g. 3.14159 at
                // scale 4 becomes 3.1416 half-up.
                int scale = 2;
                if (fieldProp instanceof PriceProp) {
                    scale = (Integer) FmtInfoUtils.getMainCurrencyFmt().get("pp");
                } else if (fieldProp instanceof AmountProp) {
                    scale = (Integer) FmtInfoUtils.getMainCurrencyFmt().get("ap");
                } else if (fieldProp instanceof DecimalProp) {
                    scale = decimalProp.getScale();
                }
                oriPropMap.put(oriKey, data.getBigDecimal(decimalProp));
                BigDecimal bigDecimal = data.getBigDecimal(decimalProp);
                if (bigDecimal != null) {
                    BigDecimal decimal = bigDecimal.setScale(scale, 4);
                    decimalProp.setValue(data, null);
                    decimalProp.setValue(data, decimal);
                }
            }

            // Each row is cloned into objectType, which now carries the extra properties; complex
            // properties are then set from the source row's values, and the recorded symbols,
            // codes and original values are written last.
            DynamicObject newObj = (DynamicObject) (new CloneUtils(false, false)).clone(objectType, data);
            for (IComplexProperty cpx : objectType.getProperties().getComplexProperties(false)) {
                newObj.set(cpx.getName(), data.get(cpx.getName()));
            }

            for (Map.Entry<String, String> entry : symbolMap.entrySet()) {
                newObj.set(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, String> entry : codeMap.entrySet()) {
                newObj.set(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, BigDecimal> entry : oriPropMap.entrySet()) {
                newObj.set(entry.getKey(), entry.getValue());
            }

            newDataEntities.add(newObj);
        }

        if (!newDataEntities.isEmpty()) {
            return newDataEntities;
        }

        return entryDatas;
    }

    /**
     * Builds fmt fields from the given names: for entry types "e1.amount" is looked up as
     * "amount"; only decimal properties other than print counts qualify, and names not found on
     * the type are skipped.
     */
    private List<FmtField> getFmtFields(DynamicObjectType objectType, Set<String> usedFields) {
        List<FmtField> fmtFields = new ArrayList();
        Iterator<String> it = usedFields.iterator();

        while (it.hasNext()) {
            String oldFieldKey = it.next();
            String newFieldKey = oldFieldKey;
            if (oldFieldKey.contains(".") && objectType instanceof EntryType) {
                String[] split = StringUtils.split(oldFieldKey, ".");
                newFieldKey = split[1];
            }

            DynamicProperty prop = objectType.getProperty(newFieldKey);
            if (prop instanceof DecimalProp && !(prop instanceof PrintCountProp)) {
                DecimalProp decimalProp = (DecimalProp) prop;
                FmtField fmtField = new FmtField(prop, prop.getName(), decimalProp.getControlPropName());
                fmtFields.add(fmtField);
            }
        }

        return fmtFields;
    }

    /**
     * Same selection as above, taken over every property of the type instead of a list of used
     * fields.
     */
    private List<FmtField> getFmtFields(DynamicObjectType objectType) {
        List<FmtField> fmtFields = new ArrayList();
        Iterator it = objectType.getProperties().iterator();

        while (it.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) it.next();
            if (prop instanceof DecimalProp && !(prop instanceof PrintCountProp)) {
                DecimalProp decimalProp = (DecimalProp) prop;
                FmtField fmtField = new FmtField(prop, prop.getName(), decimalProp.getControlPropName());
                fmtFields.add(fmtField);
            }
        }

        return fmtFields;
    }
}
