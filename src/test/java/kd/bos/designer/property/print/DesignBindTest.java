/*
 * Drives the print designer's two binding dialogs, BindDataSourcePlugin and BindFieldPlugin,
 * through a FormView on the test form dsgnb_form. Its datasource entry lists sources, and its
 * treeentryentity entry holds a field tree linked by pid. Shared setup registers a bill with an
 * entry and a sub-entry, query, import and report entities, and bill metadata with an attachment
 * panel. It also adds entity metadata with a basedata customer field and one workflow activity.
 * Each dialog gets the designer's context lists, item id, meta type and property name as custom
 * parameters. Tests then click rows and buttons and check entry rows, return data, tips and
 * whether the view closed.
 */
package kd.bos.designer.property.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/** Bind a data source and bind a field, as the print designer opens these dialogs. */
class DesignBindTest {
    static final String BILL = "dsgnb_bill";
    /**
     * Custom sources as the designer stores them: dsdata is itself a JSON string, escaped twice,
     * holding queryfieldentry rows of field name and display name.
     */
    static final String CUSTOM = "{\"dsentry\":[{\"dsname\":\"Custom one\",\"dsnumber\":\"cus1\",\"dsdata\":"
            + "\"{\\\"queryfieldentry\\\":[{\\\"fieldname\\\":\\\"f1\\\",\\\"displayname\\\":\\\"Field one\\\"}]}\"}]}";
    /**
     * Referenced sources, each with a number and a custom number; an alias, where given, is the
     * listed name, as "Import area" shows, while dsgnb_query is listed under its caption.
     */
    static final String REFS = "[{\"number\":\"dsgnb_query\",\"customnumber\":\"q1\"},"
            + "{\"number\":\"dsgnb_imp\",\"alias\":{\"zh_CN\":\"Import area\"},\"customnumber\":\"i1\"}]";

    @BeforeAll
    static void data() {
        // datasource and treeentryentity give the dialog form its two entries; the bill's nested
        // entries produce the entryentity and subentryentity sources.
        EntityMetadataCache.registerJson("{\"" + BILL + "\": {\"kind\": \"bill\", \"fields\": {\"billno\": \"fbillno text\"},"
                + " \"entries\": {\"entryentity\": {\"fields\": {\"material\": \"fmaterial text\"},"
                + " \"entries\": {\"subentryentity\": {\"fields\": {\"lot\": \"flot text\"}}}}}},"
                + " \"dsgnb_query\": {\"kind\": \"query\", \"caption\": \"Query DS\"},"
                + " \"dsgnb_imp\": {\"kind\": \"base\"},"
                + " \"dsgnb_report\": {\"caption\": \"Report\"},"
                + " \"dsgnb_form\": {\"fields\": {}, \"entries\": {\"datasource\": {\"fields\": {\"datasourcename\": \"a text\","
                + " \"datasourcekey\": \"b text\", \"datasourcetype\": \"c text\", \"customnumber\": \"d text\"}},"
                + " \"treeentryentity\": {\"fields\": {\"name\": \"a text\", \"number\": \"b text\", \"pid\": \"c long\","
                + " \"ischeck\": \"d bool\", \"iscanbind\": \"e bool\"}}}}}");
        FormMetadata form = new FormMetadata();
        form.setId(BILL);
        form.setKey(BILL);
        form.setEntityId(BILL);
        form.setModelType("BillFormModel");
        form.addItem(new FormAp());
        // The panel's key attachmentpanel and name Attachments become the one bindable field of
        // the attachpanel source.
        AttachmentPanelAp attach = new AttachmentPanelAp();
        attach.setKey("attachmentpanel");
        attach.setName(new LocaleString("Attachments"));
        form.addItem(attach);
        MetadataDao.register(form);

        // Entity metadata supplies the field tree: billno and customer on the header, material
        // under entryentity. Customer is basedata pointing at dsgnb_cust, whose name field appears
        // below it as customer.name.
        EntityMetadata bill = entityMeta(BILL, "Bill");
        bill.addItem(item(new TextField(), "billno", "Bill no", BILL));
        BasedataField customer = item(new BasedataField(), "customer", "Customer", BILL);
        customer.setBaseEntityId("dsgnb_cust");
        bill.addItem(customer);
        bill.addItem(item(new EntryEntity(), "entryentity", "Lines", BILL));
        bill.addItem(item(new TextField(), "material", "Material", "entryentity"));
        MetadataDao.register(bill);
        EntityMetadata cust = entityMeta("dsgnb_cust", "Customer");
        cust.addItem(item(new TextField(), "name", "Customer name", "dsgnb_cust"));
        MetadataDao.register(cust);
        // A header field plus an entry holding qty, which binds as impentry.qty.
        EntityMetadata imp = entityMeta("dsgnb_imp", "Import");
        imp.addItem(item(new TextField(), "impno", "Import no", "dsgnb_imp"));
        imp.addItem(item(new EntryEntity(), "impentry", "Import lines", "dsgnb_imp"));
        imp.addItem(item(new TextField(), "qty", "Qty", "impentry"));
        MetadataDao.register(imp);

        // The activity's name and key act1, and its printMeta entry approver with caption
        // Approver, give the node Approve and the field Approve.Approver keyed act1_approver.
        Map<String, Object> activity = new HashMap<>();
        activity.put("activityName", "Approve");
        activity.put("bizIdentifyKey", "act1");
        Map<String, Object> printMeta = new LinkedHashMap<>();
        printMeta.put("approver", "Approver");
        activity.put("printMeta", printMeta);
        WorkflowServiceHelper.addActivity(BILL, activity);
    }

