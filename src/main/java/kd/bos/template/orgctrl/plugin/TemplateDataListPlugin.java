/*
 * Customizes a print-template list so that, when ParamUtils reports template org isolation as on,
 * rows are filtered by a chosen using organization and by control strategy. Toolbar operations to
 * allocate, query allocations, change control strategy or change creating organization open modal
 * forms once their checks pass. When isolation is off, the same hooks strip the strategy and
 * enable filters, hide the org-related buttons and drop the strategy and creating-org columns, and
 * the other hooks return early. The filter hooks share state through the page cache:
 * filterContainerInit and filterContainerSearchClick write the serialized custom filter and the
 * createOrg and verifyOrg keys, and setFilter reads them back to build the row filter. The
 * operation checks also read createOrg, so the filter panel must have initialized before they
 * compare creating orgs with the using org.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * List plugin for the template list form; it also implements BeforeFilterF7SelectListener, but its
 * beforeF7Select is empty, and the org F7 is restricted in filterContainerBeforeF7Select instead.
 */
public class TemplateDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    private static final Log log = LogFactory.getLog(TemplateDataListPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call here for localized captions
     * and tip messages.
     */
    private static final String SYSTEM_TYPE = "bos-noteprint";
    /**
     * Field name of the added using-org filter column. It is not an entity field, so
     * filterContainerSearchClick removes it from the search values and setFilter applies it as a
     * usage-table sub-select instead.
     */
    private static final String USE_ORG_FILED = "useorg.id";
    /**
     * Key of the custom area in the filter value map, and also the page cache key under which that
     * area is stored as JSON.
     */
    private static final String CUSTOM_FILTER = "customfilter";
    private static final String FAST_FILTER = "fastfilter";
    /**
     * Inside each filter entry, FieldName maps to a one-element list holding the column name, and
     * Value maps to the selected values.
     */
    private static final String FIELD_NAME = "FieldName";
    private static final String VALUE_KEY = "Value";
    private static final String BILL_LIST = "billlistap";
    /**
     * Callback id of the confirm box; confirmCallBack opens the strategy-change form only for this
     * id and a Yes answer.
     */
    private static final String STRATEGY_CHANGE_CONFIRM = "ctrlStrategyChangeConfirm";
    private static final String STRATEGY_CHANGE_CALLBACK = "permChangeCallBack";
    /**
     * Holds the same string as STRATEGY_CHANGE_CALLBACK, so closing the org-change form runs the
     * same list refresh in closedCallBack as closing the strategy-change form.
     */
    private static final String ORG_CHANGE_CALLBACK = STRATEGY_CHANGE_CALLBACK;

    /**
     * Filter values keyed by panel area (fast or custom). It stays null until filterContainerInit
     * builds the defaults, and filterContainerSearchClick replaces it with the values of each
     * search.
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * Custom-area entries, each a FieldName/Value map; setFilter reloads it from the page cache
     * rather than trusting this field.
     */
    private List<Map<String, List<Object>>> customFilter = null;
    /**
     * The using-org column built in filterContainerInit, kept so filterContainerAfterSearchClick
     * can reset its default to the org last searched.
     */
    private CommonFilterColumn filterColumn;
    /**
     * Row filter last built by setFilter. It is kept between calls and added to the list query
     * whenever it is not null.
     */
    private QFilter qfilter;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 列表过滤面板初始化事件
     *
     * @param args -
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // With isolation off, the control strategy and enable fields are removed from both filter
        // areas and the filter views are hidden, so no org filter is ever added.
        if(!ParamUtils.isTemplateOrgIsolated()){
            FilterContainerInitEvent event = args.getFilterContainerInitEvent();
            List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
            if(!CollectionUtils.isEmpty(filterColumnList)){
                filterColumnList.removeIf(column -> "ctrlstrategy".equals(column.getFieldName()) || "enable".equals(column.getFieldName()));
            }
            List<FilterColumn> schemeColumnList = event.getSchemeFilterColumns();
            if(!CollectionUtils.isEmpty(schemeColumnList)){
                schemeColumnList.removeIf(column -> "ctrlstrategy".equals(column.getFieldName()) || "enable".equals(column.getFieldName()));
            }
            getView().setVisible(Boolean.FALSE, "filtergridview", "schemefilterview");
            return;
        }
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        LocaleString orgPropertyName = new LocaleString(ResManager.loadKDString("使用组织", "TemplateDataListPlugin_0", SYSTEM_TYPE, new Object[0]));
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(orgPropertyName);
        orgColumn.setFieldName(USE_ORG_FILED);
        // Mandatory and not an entity field, so the panel always supplies an org while the
        // platform does not treat it as a queried column.
        orgColumn.setMustInput(true);
        orgColumn.setEntityField(false);
        List<ComboItem> combos = new ArrayList<>();
        // Combo options are the orgs returned for the user's permissions; the request's current
        // org is moved to the front. For example, orgs 100, 200 and 300 with current org 200 give
        // the order 200, 100, 300.
        DynamicObjectCollection col = PrintTemplateDataService.getAllUserPermOrg();
        String defaultOrg = String.valueOf(RequestContext.get().getOrgId());
        for(DynamicObject org: col){
           if(org!=null){
               ComboItem item = new ComboItem();
               item.setCaption(new LocaleString(org.getString("name")));
               String ordId = String.valueOf(org.get("id"));
               item.setValue(ordId);
               if(defaultOrg.equals(ordId)){
                   combos.add(0, item);
               }else {
                   combos.add(item);
               }
           }
        }
        orgColumn.setComboItems(combos);
        // Typed as enum so the panel renders the combo items as a drop-down.
        orgColumn.setType("enum");
        //默认按缺省组织过滤
        String createOrg = this.getPageCache().get("createOrg");
        if(StringUtils.isBlank(createOrg)){
            orgColumn.setDefaultValue(defaultOrg);
        }else {
            orgColumn.setDefaultValue(createOrg);
        }
        // Inserted at index 0 so the org filter leads the common filter row.
        filterColumnList.add(0,orgColumn);
        // Default values are built only once per plugin instance; later initializations keep the
        // existing map and cache entries.
        if(filterValues==null){
            filterValues = new HashMap<>();
            filterValues.put(FAST_FILTER, new ArrayList<>());
            filterValues.put(CUSTOM_FILTER, new ArrayList<>());
            // Each column becomes a FieldName/Value entry. Columns with no default value get no
            // Value and are left out of the custom list.
            for(FilterColumn column:filterColumnList){
                Map<String, List<Object>> customFilterInner = new HashMap<>();
                List<Object> fieldName = new ArrayList<>();
                fieldName.add(column.getFieldName());
                customFilterInner.put(FIELD_NAME, fieldName);
                // For the org column, the chosen default is both the entry's value and the
                // createOrg and verifyOrg cache entries. This lets setFilter and the operation
                // checks see an org before any search is run.
                if(USE_ORG_FILED.equals(column.getFieldName())){
                    List<Object> value = new ArrayList<>();
                    if(StringUtils.isBlank(createOrg)){
                        value.add(defaultOrg);
                        getPageCache().put("createOrg", defaultOrg);
                        getPageCache().put("verifyOrg",defaultOrg);
                    }else {
                        value.add(createOrg);
                        getPageCache().put("createOrg", createOrg);
                        getPageCache().put("verifyOrg", createOrg);
                    }
                    customFilterInner.put(VALUE_KEY, value);
                }else {
                    // Other columns contribute their configured defaults only when the list is
                    // non-empty.
                    if(column.getDefaultValues() != null && !column.getDefaultValues().isEmpty() ){
                        customFilterInner.put(VALUE_KEY, column.getDefaultValues());
                    }
                }
                if(customFilterInner.get(VALUE_KEY) !=null){
                    filterValues.get(CUSTOM_FILTER).add(customFilterInner);
                }
            }
            customFilter = filterValues.get(CUSTOM_FILTER);
            filterColumn = orgColumn;
            // Serialized into the page cache because setFilter reads the custom filter from there,
            // not from the field.
            String customFilterStr = SerializationUtils.toJsonString(customFilter);
            getPageCache().put(CUSTOM_FILTER,customFilterStr);
        }
    }

    /**
     * 列表界面搜索事件
     * @param args —
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if(!ParamUtils.isTemplateOrgIsolated()){
            return;
        }
        // Replaces the stored values with the ones the user just searched.
        filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValues.get(CUSTOM_FILTER);
        if(customFilterList == null){
            return;
        }
        // Cached before the org entry is removed below, so the JSON still contains useorg.id for
        // setFilter to read.
        String customFilterStr = SerializationUtils.toJsonString(customFilterList);
        getPageCache().remove(CUSTOM_FILTER);
        getPageCache().put(CUSTOM_FILTER, customFilterStr);
        // Finds the first useorg.id entry that has a value and removes it from the live list, so
        // the platform does not filter on the non-entity field. Its first value is recorded as
        // createOrg and verifyOrg; for example, Value ["200"] stores "200".
        for(Iterator<Map<String, List<Object>>> iterator= customFilterList.iterator();iterator.hasNext();){
            Map<String, List<Object>> customFilterInner = iterator.next();
            List<Object> fieldNames = customFilterInner.get(FIELD_NAME);
            if(fieldNames == null || fieldNames.isEmpty() ){
                continue;
            }
            if(USE_ORG_FILED.equals(fieldNames.get(0))){
                List<Object> orgIds = customFilterInner.get(VALUE_KEY);
                // An org entry without values is skipped and stays in the list.
                if(orgIds == null || orgIds.isEmpty()){
                    continue;
                }
                String orgId = String.valueOf(orgIds.get(0));
                iterator.remove();
                getPageCache().put("createOrg", orgId);
                getPageCache().put("verifyOrg",orgId);
                break;
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        if(!ParamUtils.isTemplateOrgIsolated()){
            return;
        }
        // Makes the searched org the column default, so the combo keeps showing it after the panel
        // redraws.
        String useOrg = getPageCache().get("createOrg");
        if(filterColumn != null){
            filterColumn.setDefaultValue(useOrg);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if(!ParamUtils.isTemplateOrgIsolated()){
            return;
        }
        // Reads the custom filter cached by filterContainerInit or filterContainerSearchClick. If
        // nothing is cached, the qfilter from an earlier call is reused unchanged.
        String customFilterSer = getPageCache().get("customfilter");
        if(customFilterSer != null){
            // Deserialized as a raw ArrayList whose elements are treated as FieldName/Value maps.
            customFilter = SerializationUtils.fromJsonString(customFilterSer, ArrayList.class);
            for(Map<String, List<Object>> filter:customFilter){
                List<Object> fieldNames = filter.get(FIELD_NAME);
                if (!CollectionUtils.isEmpty(fieldNames)) {
                    if (USE_ORG_FILED.equals(fieldNames.get(0))) {
                        List<Object> orgFilterIds = filter.get(VALUE_KEY);
                        if (!CollectionUtils.isEmpty(orgFilterIds)) {
                            Object orgId = orgFilterIds.get(0);
                            // A null or blank org matches no row, because ids are never -1 in this
                            // filter.
                            if (orgId == null || StringUtils.isBlank(orgId)) {
                                qfilter = new QFilter("id", "=", -1L);
                                break;
                            }
                            // 获取列表实体
                            String entity = ((AbstractListView) getView()).getEntityTypeId();
                            // 获取基础数据表
                            String entityID = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
                            BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
                            // The usage table name is the entity's table alias plus "usage"; for
                            // example, alias t_tpl gives t_tplusage.
                            String baseDataTableName = dt.getAlias() + "usage";
                            // 根据使用权在范围表中查询出符合条件的基础数据id
                            String sql = String.format(" (select fdataid from %s where fuseorgid = %d)", baseDataTableName, Long.parseLong(orgId.toString()));
                            // Sub-select of the data ids the chosen org may use. The org id goes
                            // through Long.parseLong, so only a numeric value reaches the SQL
                            // text, and a non-numeric one throws NumberFormatException.
                            QFilter useRangeFilter = QFilter.sqlExpress("id", "in", sql);

                            // 获取控制策略条件
                            Tuple<Boolean, List<String>> ctrlStrategy = isHaveCtrlStrategyCondition(customFilter);
                            // The cases are as follows. Global alone gives ctrlstrategy = global.
                            // Global plus others gives global OR (others AND usable). Others alone
                            // give others AND usable. No strategy chosen gives global OR usable by
                            // the org.
                            if (ctrlStrategy.item1) {
                                // 选择的控制策略中包含全局数据时，全局数据不加使用权条件
                                if (ctrlStrategy.item2.contains(CtrlStrategy.GLOBAL.getValue())) {
                                    qfilter = new QFilter("ctrlstrategy", "=", CtrlStrategy.GLOBAL.getValue());
                                    // 去除全局数据条件后可能还有其他控制策略数据的过滤条件
                                    ctrlStrategy.item2.remove(CtrlStrategy.GLOBAL.getValue());
                                    if (ctrlStrategy.item2.size() > 0) {
                                        qfilter.or(new QFilter("ctrlstrategy", "in", ctrlStrategy.item2).and(useRangeFilter));
                                    }
                                } else {
                                    qfilter = new QFilter("ctrlstrategy", "in", ctrlStrategy.item2).and(useRangeFilter);
                                }
                            } else {
                                qfilter = new QFilter("ctrlstrategy", "=", CtrlStrategy.GLOBAL.getValue()).or(useRangeFilter);
                            }
                        } else {
                            // An org entry with an empty value list also matches no row.
                            qfilter = new QFilter("id", "=", -1L);
                        }
                        // Only the first useorg.id entry is applied; later entries are ignored.
                        break;
                    }
                }

            }

        }
        List<QFilter> filters = e.getQFilters();
        if(qfilter !=null) {
            // For the bos_manageprinttpl list only, rows are further limited to type B, which is
            // the same form test that checkIsNewTemplate uses.
            if (getView() instanceof ListView) {
                ListView listView = (ListView) getView();
                String billFormId = listView.getBillFormId();
                if ("bos_manageprinttpl".equals(billFormId)) {
                    filters.add(new QFilter("type", "=", "B"));
                }
            }
            filters.add(qfilter);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if(!ParamUtils.isTemplateOrgIsolated()){
            return;
        }
        String fieldName = args.getFieldName();
        // Limits the org F7 to orgs the user has permission on. With all-org permission, the list
        // comes from OrgUnitServiceHelper.getAllOrg with function id "15", the same id sent as
        // orgFuncId below.
        if(USE_ORG_FILED.equals(fieldName)) {
            long userId = RequestContext.get().getCurrUserId();
            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
            // A null permission result adds no id filter, but the function lock parameters are
            // still set.
            if (result != null) {
                List<Long> orgIds;
                if (result.hasAllOrgPerm()) {
                    orgIds = OrgUnitServiceHelper.getAllOrg("15");
                } else {
                    orgIds = result.getHasPermOrgs();
                }
                QFilter idsFilter = new QFilter("id", "in", orgIds);
                args.getQfilters().add(idsFilter);
            }
            args.addCustomParam("islockfunc", true);
            args.addCustomParam("orgFuncId", "15");
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With isolation off, the four org-related toolbar buttons are hidden after data binding.
        if(!ParamUtils.isTemplateOrgIsolated()){
            getView().setVisible(Boolean.FALSE, "allocate","allocatequery", "changestrategy" ,"changeorg");
        }
    }

    /**
     * 未启用组织隔离时去掉控制策略和创建组织列
     * @param args -
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        if(!ParamUtils.isTemplateOrgIsolated()){
            List<IListColumn> listColumns = args.getListColumns();
            if(!CollectionUtils.isEmpty(listColumns)){
                // An explicit iterator is used so columns can be removed from the list being built
                // without a ConcurrentModificationException.
                for(Iterator<IListColumn> iterator = listColumns.iterator();iterator.hasNext();){
                    IListColumn column = iterator.next();
                    if("ctrlstrategy".equals(column.getListFieldKey()) ||
                            "createorg.name".equals(column.getListFieldKey())
                    ){
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Failed or result-less operations stop here, before any check or form.
        if(e.getOperationResult()==null || !e.getOperationResult().isSuccess()){
            return;
        }
        List<String> orgPermKeys = Arrays.asList("donothing_allocate", "donothing_query", "donothing_cstrategy", "donothing_corg");
        // With isolation off, the four org operations are ignored; other keys fall through to the
        // default branch, which does nothing.
        if(!ParamUtils.isTemplateOrgIsolated() && orgPermKeys.contains(operateKey)){
            return;
        }
        List<Long> ids = getSelectDataId();
        Tuple<Boolean, String> resultIsv;
        // The query operation skips the predefined check. Its tuple is never read, because the
        // query branch opens its form unconditionally.
        if(!"donothing_query".equals(operateKey)) {
            resultIsv = checkIsPredefined(ids);
        }else {
            resultIsv =new Tuple<Boolean, String>(false, ResManager.loadKDString("套打模版供应商校验失败。", "TemplateDataListPlugin_21", SYSTEM_TYPE, new Object[0]));
        }
        switch (operateKey) {
            case "donothing_allocate":
                if(resultIsv.item1) {
                    // The selection is read again here; it holds the same rows that were checked
                    // above.
                    showAllocateForm(getSelectDataId());
                }else {
                    getView().showTipNotification(resultIsv.item2);
                }
                break;
            case "donothing_query":
                showUnAllocateForm();
                break;
            case "donothing_cstrategy":
                if(resultIsv.item1) {
                    // When the strategy check passes, the user must confirm first; the actual form
                    // opens from confirmCallBack.
                    Tuple<Boolean, String> result = changeCtrlStrategy(ids);
                    if (result.item1) {
                        getView().showConfirm(ResManager.loadKDString("变更控制策略将会影响套打模版的使用，请慎重，确认要变更吗？","TemplateDataListPlugin_1", SYSTEM_TYPE,new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(STRATEGY_CHANGE_CONFIRM, this));
                    }else {
                        getView().showTipNotification(result.item2);
                    }
                }else {
                    getView().showTipNotification(resultIsv.item2);
                }
                break;
            case "donothing_corg":
                if(resultIsv.item1) {
                    // When the creating-org check passes, the org-change form opens directly, with
                    // no confirm step.
                    Tuple<Boolean, String> data = changeCreateOrg(ids);
                    if (data.item1) {
                        goToOrgChangeForm(ids);
                    }else {
                        getView().showTipNotification(data.item2);
                    }
                }else {
                    getView().showTipNotification(resultIsv.item2);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 确认弹框回调事件
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if(!ParamUtils.isTemplateOrgIsolated()){
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String entityId =((AbstractListView) getView()).getEntityTypeId();
        // Only a Yes on the strategy-change confirm proceeds; any other callback or answer does
        // nothing.
        if(STRATEGY_CHANGE_CONFIRM.equals(callBackId) && messageBoxClosedEvent.getResult()== MessageBoxResult.Yes){
            List<Long> ids = getSelectDataId();
            Map<String, Object> params = new HashMap<>(16);
            String entityName = ((ListView) getView()).getBillFormId();
            // Strategy and creating org are read from the first selected row alone, which relies
            // on changeCtrlStrategy having required one shared strategy and one creating org for
            // unallocated rows.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, "ctrlstrategy ,createorg");
            params.put("ids", ids);
            params.put("ctrlStrategy", dynamicObject.getString("ctrlstrategy"));
            params.put("entityName", entityName);
            DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
            if(createOrg!=null){
                // The creating org is passed only when the row has one; the strategy form then
                // receives no createOrgId key.
                params.put("createOrgId", createOrg.getPkValue());
            }
            CloseCallBack ccb = new CloseCallBack(this, STRATEGY_CHANGE_CALLBACK);
            showForm("bos_printtpl_changectrl", params, ccb, ShowType.Modal);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(!ParamUtils.isTemplateOrgIsolated()){
            return;
        }
        String callBackId = closedCallBackEvent.getActionId();
        // Both the strategy-change and org-change forms use this id, so either closing refreshes
        // the list.
        if(STRATEGY_CHANGE_CALLBACK.equals(callBackId)){
            //刷新列表并清空选中行
            ((IListView)getView()).refresh();
            BillList billList = (BillList) getControl("billlistap");
            // Clearing the selection makes the next operation start from rows that have been
            // picked again after the refresh.
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * 跳转到组织变更界面
     * @param ids -
     */
    private void goToOrgChangeForm(List<Long> ids){
        Map<String, Object> params = new HashMap<>(16);
        String entityName = ((ListView) getView()).getBillFormId();
        // The creating org comes from the first selected row; -1 is passed when it has none.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, "createorg");
        DynamicObject createOrg = data.getDynamicObject("createorg");
        params.put("ids", ids);
        if(createOrg != null){
            params.put("createOrg", createOrg.getPkValue());
        }else {
            params.put("createOrg", -1);
        }
        CloseCallBack callBack = new CloseCallBack(this, ORG_CHANGE_CALLBACK);
        showForm("bos_printtpl_changeorg", params, callBack, ShowType.Modal);
    }

    /**
     * 表单显示
     * @param params -
     * @param closeCallBack -
     * @param showType -
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType){
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Null params or callback are simply not set, so callers may omit either one.
        if(params != null){
            param.setCustomParams(params);
        }
        if(closeCallBack != null){
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }

    /**
     * 获取选中的数据id
     * @return -
     */
    private List<Long> getSelectDataId(){
        BillList grid = (BillList) getView().getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = grid.getSelectedRows();
        // Returns an immutable empty list when nothing is selected; callers test emptiness and
        // must not add to it.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> pkList = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            // Each primary key is converted through its string form, so a non-numeric key throws
            // NumberFormatException.
            pkList.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        return pkList;
    }

    /**
     * 检查分配的数据条件后显示分配界面
     * @param ids -
     */
    private void showAllocateForm(List<Long> ids){
        if(ids == null || ids.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择要分配的数据。", "TemplateDataListPlugin_2", SYSTEM_TYPE, new Object[0]));
            return;
        }
        //分配前检验
        Tuple<Boolean, String> result = checkAllocateData(ids);
        if(result.item1) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> params = new HashMap<>(16);
            // Passes the selected ids and the list's bill form id; numbers and useOrgId are sent
            // as null and query as false.
            params.put("ids", ids);
            params.put("numbers", null);
            params.put("query", false);
            params.put("entityNumber", ((ListView)getView()).getBillFormId());
            params.put("useOrgId", null);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("bos_printtpl_assign");
            param.setCustomParams(params);
            getView().showForm(param);
        }else {
            getView().showTipNotification(result.item2);
        }
    }

    /**
     * 显示取消分配查询界面
     */
    private void showUnAllocateForm(){
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_printtpl_assign_query");
        Map<String, Object> params = new HashMap<>(16);
        params.put("entityNumber", ((ListView)getView()).getBillFormId());
        param.setCustomParams(params);
        getView().showForm(param);
    }

    /**
     * 检查要分配的数据是否符合条件
     * @param ids -
     * @return -
     */
    private Tuple<Boolean, String> checkAllocateData(List<Long> ids){
        // The service returns the set of distinct strategies of the rows and a map from id to row.
        Tuple<Set<String>, Map<Long, DynamicObject>> data = PrintTemplateDataService.getTemplateDataCtrlStrategyById(ids, ((ListView)getView()).getBillFormId());
        Set<String> ctrlStrategy = data.item1;
        // Mixed strategies are refused, so the single strategy read below stands for every
        // selected row.
        if(ctrlStrategy.size() >1){
            return new Tuple<>(false, ResManager.loadKDString("“控制策略”相同的数据才能批量分配。","TemplateDataListPlugin_3", SYSTEM_TYPE,new Object[0]));
        }
        String strategy = ctrlStrategy.iterator().next();
        if(!CtrlStrategy.FREE.getValue().equals(strategy)){
            return new Tuple<>(false,ResManager.loadKDString("“控制策略”为“分配”类型的数据才能分配。","TemplateDataListPlugin_4", SYSTEM_TYPE,new Object[0]));
        }
        List<String> numbers = new ArrayList<>(10);
        // Rows are compared with the cached createOrg. For example, with createOrg 200 and rows
        // created by 200 and 300, the number of the 300 row is reported and allocation is refused.
        Long currentUserOrg = Long.parseLong(getPageCache().get("createOrg"));
        Map<Long, DynamicObject> templateData = data.item2;
        for(Map.Entry<Long, DynamicObject> entry: templateData.entrySet()){
            DynamicObject object = entry.getValue();
            String number = object.getString("printtplid.number");
            Long createOrgId = object.getLong("createorg.id");
            if(!(currentUserOrg.equals(createOrgId))){
                numbers.add(number);
            }
        }
        if(!numbers.isEmpty()){
             // Template numbers are joined with the enumeration comma and put into the localized
             // message through String.format.
             String numberStr = String.join("、", numbers);
            return new Tuple<>(false,String.format(ResManager.loadKDString("%s当前组织不是数据的创建组织，不能分配。","TemplateDataListPlugin_5", SYSTEM_TYPE,new Object[0]), numberStr));
        }
        return new Tuple<>(true, null);
    }

    /**
     * 变更控制策略条件检查
     * @param ids
     * @return
     */
    private Tuple<Boolean, String> changeCtrlStrategy(List<Long> ids){
        if(CollectionUtils.isEmpty(ids)){
            return new Tuple<>(false,ResManager.loadKDString("请选择要变更控制策略的数据。","TemplateDataListPlugin_6", SYSTEM_TYPE,new Object[0]));
        }
        Tuple<Set<String>, Map<Long, DynamicObject>> data = PrintTemplateDataService.getTemplateDataCtrlStrategyById(ids, ((ListView)getView()).getBillFormId());
        Set<String> ctrlStrategy = data.item1;
        if(ctrlStrategy.size() >1){
            return new Tuple<>(false, ResManager.loadKDString("“控制策略”相同的数据才能批量变更控制策略。","TemplateDataListPlugin_7", SYSTEM_TYPE,new Object[0]));
        }
        Map<Long, DynamicObject> templateData = data.item2;
        // Ids among the selection that have been allocated; any allocated row blocks the change.
        List<Long> allocateData = PrintTemplateDataService.getAllocateDataIdByDataId(ids);
        if(allocateData.isEmpty()){
            // Null and 0 creating orgs are ignored; for example, creating orgs {null, 0, 200, 200}
            // give the set {200}.
            Set<Long> createOrgs =new HashSet<>(10);
            String useOrg = getPageCache().get("createOrg");
            for(Map.Entry<Long, DynamicObject> entry: templateData.entrySet()){
                DynamicObject object = entry.getValue();
                Object createOrgId = object.get("createorg.id");
                if(createOrgId ==null){
                    continue;
                }
                if(Long.parseLong(createOrgId.toString()) == 0){
                    continue;
                }
                createOrgs.add(Long.parseLong(createOrgId.toString()));
            }
            // A selection whose creating orgs are all empty is refused; the creating org must be
            // changed first.
            if(createOrgs.isEmpty()){
                return new Tuple<>(false,ResManager.loadKDString("“创建组织”为空的数据需先变更创建组织才能变更控制策略。","TemplateDataListPlugin_16", SYSTEM_TYPE,new Object[0]));
            }
            if(createOrgs.size()>1){
                return new Tuple<>(false, ResManager.loadKDString("“创建组织”相同的数据才能批量变更控制策略。","TemplateDataListPlugin_14", SYSTEM_TYPE,new Object[0]));
            }
            // The single creating org must equal the cached using org as a string; for example,
            // 200 against "200" passes.
            if(!(String.valueOf(createOrgs.iterator().next()).equals(useOrg))){
                return new Tuple<>(false, ResManager.loadKDString("“创建组织”和“使用组织”相同的数据才能变更控制策略。","TemplateDataListPlugin_15", SYSTEM_TYPE,new Object[0]));
            }
            return new Tuple<>(true, null);
        }

        List<String> numbers = new ArrayList<>(ids.size());
        // Lists the template numbers of the allocated rows for the refusal message.
        for(Long id: ids){
            DynamicObject obj = templateData.get(id);
            String number = obj.getString("printtplid.number");
            if(allocateData.contains(id)){
                numbers.add(number);
            }
        }
        String numberStr = String.join("、", numbers);
        return new Tuple<>(false, String.format(ResManager.loadKDString("%s未分配的套打模版才能变更控制策略。","TemplateDataListPlugin_8", SYSTEM_TYPE,new Object[0]), numberStr));
    }

    /**
     *变更创建组织的页面数据的校验
     * @param ids
     * @return
     */
    private Tuple<Boolean, String> changeCreateOrg(List<Long> ids){
        if(CollectionUtils.isEmpty(ids)){
            return new Tuple<>(false,ResManager.loadKDString("请选择要变更创建组织的数据。","TemplateDataListPlugin_9", SYSTEM_TYPE,new Object[0]));
        }
        Tuple<Set<String>, Map<Long, DynamicObject>> data = PrintTemplateDataService.getTemplateDataCtrlStrategyById(ids, ((ListView)getView()).getBillFormId());
        Set<String> ctrlStrategy = data.item1;
        if(ctrlStrategy.size() >1){
            return new Tuple<>(false, ResManager.loadKDString("“控制策略”相同的数据才能批量变更创建组织。","TemplateDataListPlugin_10", SYSTEM_TYPE,new Object[0]));
        }
        Map<Long, DynamicObject> templateData = data.item2;
        // Same shape as changeCtrlStrategy, but a selection with no creating org passes, so an org
        // can be assigned to it.
        List<Long> allocateData = PrintTemplateDataService.getAllocateDataIdByDataId(ids);
        if(allocateData.isEmpty()){
            Set<Long> createOrgs =new HashSet<>(10);
            String useOrg = getPageCache().get("createOrg");
            for(Map.Entry<Long, DynamicObject> entry: templateData.entrySet()){
                DynamicObject object = entry.getValue();
                Object createOrgId = object.get("createorg.id");
                if(createOrgId ==null){
                    continue;
                }
                if(Long.parseLong(createOrgId.toString()) == 0){
                    continue;
                }
                createOrgs.add(Long.parseLong(createOrgId.toString()));
            }
            if(createOrgs.size()>1){
                return new Tuple<>(false, ResManager.loadKDString("“创建组织”相同的数据才能批量变更创建组织。","TemplateDataListPlugin_11", SYSTEM_TYPE,new Object[0]));
            }
            // The comparison with the cached using org applies only when the rows share one
            // non-empty creating org.
            if(!createOrgs.isEmpty() && !(String.valueOf(createOrgs.iterator().next()).equals(useOrg))){
                return new Tuple<>(false, ResManager.loadKDString("“创建组织”和“使用组织”相同的数据才能变更创建组织。","TemplateDataListPlugin_12", SYSTEM_TYPE,new Object[0]));
            }
            return new Tuple<>(true, null);
        }

        List<String> numbers = new ArrayList<>(ids.size());
        // Only allocated rows are named in the message, and in the order of the selected ids.
        for(Long id: ids){
            DynamicObject obj = templateData.get(id);
            String number = obj.getString("printtplid.number");
            if(allocateData.contains(id)){
                numbers.add(number);
            }
        }
        String numberStr = String.join("、", numbers);
        return new Tuple<>(false, String.format(ResManager.loadKDString("%s未分配的套打模版才能变更创建组织。","TemplateDataListPlugin_13", SYSTEM_TYPE,new Object[0]), numberStr));
    }

    /**
     * 判断过滤面板是否有控制策略的过滤条件
     * @param filterValues
     * @return
     */
    private Tuple<Boolean, List<String>> isHaveCtrlStrategyCondition(List<Map<String, List<Object>>> filterValues){
        // Returns the first ctrlstrategy entry whose values are not all empty, converted to
        // strings. For example, Value ["A", ""] yields (true, ["A"]). An entry with only empty
        // values is passed over, and no matching entry gives (false, empty list).
        for(Map<String, List<Object>> filter:filterValues){
            List<Object> values = filter.get(FIELD_NAME);
            if(!CollectionUtils.isEmpty(values)){
                if("ctrlstrategy".equals(values.get(0))){
                    List<Object> conditions = filter.get(VALUE_KEY);
                    List<String> ctrlStrategys = conditions.stream().map(Object::toString).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    if(ctrlStrategys.size()> 0){
                        return new Tuple<>(true, ctrlStrategys);
                    }
                }
            }
        }
        return new Tuple<>(false, new ArrayList<>(0));
    }

    /**
     * 检查是否是预定义数据
     * @param ids -
     * @return -
     */
    private Tuple<Boolean, String> checkIsPredefined(List<Long> ids){
        if(CollectionUtils.isEmpty(ids)){
            return new Tuple<>(false,ResManager.loadKDString("请选择需要操作的数据。","TemplateDataListPlugin_20", SYSTEM_TYPE,new Object[0]));
        }
        // Template data for the ids is loaded from the new-version source when checkIsNewTemplate
        // is true.
        List<Map<String, Object>> templates = PrintTemplateDataService.getPrintTemplateDataList(ids, checkIsNewTemplate());
        if(!CollectionUtils.isEmpty(templates)){
             Set<String> isvSet = new HashSet<>(10);
            for (Map<String, Object> template:templates){
                // Rows without isv are ignored. For example, isv values {A, A} collapse to one
                // element and pass the size check, while {A, B} are refused as a mixed batch.
                Object isv = template.get("isv");
                if(isv!= null){
                    isvSet.add(isv.toString());
                }
            }
            if(isvSet.size()>1){
                return new Tuple<>(false,ResManager.loadKDString("预置模版和非预置模版不能批量操作。","TemplateDataListPlugin_17", SYSTEM_TYPE,new Object[0]));
            }
            // A single shared isv equal to the fixed vendor value marks predefined templates,
            // which cannot be operated on.
            if(!isvSet.isEmpty() && (String.valueOf(isvSet.iterator().next())).equals("kingdee")){
                return new Tuple<>(false,ResManager.loadKDString("预置模版无法操作。","TemplateDataListPlugin_18", SYSTEM_TYPE,new Object[0]));
            }
            return new Tuple<>(true, null);
        }else {
            return new Tuple<>(false, ResManager.loadKDString("套打模版元数据已被删除。","TemplateDataListPlugin_19", SYSTEM_TYPE,new Object[0]));
        }
    }

    /**
     * 检查是否为新版模版，true是
     * @return -
     */
    private boolean checkIsNewTemplate(){
        // True only when the view is a ListView on the bos_manageprinttpl bill form; any other
        // view returns false.
        if (getView() instanceof ListView) {
            ListView listView = (ListView) getView();
            String billFormId = listView.getBillFormId();
            if ("bos_manageprinttpl".equals(billFormId)) {
                return true;
            }
        }
        return false;
    }
}
