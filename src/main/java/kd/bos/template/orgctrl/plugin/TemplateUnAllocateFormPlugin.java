/*
 * Shows which print templates are allocated to the organizations checked in the tree, filtered by
 * template name or number, and lets the user cancel selected allocations. A search entry stores
 * its field names and values as JSON in the page cache, and the query button reads them back, so
 * both paths call queryData with the same filter. queryData fetches allocation rows and joins them
 * with template and org records. buildBillListData then filters the rows through isMatching and
 * writes them to the entry grid via refreshBillList. Cancelling unallocates the selected (dataid,
 * useorgid) pairs, redraws the grid from the rows that were not selected, and logs each cancelled
 * row.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

public class TemplateUnAllocateFormPlugin extends AbstractListPlugin implements SearchEnterListener, EntryGridBindDataListener {

    /**
     * Used only to record a failed batch unallocation in cancelAllocate.
     */
    private static Log logger = LogFactory.getLog(TemplateUnAllocateFormPlugin.class);

    /**
     * Grid field key; it is also the search field name that isMatching compares against the
     * template name.
     */
    private static final String NAME = "name";
    public static final String NUMBER = "number";
    /**
     * Key of both the grid control and the entry entity whose rows refreshBillList rewrites.
     */
    public static final String ENTRY_ENTITY = "entryentity";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Search search = (Search) this.getControl("searchap");
        // Pressing enter in the search box triggers search(), which both caches the filter and
        // runs the query.
        search.addEnterListener(this);

        EntryGrid billList = (EntryGrid) this.getControl(ENTRY_ENTITY);
        billList.addDataBindListener(this);

        // Both buttons are dispatched by key in click().
        this.addClickListeners("btn_query", "btn_assign_cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btn_query")) {
            List<String> filedList;
            List<String> filedValueList;
            // These values are written by search(); they are absent before any search or null
            // after the search box is cleared, and then the empty lists make isMatching accept
            // every row.
            String filedListStr = this.getPageCache().get("filedList");
            String filedValueStr = this.getPageCache().get("searchfiled");
            if (StringUtils.isNotBlank(filedListStr)) {
                filedList = SerializationUtils.fromJsonString(filedListStr, List.class);
            } else {
                filedList = new ArrayList<>(10);
            }
            if (StringUtils.isNotBlank(filedValueStr)) {
                filedValueList = SerializationUtils.fromJsonString(filedValueStr, List.class);
            } else {
                filedValueList = new ArrayList<>(10);
            }
            queryData(filedList, filedValueList);
            // The query is logged against the parent view with an empty description prefix.
            PrintOpLogUtils.addLog(getView().getParentView(), "", PrintOpLogMsgEnum.TPL_ALLOCATE_QUERY);
        } else if (control.getKey().equals("btn_assign_cancel")) {
            cancelAllocate();
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        // A cleared search nulls both cache keys, so a later query button click also shows all
        // rows unfiltered.
        if (searchFields == null) {
            this.getPageCache().put("filedList", null);
            this.getPageCache().put("searchfiled", null);
            queryData(Collections.emptyList(), Collections.emptyList());
        } else {
            // Only the first search field entry is read; its "fieldName" and "value" are both
            // lists, e.g. ["name","number"] and ["abc"].
            List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
            List<String> text = (List<String>) searchFields.get(0).get("value");
            String fileListStr = SerializationUtils.toJsonString(filedList);
            String textStr = SerializationUtils.toJsonString(text);
            this.getPageCache().put("filedList", fileListStr);
            this.getPageCache().put("searchfiled", textStr);
            queryData(filedList, text);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        int startIndex = e.getStartIndex();
    }


    /**
     * 查询已分配数据
     */
    private void queryData(List<String> filedList, List<String> filedValueList) {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        // The checked node ids are strings; they are parsed to Long below, so a non-numeric id
        // makes the stream throw NumberFormatException.
        List<String> userOrgIDs = treeView.getTreeState().getCheckedNodeIds();
        // 没有选择组织时提示并返回
        if (CollectionUtils.isEmpty(userOrgIDs)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要查询组织。", "TemplateUnAllocateFormPlugin_3", "bos-noteprint", new Object[0]));
            return;
        }
        // 查询范围内组织对应是否分配的模板数据，如：A->T1,A->T3,B->T2
        List<Long> orgIds = userOrgIDs.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
        List<Map<String, Object>> allocateData = PrintTemplateDataService.getAllocateDataByUseOrg(orgIds);

        if (!CollectionUtils.isEmpty(allocateData)) {
            Set<Long> dataIds = new HashSet<>(allocateData.size());
            for (Map<String, Object> temp : allocateData) {
                // The id is converted through its string form, so any numeric type returned by the
                // service is accepted; duplicate template ids across orgs collapse in the set.
                dataIds.add(Long.parseLong(String.valueOf(temp.get("dataId"))));
            }

            //查询模板id和编号
            Map<Long, DynamicObject> templateData = PrintTemplateDataService.getPrintTemplateDataById(dataIds);
            //查询使用组织列表
            Map<Long, DynamicObject> orgData = PrintTemplateDataService.getUsageOrgById(orgIds);
            //构建单据列表数据
            buildBillListData(allocateData,templateData,orgData,filedList,filedValueList);
        } else {
            //列表数据
            refreshBillList(Collections.emptyList());
        }
    }

    /**
     * 构建右侧列表数据
     */
    private void buildBillListData(List<Map<String, Object>> allocateData, Map<Long, DynamicObject> templateData, Map<Long, DynamicObject> orgData,
                                   List<String> filedList, List<String> filedValueList) {
        // An explicit iterator is used so that rows failing the filter can be removed from the
        // caller's allocateData list while walking it.
        Iterator<Map<String, Object>> iterator = allocateData.iterator();
        List<Map<String, Object>> billListData = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            Long dataId = (Long) row.get("dataId");
            Long useOrgId = (Long) row.get("useOrgId");
            row.get("createOrgId");
            DynamicObject template = templateData.get(dataId);
            // An allocation whose template record was not returned is skipped and stays in
            // allocateData.
            if (template == null) {
                continue;
            }
            String name = PrintTemplateDataService.getName(template, "printtplid.name");
            String number = template.getString("printtplid.number");
            String createOrgName = template.getString("createorg.name");
            DynamicObject usageOrg = orgData.get(useOrgId);
            String usageOrgName = usageOrg.getString("org.name");
            // Only the template name and number take part in filtering; the org names are copied
            // to the row without being checked.
            boolean isMatching = isMatching(filedList, filedValueList, name, number);
            if (isMatching) {
                Map<String, Object> bill = new HashMap<>(16);
                bill.put(NUMBER, number);
                bill.put(NAME, name);
                bill.put("createorg", createOrgName);
                bill.put("useorg", usageOrgName);
                // The hidden ids are kept on each row because cancelAllocate reads them back to
                // build the unallocation parameters.
                bill.put("dataid", dataId);
                bill.put("useorgid", useOrgId);
                billListData.add(bill);
            } else {
                iterator.remove();
            }
        }
        refreshBillList(billListData);
    }

    private boolean isMatching(List<String> filedList, List<String> filedValueList, String name, String number) {
        // 名称或者编码是否匹配
        boolean isMatching = true;
        if (!CollectionUtils.isEmpty(filedList) && !CollectionUtils.isEmpty(filedValueList)) {
            //只关注模板名称或者编码，过滤结果是两者或关系
            boolean refName = true;
            boolean refNumber = true;
            // A field counts as matched when its text contains at least one search value; the
            // check is case-sensitive substring matching. Example: fields [name, number] with
            // values ["ab"], name "xab" and number "01" give refName true and refNumber false, so
            // with two fields (an OR) the row matches. With the single field [number] the same row
            // fails.
            for (int i = 0; i < filedList.size(); i++) {
                if (NAME.equals(filedList.get(i))) {
                    int notRefNameSize = 0;
                    for (String filedValue : filedValueList) {
                        if (!name.contains(filedValue)) {
                            notRefNameSize++;
                        }
                    }
                    // The field fails only when every value misses it, i.e. the miss count equals
                    // the number of values.
                    if (notRefNameSize == filedValueList.size()) {
                        refName = false;
                    }
                }
                if (NUMBER.equals(filedList.get(i))) {
                    int notRefbdNumberSize = 0;
                    for (String filedValue : filedValueList) {
                        if (!number.contains(filedValue)) {
                            notRefbdNumberSize++;
                        }
                    }
                    if (notRefbdNumberSize == filedValueList.size()) {
                        refNumber = false;
                    }
                }
                // These checks run inside the loop; both flags start true, so the result after the
                // first field cannot be turned into a false reject by the field not yet examined.
                if (filedList.size() == 2 && (!refName && !refNumber)) {
                    isMatching = false;
                }
                if (filedList.size() == 1 && NUMBER.equals(filedList.get(0)) && !refNumber) {
                    isMatching = false;
                }
                if (filedList.size() == 1 && NAME.equals(filedList.get(0)) && !refName) {
                    isMatching = false;
                }
            }
        }
        return isMatching;
    }

    private void cancelAllocate() {

        // 解绑数据
        EntryGrid billList = (EntryGrid) this.getControl(ENTRY_ENTITY);
        // The indexes are row positions in the grid, and they line up with the data entity array
        // read below.
        int[] rows = billList.getSelectRows();
        if (rows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。", "TemplateUnAllocateFormPlugin_0", "bos-noteprint", new Object[0]));
            return;
        }
        DynamicObject[] billListData = (DynamicObject[]) billList.getEntryData().getDataEntitys();
        // Each parameter is a two-element array [dataId, useOrgId], matching one allocation row.
        List<Object[]> params = new ArrayList<>(rows.length);
        List<Integer> index = new ArrayList<>(rows.length);
        List<DynamicObject> logDynamic = new ArrayList<>(10);
        for (int i : rows) {
            index.add(i);
            DynamicObject billListDatum = billListData[i];
            Object[] param = new Object[2];
            Object dataId = billListDatum.get("dataid");
            Object usageOrgId = billListDatum.get("useorgid");
            param[0] = dataId;
            param[1] = usageOrgId;
            params.add(param);
            logDynamic.add(billListDatum);
        }
        // The rows that were not selected are rebuilt into maps with the same keys used by
        // buildBillListData, so the grid can be redrawn without querying again.
        List<Map<String, Object>> retainData = new ArrayList<>(10);
        for (int j = 0; j < billListData.length; j++) {
            // List.contains is linear, so this pass costs rows times selections.
            if (!index.contains(j)) {
                DynamicObject obj = billListData[j];
                Map<String, Object> data = new HashMap<>(16);
                data.put("number", obj.get("number"));
                data.put("name", obj.get("name"));
                data.put("createorg", obj.get("createorg"));
                data.put("useorg", obj.get("useorg"));
                data.put("dataid", obj.get("dataid"));
                data.put("useorgid", obj.get("useorgid"));
                retainData.add(data);
            }
        }
        // Unallocation runs before the grid refresh and logging; if batchUnAllocate throws, the
        // grid keeps every row, nothing is logged, and only the failure tip is shown.
        try {
            if (!CollectionUtils.isEmpty(params)) {
                PrintTemplateDataService.batchUnAllocate(params);
            }
            this.refreshBillList(retainData);
            addLog(logDynamic);
            getView().showSuccessNotification(ResManager.loadKDString("分配已取消。", "TemplateUnAllocateFormPlugin_1", "bos-noteprint", new Object[0]));
        } catch (Exception e) {
            logger.error("取消分配数据出现异常", e);
            getView().showTipNotification(ResManager.loadKDString("取消分配失败。", "TemplateUnAllocateFormPlugin_2", "bos-noteprint", new Object[0]));
        }
    }

    /**
     * Writes one operation log entry per cancelled row, with a description prefix naming the
     * template number and usage org name.
     */
    private void addLog(List<DynamicObject> billListData) {
        for (DynamicObject dynamicObject : billListData) {
            String number = dynamicObject.getString("number");
            String userOrgName = dynamicObject.getString("useorg");
            String preDescription = String.format("编码%s，使用组织%s，", number, userOrgName);
            PrintOpLogUtils.addLog(getView().getParentView(), preDescription, PrintOpLogMsgEnum.TPL_CANSEL_ALLOCATE);
        }
    }

    /**
     * 刷新右侧列表数据
     */
    private void refreshBillList(List<Map<String, Object>> billListData) {
        IDataModel model = this.getModel();
        // All existing rows are deleted first, so an empty or null list leaves an empty grid.
        model.deleteEntryData(ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(billListData)) {
            int index = 0;
            // Exactly one new row is created per map, and the rows are filled by position in list
            // order.
            model.batchCreateNewEntryRow(ENTRY_ENTITY, billListData.size());
            DynamicObjectCollection doc = (DynamicObjectCollection) model.getEntryEntity(ENTRY_ENTITY);
            for (Map<String, Object> row : billListData) {
                doc.get(index).set(NUMBER, row.get("number"));
                doc.get(index).set(NAME, row.get("name"));
                doc.get(index).set("createorg", row.get("createorg"));
                doc.get(index).set("useorg", row.get("useorg"));
                doc.get(index).set("dataid", row.get("dataid"));
                doc.get(index).set("useorgid", row.get("useorgid"));
                index++;
            }
            // Pushes the values set directly on the collection into the model's entry cache.
            this.getModel().updateEntryCache(doc);
        }
        // The view is refreshed even when no rows were added, so clearing the grid is also shown.
        getView().updateView(ENTRY_ENTITY);
    }

}