    /** Items with id = key; a parent id names the entity it sits in. */
    static <T extends EntityItem<?>> T item(T item, String key, String name, String parentId) {
        item.setId(key);
        item.setKey(key);
        item.setName(new LocaleString(name));
        item.setParentId(parentId);
        return item;
    }

    static EntityMetadata entityMeta(String id, String name) {
        // Each entity starts with a main entity item whose id and key equal the entity id; its
        // name is the caption of the tree's first row, such as Bill or Import.
        EntityMetadata m = new EntityMetadata();
        m.setId(id);
        m.setKey(id);
        m.setModelType("BillFormModel");
        m.addItem(item(new MainEntity(), id, name, null));
        return m;
    }

    @BeforeEach
    void context() {
        RequestContext.set(RequestContext.create("dsgntenant", 8301L, 100L, Lang.zh_CN));
    }

    /** context[0][0] = the template's settings; more lists follow as the designer sends them. */
    @SafeVarargs
    static List<List<Map<String, Object>>> context(Map<String, Object> settings, Map<String, Object>... more) {
        // Each inner list is a new mutable ArrayList holding one map: settings first, then each
        // extra map in order.
        List<List<Map<String, Object>>> c = new ArrayList<>();
        c.add(new ArrayList<>(List.of(settings)));
        for (Map<String, Object> m : more) c.add(new ArrayList<>(List.of(m)));
        return c;
    }

    static Map<String, Object> map(Object... kv) {
        // Pairs alternate arguments as key and value; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
        // ClassCastException.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static FormView dialog(Object plugin, String property, List<List<Map<String, Object>>> context, String grid, String... buttons) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("dsgnb_form");
        // The context and item id, meta type and property name come back in the plugins' return
        // data as itemId, metaType and propertyName.
        sp.setCustomParam("context", context);
        sp.setCustomParam("itemId", "item7");
        sp.setCustomParam("metaType", "DataGrid");
        sp.setCustomParam("propertyName", property);
        FormView view = new FormView(sp);
        FormDataModel model = (FormDataModel) view.getModel();
        // A fresh data entity of the dialog form gives the model empty datasource and
        // treeentryentity entries for the plugin to fill.
        model.setDataEntity(new DynamicObject(EntityMetadataCache.getDataEntityType("dsgnb_form")));
        // datasource gets a flat EntryGrid, any other entry a TreeEntryGrid.
        view.addControl("datasource".equals(grid) ? new EntryGrid(grid) : new TreeEntryGrid(grid));
        for (String b : buttons) view.addControl(new Button(b));
        if (plugin instanceof BindFieldPlugin) {
            model.createNewEntryRow(grid); // the tree's first row comes with the new data
        }
        view.addPlugin((kd.bos.form.plugin.IFormPlugin) plugin);
        view.open();
        return view;
    }

    // ---- bind a data source ----

    static FormView dataSourceDialog(List<List<Map<String, Object>>> context) {
        // The data source dialog, with OK, cancel and reset buttons.
        return dialog(new BindDataSourcePlugin(), "DataSource", context, "datasource", "btnok", "btncancel", "btnreset");
    }

    static List<String> rows(FormView view, String entry, String... fields) {
        List<String> r = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            StringBuilder sb = new StringBuilder();
            // Joins the named fields with "|"; StringBuilder.append writes an unset value as
            // "null".
            for (String f : fields) sb.append(sb.length() == 0 ? "" : "|").append(row.get(f));
            r.add(sb.toString());
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    @Test
    void bindDataSourceListsTheBillsSourcesAndReturnsTheChosenOne() {
        FormView view = dataSourceDialog(context(map("EntityId", BILL, "CustomDataSource", CUSTOM, "RefQueryDataSource", REFS)));
        // Custom sources come first, then header, entry, sub-entry, approval line and node,
        // attachment panel, and last the referenced sources. Only the referenced sources carry a
        // custom number; the others show null.
        assertEquals(List.of("Custom one|cus1|5|null", "单据头|dsgnb_bill|1|null", "entryentity|entryentity|2|null",
                "subentryentity|subentryentity|3|null", "审批线路|workflow.approveline|4|null", "审批节点|workflow.activity|8|null",
                "附件面板|attachpanel|10|null", "Query DS|dsgnb_query|7|q1", "Import area|dsgnb_imp|9|i1"),
                rows(view, "datasource", "datasourcename", "datasourcekey", "datasourcetype", "customnumber"));

        ((EntryGrid) view.getControl("datasource")).entryRowClick(7);
        // Row 7, counting from 0 in the list above, is Query DS.
        view.fireClick("btnok");
        // Return data is a list of property maps, one per designer property to set.
        List<Map<String, Object>> back = (List<Map<String, Object>>) view.getReturnData();
        assertEquals("DataSource", back.get(0).get("propertyName"));
        assertEquals("item7", back.get(0).get("itemId"));
        assertEquals("Query DS", back.get(0).get("alias"));
        // The value is a JSON string of key, type, name and custom key, so it is parsed before
        // comparing.
        assertEquals(map("key", "dsgnb_query", "type", "7", "name", "Query DS", "cuskey", "q1"),
                JSON.parseObject((String) back.get(0).get("value")));
        // The second map sets BindField to empty, so a field bound under the previous source is
        // cleared together with the new choice.
        assertEquals(map("itemId", "item7", "metaType", "DataGrid", "propertyName", "BindField", "value", ""), back.get(1));
        assertTrue(view.isClosed());
    }

    @Test
    void bindDataSourceForAReportListsItsQueryOnceThenTheReport() {
        FormMetadata report = new FormMetadata();
        report.setId("dsgnb_report");
        report.setKey("dsgnb_report");
        report.setName(new LocaleString("Sales report"));
        report.setModelType("ReportFormModel");
        report.addItem(new FormAp());
        ReportListAp list = new ReportListAp();
        // The report's list control names dsgnb_query as its query source.
        list.setQueryDataSource(new QueryDataSource("dsgnb_query"));
        report.getRootAp().addItem(list);
        MetadataDao.register(report);
        FormView view = dataSourceDialog(context(map("EntityId", "dsgnb_report")));
        // Without referenced sources the report's query is listed first, then the report itself.
        assertEquals(List.of("Query DS|dsgnb_query|7", "Sales report|dsgnb_report|1"),
                rows(view, "datasource", "datasourcename", "datasourcekey", "datasourcetype"));
        // the same query among the referenced sources is listed once, after the report
        view = dataSourceDialog(context(map("EntityId", "dsgnb_report", "RefQueryDataSource", REFS)));
        assertEquals(List.of("Sales report|dsgnb_report|1", "Query DS|dsgnb_query|7", "Import area|dsgnb_imp|9"),
                rows(view, "datasource", "datasourcename", "datasourcekey", "datasourcetype"));
    }

    @Test
    void bindDataSourceForACombinedFieldLeavesOutCustomAndWorkflowSources() {
        // The second context list carries BindType combination, which drops the custom and both
        // workflow sources but keeps bill, entries and attachment panel.
        FormView view = dataSourceDialog(context(map("EntityId", BILL, "CustomDataSource", CUSTOM), map("BindType", "combination")));
        assertEquals(List.of("dsgnb_bill|1", "entryentity|2", "subentryentity|3", "attachpanel|10"),
                rows(view, "datasource", "datasourcekey", "datasourcetype"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void bindDataSourceButtons() {
        // reset clears the data source and the bound field
        FormView view = dataSourceDialog(context(map("EntityId", BILL)));
        view.fireClick("btnreset");
        List<Map<String, Object>> back = (List<Map<String, Object>>) view.getReturnData();
        assertEquals("", back.get(0).get("value"));
        assertEquals("", back.get(0).get("alias"));
        assertEquals("BindField", back.get(1).get("propertyName"));
        assertTrue(view.isClosed());
        // cancel returns nothing; a double click returns the focused row
        view = dataSourceDialog(context(map("EntityId", BILL)));
        view.fireClick("btncancel");
        // Cancel closes the view and sets no return data.
        assertNull(view.getReturnData());
        assertTrue(view.isClosed());
        BindDataSourcePlugin plugin = new BindDataSourcePlugin();
        // Keeping the plugin in a variable lets the test call entryRowDoubleClick directly; the
        // current row is set first, and row 1 is entryentity.
        view = dialog(plugin, "DataSource", context(map("EntityId", BILL)), "datasource", "btnok", "btncancel", "btnreset");
        view.getModel().setEntryCurrentRowIndex("datasource", 1);
        plugin.entryRowDoubleClick(new RowClickEvent(view.getControl("datasource"), 1));
        back = (List<Map<String, Object>>) view.getReturnData();
        assertEquals("entryentity", JSON.parseObject((String) back.get(0).get("value")).get("key"));
    }

    @Test
    void bindDataSourceWithoutEntityClosesWithATip() {
        // Settings without EntityId: one tip, the view closed and no source rows.
        FormView view = dataSourceDialog(context(map("Other", "x")));
        assertEquals(List.of("找不到对应单据"), view.getTipNotifications());
        assertTrue(view.isClosed());
        assertEquals(0, view.getModel().getEntryRowCount("datasource"));
    }

    // ---- bind a field ----

    /** The designer sends the cell's data source as the second context list. */
    static FormView fieldDialog(String property, Object dataSource, Map<String, Object> settings) {
        // The cell carries the data source as given: a JSON string from ds, a plain key, or null.
        Map<String, Object> cell = map("_Type_", "DataCell", "DataSource", dataSource);
        return dialog(new BindFieldPlugin(), property, context(settings, cell), "treeentryentity", "btnconfilm", "btncancel", "btnreset");
    }

    static String ds(String key, String type) {
        // JSON of key and type, the same shape the data source dialog returns but without name and
        // custom key.
        return JSON.toJSONString(map("key", key, "type", type));
    }

    /** Rows as name|number|bindable|depth (0 = first row). */
    static List<String> tree(FormView view) {
        List<String> r = new ArrayList<>();
        Map<Object, Integer> depth = new HashMap<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            // A row whose pid matches an earlier row's primary key is one level deeper, any other
            // is 0. Parents must therefore come before children; for example, customer is at 1 and
            // customer.name under it at 2.
            Integer d = depth.containsKey(row.get("pid")) ? depth.get(row.get("pid")) + 1 : 0;
            depth.put(row.getPkValue(), d);
            r.add(row.get("name") + "|" + row.get("number") + "|" + row.getBoolean("iscanbind") + "|" + d);
        }
        return r;
    }

    static int rowOf(FormView view, String number) {
        // Returns the index of the first row with that number, failing the test when none matches.
        List<DynamicObject> rows = view.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).get("number"))) return i;
        }
        throw new AssertionError("no row " + number);
    }

    @SuppressWarnings("unchecked")
    @Test
    void bindFieldShowsTheSourcesFieldTreeAndReturnsTheCheckedField() {
        FormView view = fieldDialog("BindField", ds(BILL, "1"), map("EntityId", BILL));
        // The header row and the basedata group customer are not bindable; billno and
        // customer.name are.
        assertEquals(List.of("Bill|dsgnb_bill|false|0", "Bill no|billno|true|1", "Customer|customer|false|1",
                "Customer name|customer.name|true|2"), tree(view));
        // collapse false means the tree shows expanded.
        assertEquals(Boolean.FALSE, ((TreeEntryGrid) view.getControl("treeentryentity")).getProperties().get("collapse"));

        ((TreeEntryGrid) view.getControl("treeentryentity")).entryRowClick(rowOf(view, "customer.name"));
        // Confirm returns one map: the checked row's number as value and its caption as alias.
        view.fireClick("btnconfilm");
        List<Map<String, Object>> back = (List<Map<String, Object>>) view.getReturnData();
        assertEquals(List.of(map("itemId", "item7", "metaType", "DataGrid", "propertyName", "BindField", "value", "customer.name",
                "alias", "Customer name")), back);
        assertTrue(view.isClosed());
    }

    @Test
    void bindFieldTreesOfEntriesAndImportAreas() {
        // an entry source lists the entry's fields under the first row
        FormView view = fieldDialog("BindField", ds("entryentity", "2"), map("EntityId", BILL));
        assertEquals(List.of("Bill|dsgnb_bill|false|0", "Material|material|true|1"), tree(view));
        // an import area shows its entries, and an entry field is returned with its entry's key
        view = fieldDialog("BindField", ds("dsgnb_imp", "9"), map("EntityId", BILL));
        assertEquals(List.of("Import|dsgnb_imp|false|0", "Import no|impno|true|1", "Import lines|impentry|false|1",
                "Qty|qty|true|2"), tree(view));
        ((TreeEntryGrid) view.getControl("treeentryentity")).entryRowClick(rowOf(view, "qty"));
        view.fireClick("btnconfilm");
        // The entry key is prefixed, giving impentry.qty rather than qty.
        assertEquals("impentry.qty", firstValue(view));
    }

    @SuppressWarnings("unchecked")
    static Object firstValue(FormView view) {
        return ((List<Map<String, Object>>) view.getReturnData()).get(0).get("value");
    }

    @Test
    void bindFieldTreesOfWorkflowCustomAndAttachmentSources() {
        // an approval line saved before as a plain key
        FormView view = fieldDialog("BindField", "workflow.approveline", map("EntityId", BILL));
        assertEquals("审批线路|workflow.approveline|false|0", tree(view).get(0));
        // The third row, approver, is the activity's printMeta entry; it is bindable at depth 1.
        assertEquals("approver|assignee|true|1", tree(view).get(2));
        assertEquals(Boolean.FALSE, view.getEnables().values().iterator().next());
        view = fieldDialog("BindField", ds("workflow.activity", "8"), map("EntityId", BILL));
        // Activity fields join the activity key and printMeta key with an underscore, and the
        // activity and field captions with a dot: act1_approver, Approve.Approver.
        assertEquals(List.of("审批节点|workflow.activity|false|0", "Approve|act1|false|1", "Approve.Approver|act1_approver|true|2"),
                tree(view));
        view = fieldDialog("BindField", ds("cus1", "5"), map("EntityId", BILL, "CustomDataSource", CUSTOM));
        // Custom source cus1 lists its dsdata field f1 under a custom root row.
        assertEquals(List.of("自定义数据源|custom|false|0", "Field one|f1|true|1"), tree(view));
        view = fieldDialog("BindField", "attachpanel", map("EntityId", BILL));
        assertEquals(List.of("附件面板|attachpanel|false|0", "Attachments|attachmentpanel|true|1"), tree(view));
        ((TreeEntryGrid) view.getControl("treeentryentity")).entryRowClick(1);
        view.fireClick("btnconfilm");
        // The attachment panel row, index 1, returns the control key as is.
        assertEquals("attachmentpanel", firstValue(view));
    }

    @SuppressWarnings("unchecked")
    @Test
    void bindFieldButtonsAndMissingSources() {
        // confirm on a group row does nothing; reset of a data source also clears the bound field
        FormView view = fieldDialog("DataSource", ds(BILL, "1"), map("EntityId", BILL));
        ((TreeEntryGrid) view.getControl("treeentryentity")).entryRowClick(rowOf(view, "customer"));
        view.fireClick("btnconfilm");
        assertFalse(view.isClosed());
        view.fireClick("btnreset");
        List<Map<String, Object>> back = (List<Map<String, Object>>) view.getReturnData();
        assertEquals(List.of("DataSource|", "BindField|"), List.of(back.get(0).get("propertyName") + "|" + back.get(0).get("value"),
                back.get(1).get("propertyName") + "|" + back.get(1).get("value")));
        assertTrue(view.isClosed());
        // no data source yet: a tip and the dialog stays open
        view = fieldDialog("BindField", null, map("EntityId", BILL));
        assertEquals(List.of("请先设置该字段对应的数据源。"), view.getTipNotifications());
        assertFalse(view.isClosed());
        // a custom source without fields
        view = fieldDialog("BindField", ds("cus9", "5"), map("EntityId", BILL, "CustomDataSource", CUSTOM));
        // cus9 matches no source in CUSTOM, so the dialog tips that the source or field is
        // missing.
        assertEquals(List.of("控件绑定的数据源不存在或字段不存在，请重新绑定"), view.getTipNotifications());
        // no entity: a tip and the dialog closes
        view = fieldDialog("BindField", ds(BILL, "1"), map("Other", "x"));
        assertEquals(List.of("找不到对应单据"), view.getTipNotifications());
        assertTrue(view.isClosed());
    }
}
