package kd.bos.form.plugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.util.PrintClientMsgUtil;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/** User printers, designer tip, printer list, print schemes, scheme tree list, printer upgrade. */
class SettingPrintersSchemesTest {

    static final long USER = 9_200_001L;

    @BeforeEach
    void context() {
        // A fresh context per test. Settings written by the plug-ins are read back under USER.
        RequestContext.set(RequestContext.create("tenant", USER, 100L, Lang.zh_CN));
    }

    // ---------------------------------------------------------------- helpers

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    static String str(String sql, Object... params) {
        // The first column of the first row, or null when no row matches; tests use null for "no
        // such row".
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    static void service(long id, String number, String type) {
        // Services are always enabled. The name is number + " service", which is what the
        // duplicate-user message shows.
        sql("insert into t_bas_cloudprintservice (fid,fnumber,fname,fenable,fservicetype) values (?,?,?,'1',?)", id, number,
                number + " service", type);
    }

    static void printer(long id, String number, long serviceId) {
        // Group and service are both the service id, and the list's group columns read from the
        // group. Service id 0 means the printer has no service.
        sql("insert into t_bas_cloudprinter (fid,fnumber,fname,fenable,fgroupid,fserviceid) values (?,?,?,'1',?,?)", id, number, number,
                serviceId, serviceId);
    }

    static void user(long id, String name) {
        sql("insert into t_sec_user (fid,fnumber,fname,fenable,fmasterid) values (?,?,?,'1',?)", id, "u" + id, name, id);
    }

    /** The user-printer form as the host builds it: service field, entry of user and printer. */
    static FormView userPrinterView(UserPrintPlugin plugin) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_userprinter");
        FormView v = new FormView(sp);
        v.addControl(new BasedataEdit("printservice"));
        v.addControl(new BasedataEdit("printerid"));
        FormDataModel m = (FormDataModel) v.getModel();
        m.setDataEntity(BusinessDataServiceHelper.newDynamicObject("bos_userprinter"));
        m.declareEntry("entryentity", "userid", "printerid");
        m.declareRefField("printservice", "bos_cloudprintservice");
        m.declareRefField("userid", "bos_user");
        m.declareRefField("printerid", "bos_cloudprinter");
        v.addPlugin(plugin);
        v.open();
        return v;
    }

    static void addUserRow(FormView v, long userId, long printerId) {
        int row = v.getModel().createNewEntryRow("entryentity");
        v.getModel().setValue("userid", userId, row);
        v.getModel().setValue("printerid", printerId, row);
    }

    // ---------------------------------------------------------------- user printers

    @Test
    void saveRefusesUserTwiceThenStoresUserRows_andPrinterPickerListsServicePrinters() {
        service(9_208_001L, "S8-SVC", "B");
        service(9_208_002L, "S8-OTHER", "B");
        user(9_208_011L, "Ann");
        user(9_208_012L, "Ben");
        printer(9_208_021L, "S8-P1", 9_208_001L);
        printer(9_208_022L, "S8-P2", 9_208_001L);
        printer(9_208_023L, "S8-P3", 9_208_002L);
        FormView v = userPrinterView(new UserPrintPlugin());
        v.getModel().setValue("printservice", 9_208_001L);
        addUserRow(v, 9_208_011L, 9_208_021L);
        addUserRow(v, 9_208_011L, 9_208_022L);
        v.registerOperation("save", new SaveOp());

        // A null result means the save was cancelled, here because Ann appears in two rows.
        assertNull(v.invokeOperation("save"), "save cancelled");
        assertEquals(List.of("用户Ann在服务S8-SVC service已存在。"), v.getErrorNotifications());
        // Replacing the second row's user removes the duplicate, so the next save stores both
        // rows.
        v.getModel().setValue("userid", 9_208_012L, 1);
        assertNotNull(v.invokeOperation("save"));
        Object id = v.getModel().getDataEntity().getPkValue();
        assertEquals(List.of("9208011:9208021", "9208012:9208022"), DB.query(DBRoute.basedata,
                "select fuserid, fprinterid from t_bas_userprintersetting where fid = ? order by fuserid", new Object[] {id}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) rows.add(rs.getLong(1) + ":" + rs.getLong(2));
                    return rows;
                }));

        ListShowParameter picker = new ListShowParameter();
        v.fireBeforeF7Select("printerid", 0, picker);
        // The printer picker lists only printers of the chosen service; S8-P3 belongs to the other
        // one.
        assertEquals(List.of("S8-P1", "S8-P2"), numbers("bos_cloudprinter", picker.getListFilterParameter().getQFilters()));
        // The picker's tree is narrowed to the chosen service as well.
        assertEquals(List.of("S8-SVC"), numbers("bos_cloudprintservice", picker.getTreeFilterParameter().getQFilters()));
    }

    /** Host: the picker lists the rows of the entity that its filters select. */
    static List<String> numbers(String entity, List<QFilter> filters) {
        return QueryServiceHelper.query(entity, "number", filters.toArray(new QFilter[0]), "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- designer tip

    @Test
    void tipOkStoresSettingAndOpensTemplateList() {
        // The first registered menu opens another form. The lookup must pick the menu whose form
        // is bos_manageprinttpl, not the first entry.
        FormView main = new FormView();
        AppMenuInfo other = new AppMenuInfo();
        other.setId("s9m0");
        other.setFormId("bos_other");
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId("s9m1");
        menu.setFormId("bos_manageprinttpl");
        AppMetadataCache.registerMenu("s9app", other);
        AppMetadataCache.registerMenu("s9app", menu);
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_newprintdesignertips");
        sp.setAppId("s9app");
        sp.setParentPageId(main.getPageId());
        sp.setRootPageId(main.getPageId());
        FormView tip = new FormView(sp);
        tip.addControl(new Button("btnok"));
        tip.addPlugin(new NewPrintDesignerTipsPlugin());
        tip.open();

        tip.fireClick("btnok");

        assertEquals("ShowNewPrintDesignerTips", UserConfigServiceHelper.getSetting(USER, "ShowNewPrintDesignerTipsKey"));
        ListShowParameter shown = (ListShowParameter) main.getLastShownForm();
        assertEquals("bos_manageprinttpl", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The list's page id is the matched menu's id followed by the root page id.
        assertEquals("s9m1" + main.getPageId(), shown.getPageId());
        // The tip sends its actions to the main view, which shows the list, and then closes
        // itself.
        assertEquals(List.of(main), tip.getSentActionsTo());
        assertTrue(tip.isClosed());
    }

    // ---------------------------------------------------------------- printer list

    /** The printer list as the host builds it: grid columns, bill list asking the plug-in for its provider. */
    static ListView printerList(PrinterManageListPlugin plugin) {
        ListView v = new ListView();
        v.setBillFormId("bos_cloudprintmanage");
        BillList bl = new BillList();
        bl.setKey("billlistap");
        bl.setBillFormId("bos_cloudprintmanage");
        v.addControl(bl);
        ListGridView grid = new ListGridView();
        grid.setKey("gridview");
        for (String key : new String[] {"number", "group.number", "group.servicetype", "clientstatus"}) {
            grid.getItems().add(new ListColumn(key, new LocaleString(key)));
        }
        v.addControl(grid);
        bl.getItems().add(grid);
        // The listener goes in before open, so the bill list asks the plug-in for its data
        // provider and the clientstatus column gets filled.
        bl.addCreateListDataProviderListener(plugin::beforeCreateListDataProvider);
        v.addPlugin(plugin);
        v.open();
        return v;
    }

    /** Host: setFilter, then the bill list reads a page with the filters and order. */
    static List<String> queryPrinters(ListView v, PrinterManageListPlugin plugin, List<QFilter> filters, String orderBy) {
        // A mutable copy, since List.of lists cannot be changed and setFilter works on the event's
        // list. The bill list is then read with whatever the event holds.
        SetFilterEvent e = new SetFilterEvent(v, new ArrayList<>(filters));
        plugin.setFilter(e);
        BillList bl = v.getControl("billlistap");
        bl.setQFilters(e.getQFilters());
        bl.setOrderBy(orderBy);
        return bl.queryBatchData(false, 0, 0).getCollection().stream()
                .map(r -> r.getString("number") + ":" + r.getString("clientstatus")).collect(Collectors.toList());
    }

    @Test
    void printerListShowsStatusFiltersSortsAndDeleteTellsServices() {
        service(9_210_001L, "S10-A", "A");
        service(9_210_002L, "S10-B", "B");
        printer(9_210_011L, "S10-1", 9_210_002L);
        printer(9_210_012L, "S10-2", 9_210_001L);
        printer(9_210_013L, "S10-3", 9_210_002L);
        PrinterManageListPlugin plugin = new PrinterManageListPlugin();
        ListView v = printerList(plugin);
        QFilter mine = new QFilter("number", "like", "S10-%");

        // Printers of the type-A service show 在线 and those of type-B services show 离线. The status
        // exists only in what the plug-in's data provider returns.
        assertEquals(List.of("S10-1:离线", "S10-2:在线", "S10-3:离线"), queryPrinters(v, plugin, List.of(mine), "number"));
        // Ties within one status fall back to number: ascending puts 在线 first, and descending
        // reverses the status order only.
        assertEquals(List.of("S10-2:在线", "S10-1:离线", "S10-3:离线"),
                queryPrinters(v, plugin, List.of(mine), "clientstatus asc,number"));
        assertEquals(List.of("S10-1:离线", "S10-3:离线", "S10-2:在线"),
                queryPrinters(v, plugin, List.of(mine), "clientstatus desc,number"));
        // Filtering clientstatus by "B" selects exactly the printers of type-B services, the ones
        // shown with the 离线 caption.
        assertEquals(List.of("S10-1:离线", "S10-3:离线"), queryPrinters(v, plugin,
                List.of(mine, new QFilter("clientstatus", "in", new ArrayList<>(List.of("B")))), "number"));

        v.registerOperation("delete", new Delete());
        v.setSelectedRows(new ListSelectedRowCollection(List.of(new ListSelectedRow(9_210_011L),
                new ListSelectedRow(9_210_012L), new ListSelectedRow(9_210_013L))));
        // The sent-message log grows across tests, so only the messages added after this baseline
        // are compared.
        int before = PrintClientMsgUtil.getSentMessages().size();
        v.invokeOperation("delete");
        List<String> sent = PrintClientMsgUtil.getSentMessages().subList(before, PrintClientMsgUtil.getSentMessages().size());
        // One message per distinct service, even when two deleted printers share one. They are
        // sorted because the test does not fix the send order.
        assertEquals(List.of("S10-A:S_PRINTER_CHANGE", "S10-B:S_PRINTER_CHANGE"), sent.stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(), queryPrinters(v, plugin, List.of(mine), "number"));
    }

    // ---------------------------------------------------------------- print schemes

    /** A bill: its business object row (id = number) and its form metadata. */
    static void bill(String id, String appId, String name) {
        sql("insert into t_meta_entityobject (fid,fnumber,fname,fmodeltype,fbizappid,fistemplate) values (?,?,?,'BillFormModel',?,'0')",
                id, id, name, appId);
        // Id, key and entity id are all the bill id; the filter-editor test registers a form whose
        // entity id differs.
        FormMetadata fm = new FormMetadata();
        fm.setId(id);
        fm.setKey(id);
        fm.setEntityId(id);
        MetadataDao.register(fm);
    }

    /** An old print template of a bill; with a management record when enable is not null. */
    static void template(String id, String name, String billId, String enable, boolean isDefault, long manageId) {
        sql("insert into t_meta_formmeta (fid,fnumber,fname,fmodeltype,fbasedatafield) values (?,?,?,'PrintModel',?)", id, id, name, billId);
        sql("insert into t_svc_printmeta (fid,fnumber) values (?,?)", id, id);
        // A null enable leaves the template without a management record.
        if (enable != null) {
            sql("insert into t_bas_printtplinfo (fid,fprinttplid,fenable,fisdefault,fbillformid) values (?,?,?,?,?)", manageId, id,
                    enable, isDefault ? "1" : "0", billId);
        }
    }

    static void scheme(long id, String billId, String enable, String preference) {
        sql("insert into t_bas_printingscheme (fid,fnumber,fname,fbillformid,fenable,fispreference) values (?,?,?,?,?,?)", id, "S" + id,
                "scheme " + id, billId, enable, preference);
    }

    /** The print scheme form opened from the scheme list (custom param billformid), as the host builds it. */
    static FormView schemeView(String billFormId) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_printingscheme");
        // Without billformid the form must report the missing bill id and leave its combos empty.
        if (billFormId != null) {
            sp.setCustomParam("billformid", billFormId);
        }
        FormView v = new FormView(sp);
        v.addControl(new BasedataEdit("billformid"));
        v.addControl(new ComboEdit("defaulttemplate"));
        v.addControl(new ComboEdit("filtertemplateid"));
        FormDataModel m = (FormDataModel) v.getModel();
        m.setDataEntity(BusinessDataServiceHelper.newDynamicObject("bos_printingscheme"));
        m.declareRefField("billformid", "bos_entityobject");
        m.declareEntry("complexsetting", "ischecked", "filtertemplateid", "filtername", "filtercondition", "filtertype");
        v.addPlugin(new PrintingSchemePlugin());
        v.open();
        v.registerOperation("save", new SaveOp());
        return v;
    }

    /** The host's save: writes the form's data to the store. */
    static class SaveOp extends FormOperate {
        @Override
        protected OperationResult invokeOperation() {
            SaveServiceHelper.save(new DynamicObject[] {getView().getModel().getDataEntity()});
            return new OperationResult();
        }
    }

    static void condition(FormView v, String type, boolean checked, String templateId) {
        int row = v.getModel().createNewEntryRow("complexsetting");
        v.getModel().setValue("filtertype", type, row);
        v.getModel().setValue("ischecked", checked, row);
        v.getModel().setValue("filtertemplateid", templateId, row);
    }

    static List<String> combo(FormView v, String key) {
        return ((ComboEdit) v.getControl(key)).getComboItems().stream()
                .map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void schemeFormFillsCombosAndPreferredSaveClearsOthers() {
        bill("s11_bill", "s11app", "S11 Bill");
        template("s11t1", "Beta", "s11_bill", "1", true, 9_211_101L);
        template("s11t2", "Alpha", "s11_bill", "", false, 9_211_102L);
        template("s11t3", "Gamma", "s11_bill", "0", false, 9_211_103L);
        template("s11t4", "Delta", "s11_bill", null, false, 0L);
        scheme(9_211_001L, "s11_bill", "1", "1");
        scheme(9_211_002L, "s11_other", "1", "1");

        FormView v = schemeView("s11_bill");

        // Only templates with a management record that is enabled or has an empty flag are listed
        // (Gamma "0" and Delta without record are not). They are sorted by name, so Alpha precedes
        // Beta against id order.
        assertEquals(List.of("s11t2=Alpha", "s11t1=Beta"), combo(v, "defaulttemplate"));
        assertEquals(combo(v, "defaulttemplate"), combo(v, "filtertemplateid"));
        // The default template is the one whose management record has fisdefault "1".
        assertEquals("s11t1", v.getModel().getValue("defaulttemplate"));
        assertEquals("s11_bill", ((DynamicObject) v.getModel().getValue("billformid")).getPkValue());
        // Filling combos and defaults on open must not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());

        v.getModel().setValue("number", "S11-NEW");
        v.getModel().setValue("ispreference", true);
        condition(v, "1", true, "s11t2");
        // An unchecked type-2 row without a template does not block the save.
        condition(v, "2", false, null);
        assertNotNull(v.invokeOperation("save"));

        Object pk = v.getModel().getDataEntity().getPkValue();
        // Saving a preferred scheme clears the preference of the bill's other schemes (9_211_001)
        // but not of another bill's (9_211_002).
        assertEquals("1", str("select fispreference from t_bas_printingscheme where fid = ?", pk));
        assertEquals("0", str("select fispreference from t_bas_printingscheme where fid = ?", 9_211_001L));
        assertEquals("1", str("select fispreference from t_bas_printingscheme where fid = ?", 9_211_002L));
    }

    // ---------------------------------------------------------------- scheme tree list

    /** Clouds, apps (one with an extension app), bills and schemes of the scheme tree list. */
    static void schemeTreeData() {
        // The tree data is inserted once per store: several tests build the scheme list, and a
        // second insert of the same ids would clash, so an existing cloud row means all of it is
        // already there.
        if (str("select fid from t_meta_bizcloud where fid = 's12cloud'") != null) {
            return;
        }
        sql("insert into t_meta_bizcloud (fid,fnumber,fname) values ('s12cloud','s12cloud','S12 Cloud')");
        // A cloud with no apps, which the tree must drop.
        sql("insert into t_meta_bizcloud (fid,fnumber,fname) values ('s12empty','s12empty','S12 Empty')");
        sql("insert into t_meta_bizapp (fid,fnumber,fname,ftype,fbizcloudid) values ('s12a1','s12a1','S12 Sales','1','s12cloud')");
        sql("insert into t_meta_bizapp (fid,fnumber,fname,ftype,fbizcloudid) values ('s12a2','s12a2','S12 Finance','1','s12cloud')");
        // An extension app (ftype '2') has no cloud of its own. It hangs on its master app through
        // fmasterid.
        sql("insert into t_meta_bizapp (fid,fnumber,fname,ftype,fmasterid) values ('s12x1','s12x1','S12 Sales Ext','2','s12a1')");
        bill("s12_order", "s12a1", "S12 Order");
        bill("s12_orderx", "s12x1", "S12 Order Extra");
        bill("s12_invoice", "s12a2", "S12 Invoice");
        // A template entity (fistemplate '1') of app s12a1 with no scheme. It shows up only in
        // search results.
        sql("insert into t_meta_entityobject (fid,fnumber,fname,fmodeltype,fbizappid,fistemplate) values "
                + "('s12_tpl','s12_tpl','S12 Template','BillFormModel','s12a1','1')");
        scheme(9_212_001L, "s12_order", "1", "0");
        scheme(9_212_002L, "s12_order", "1", "1");
        scheme(9_212_003L, "s12_orderx", "1", "0");
        scheme(9_212_004L, "s12_invoice", "1", "1");
        // A disabled scheme: listed in the tree, but refused as default.
        scheme(9_212_005L, "s12_order", "0", "0");
    }

    /** The scheme tree list as the host builds it: bill list, tree view, tree initialised. */
    static ListView schemeList(PrintingSchemeListEdit plugin) {
        schemeTreeData();
        ListView v = new ListView();
        v.setBillFormId("bos_printingscheme");
        BillList bl = new BillList();
        bl.setKey("billlistap");
        bl.setBillFormId("bos_printingscheme");
        bl.getItems().add(new ListColumn("number", new LocaleString("number")));
        v.addControl(bl);
        v.addControl(new TreeView("treeview"));
        v.addPlugin(plugin);
        v.open();
        // The tree is initialised after open, as the host does.
        plugin.initializeTree(new EventObject(v));
        return v;
    }

    /** Host: a tree node is clicked; the plug-in builds the node's filter, then the list is read with setFilter's filters. */
    static List<Long> clickNode(ListView v, PrintingSchemeListEdit plugin, String nodeId) {
        // The current node is set before the click, and the filter is built before setFilter, in
        // the host's order.
        plugin.getTreeModel().setCurrentNodeId(nodeId);
        plugin.treeNodeClick(new TreeNodeEvent(v, nodeId, null));
        BuildTreeListFilterEvent be = new BuildTreeListFilterEvent(v, nodeId);
        plugin.buildTreeListFilter(be);
        // The id bounds keep the read to the five schemes of the tree data, so schemes stored by
        // other tests never appear in the expected lists.
        SetFilterEvent e = new SetFilterEvent(v, new ArrayList<>(List.of(new QFilter("id", ">=", 9_212_001L),
                new QFilter("id", "<=", 9_212_005L))));
        plugin.setFilter(e);
        BillList bl = v.getControl("billlistap");
        bl.setQFilters(e.getQFilters());
        bl.setOrderBy("id");
        return bl.queryBatchData(false, 0, 0).getCollection().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    static List<String> ids(List<TreeNode> nodes) {
        // Keeps a null child list as null so the tests can tell it from an empty one.
        return nodes == null ? null : nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void schemeTreeShowsCloudsAppsBillsFiltersSearchesAndSetsDefault() {
        PrintingSchemeListEdit plugin = new PrintingSchemeListEdit();
        ListView v = schemeList(plugin);
        TreeNode root = plugin.getTreeModel().getRoot();
        assertNull(root.getTreeNode("cloud_s12empty"), "a cloud without apps is dropped");
        assertEquals(List.of("app_s12a1", "app_s12a2"), ids(root.getTreeNode("cloud_s12cloud").getChildren()));
        RefreshNodeEvent re = new RefreshNodeEvent(v, "app_s12a1", null);
        plugin.refreshNode(re);
        // Refreshing the app node yields only s12_order, neither the extension app's bill nor the
        // template entity.
        assertEquals(List.of("s12_order"), ids(re.getChildNodes()));

        // The app node also covers bills of its extension app (s12_orderx, scheme 9_212_003), and
        // the disabled scheme 9_212_005 is still listed.
        assertEquals(List.of(9_212_001L, 9_212_002L, 9_212_003L, 9_212_005L), clickNode(v, plugin, "app_s12a1"));
        assertEquals(List.of(9_212_001L, 9_212_002L, 9_212_003L, 9_212_004L, 9_212_005L), clickNode(v, plugin, "cloud_s12cloud"));
        assertEquals(List.of(9_212_004L), clickNode(v, plugin, "s12_invoice"));

        plugin.search(new SearchEnterEvent(v, "S12 Order", null));
        assertEquals(List.of("s12_order", "s12_orderx", "s12_tpl"),
                ids(root.getTreeNode("app_s12a1").getChildren()).stream().sorted().collect(Collectors.toList()));
        // An app with no match keeps an empty child list, not null.
        assertEquals(List.of(), ids(root.getTreeNode("app_s12a2").getChildren()));

        BillList bl = v.getControl("billlistap");
        bl.setSelectedRows(new ListSelectedRowCollection(List.of(new ListSelectedRow(9_212_001L))));
        v.registerOperation("donothing_setdefault", new FormOperate());
        v.invokeOperation("donothing_setdefault");
        assertEquals(List.of("设置首选方案成功。"), v.getSuccessNotifications());
        // Setting 9_212_001 as default clears 9_212_002 of the same bill and leaves 9_212_004 of
        // another bill preferred.
        assertEquals("1", str("select fispreference from t_bas_printingscheme where fid = ?", 9_212_001L));
        assertEquals("0", str("select fispreference from t_bas_printingscheme where fid = ?", 9_212_002L));
        assertEquals("1", str("select fispreference from t_bas_printingscheme where fid = ?", 9_212_004L));
    }

    // ---------------------------------------------------------------- printer upgrade

    @Test
    void upgradeCopiesChineseNamesIntoPrinterTable() {
        printer(9_213_001L, "S13-1", 0L);
        printer(9_213_002L, "S13-2", 0L);
        // Only the zh_CN name is copied. A printer with only an en_US name keeps its number as
        // name.
        sql("insert into t_bas_cloudprinter_l (fpkid,fid,flocaleid,fname) values ('s13a',?,'zh_CN','前台打印机')", 9_213_001L);
        sql("insert into t_bas_cloudprinter_l (fpkid,fid,flocaleid,fname) values ('s13b',?,'en_US','Front desk')", 9_213_001L);
        sql("insert into t_bas_cloudprinter_l (fpkid,fid,flocaleid,fname) values ('s13c',?,'en_US','Back office')", 9_213_002L);

        UpgradeResult r = new CloudPrinterDataUpgradeService().afterExecuteSqlWithResult("1", "2", "basedata", "x.sql");

        assertTrue(r.isSuccess());
        // The run is asserted to succeed with level "warning".
        assertEquals("warning", r.getEl());
        assertEquals("前台打印机", str("select fname from t_bas_cloudprinter where fid = ?", 9_213_001L));
        assertEquals("S13-2", str("select fname from t_bas_cloudprinter where fid = ?", 9_213_002L));
    }

    // ================================================================ rules and error paths

    @Test
    void userPrinterSave_refusesUserOfAnotherServiceOnly_skipsIncompleteRows_andRunsNoCheckWithoutService() {
        service(9_208_101L, "S8R-SVC", "B");
        service(9_208_102L, "S8R-OTHER", "B");
        user(9_208_111L, "Bob");
        user(9_208_112L, "Cid");
        printer(9_208_121L, "S8R-P1", 9_208_101L);
        sql("insert into t_bas_userprinter (fid,fnumber,fprintservice) values (?,?,?)", 9_208_131L, "UP-OTHER", 9_208_102L);
        sql("insert into t_bas_userprintersetting (fentryid,fid,fuserid,fprinterid) values (?,?,?,?)", 9_208_141L, 9_208_131L,
                9_208_111L, 9_208_121L);
        sql("insert into t_bas_userprinter (fid,fnumber,fprintservice) values (?,?,?)", 9_208_132L, "UP-SAME", 9_208_101L);
        sql("insert into t_bas_userprintersetting (fentryid,fid,fuserid,fprinterid) values (?,?,?,?)", 9_208_142L, 9_208_132L,
                9_208_112L, 9_208_121L);

        FormView other = userPrinterView(new UserPrintPlugin());
        other.getModel().setValue("printservice", 9_208_101L);
        addUserRow(other, 9_208_111L, 9_208_121L);
        // A plain FormOperate stores nothing, so the outcome rests only on the plug-in's checks.
        other.registerOperation("save", new FormOperate());
        assertNull(other.invokeOperation("save"));
        // A user already stored under another service's record is refused. The message names that
        // record's number, not the service.
        assertEquals(List.of("用户Bob在服务UP-OTHER已存在。"), other.getErrorNotifications());

        FormView same = userPrinterView(new UserPrintPlugin());
        same.getModel().setValue("printservice", 9_208_101L);
        addUserRow(same, 9_208_112L, 9_208_121L);
        int incomplete = same.getModel().createNewEntryRow("entryentity");
        same.getModel().setValue("userid", 9_208_112L, incomplete);
        same.registerOperation("save", new FormOperate());
        // The stored row of Cid is under the same service, so resaving does not clash, and a row
        // with a user but no printer is not checked.
        assertNotNull(same.invokeOperation("save"), "resaving under the same service, a row without printer is skipped");
        assertEquals(List.of(), same.getErrorNotifications());

        FormView none = userPrinterView(new UserPrintPlugin());
        addUserRow(none, 9_208_111L, 9_208_121L);
        addUserRow(none, 9_208_111L, 9_208_121L);
        none.registerOperation("save", new FormOperate());
        // With no service chosen, even a user twice with one printer passes.
        assertNotNull(none.invokeOperation("save"), "no service: no checks");
    }

    @Test
    void userPrinterPickers_serviceChangeClearsPrinter_andServicePickerHidesConfiguredServices() {
        service(9_208_201L, "S8F-USED", "B");
        service(9_208_202L, "S8F-FREE", "B");
        printer(9_208_221L, "S8F-P1", 9_208_201L);
        sql("insert into t_bas_userprinter (fid,fnumber,fprintservice) values (?,?,?)", 9_208_231L, "UP-USED", 9_208_201L);
        FormView v = userPrinterView(new UserPrintPlugin());
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().setValue("printerid", 9_208_221L, 0);
        // the second row is the current one; every row's printer is cleared
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().setValue("printerid", 9_208_221L, 1);

        v.getModel().setValue("printservice", 9_208_202L);
        assertNull(v.getModel().getValue("printerid", 0));
        assertNull(v.getModel().getValue("printerid", 1));

        // Row index -1 because printservice is a header field, not an entry field.
        kd.bos.form.field.events.BeforeF7SelectEvent e = v.fireBeforeF7Select("printservice", -1, new ListShowParameter());
        // A mutable copy of the plug-in's custom filters, narrowed to this test's services. The
        // service already used by a userprinter record is hidden.
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.add(new QFilter("number", "like", "S8F-%"));
        assertEquals(List.of("S8F-FREE"), numbers("bos_cloudprintservice", filters));
    }

    @Test
    void tipOk_withoutMenuEntryStillOpensListUnderNoMenuPageId() {
        FormView main = new FormView();
        FormShowParameter sp = new FormShowParameter();
        sp.setAppId("s9none");
        sp.setParentPageId(main.getPageId());
        sp.setRootPageId(main.getPageId());
        FormView tip = new FormView(sp);
        tip.addControl(new Button("btnok"));
        tip.addPlugin(new NewPrintDesignerTipsPlugin());
        tip.open();

        tip.fireClick("btnok");

        ListShowParameter shown = (ListShowParameter) main.getLastShownForm();
        assertEquals("bos_manageprinttpl", shown.getBillFormId());
        // When the app has no menu for the form, the page id is not built from the root page id.
        assertFalse(shown.getPageId().endsWith(main.getPageId()));
        assertTrue(tip.isClosed());
    }

    @Test
    void printerList_hidesNewEditAndOrdersStatusColumn_deleteSkipsPrintersWithoutService() {
        service(9_210_101L, "S10R-B", "B");
        printer(9_210_111L, "S10R-1", 9_210_101L);
        printer(9_210_112L, "S10R-2", 9_210_101L);
        printer(9_210_113L, "S10R-3", 0L);
        PrinterManageListPlugin plugin = new PrinterManageListPlugin();
        ListView v = printerList(plugin);
        // New and edit buttons are hidden on the printer list.
        assertEquals(Boolean.FALSE, v.getVisible("btnnew"));
        assertEquals(Boolean.FALSE, v.getVisible("btnedit"));
        ListGridView grid = v.getControl("gridview");
        // The status column is blank in storage, yet it must still allow ordering and filtering,
        // which the sorts above rely on.
        assertTrue(grid.getItems().stream().filter(c -> "clientstatus".equals(((ListColumn) c).getListFieldKey()))
                .allMatch(c -> ((ListColumn) c).isBlankFieldCanOrderAndFilter()));

        v.registerOperation("delete", new Delete());
        v.setSelectedRows(new ListSelectedRowCollection(List.of(new ListSelectedRow(9_210_111L),
                new ListSelectedRow(9_210_112L), new ListSelectedRow(9_210_113L))));
        int before = PrintClientMsgUtil.getSentMessages().size();
        v.invokeOperation("delete");
        // A printer whose service id is 0 sends no message, and the two printers of one service
        // send it once.
        assertEquals(List.of("S10R-B:S_PRINTER_CHANGE"),
                PrintClientMsgUtil.getSentMessages().subList(before, PrintClientMsgUtil.getSentMessages().size()));
    }

    @Test
    void mobilePrinterList_showsStatusOfEachPrinter() {
        service(9_210_201L, "S10M-A", "A");
        service(9_210_202L, "S10M-B", "B");
        printer(9_210_211L, "S10M-1", 9_210_201L);
        printer(9_210_212L, "S10M-2", 9_210_202L);
        PrinterManageMobileListPlugin plugin = new PrinterManageMobileListPlugin();
        ListView v = new ListView();
        BillList bl = new BillList();
        bl.setKey("billlistap");
        bl.setBillFormId("bos_cloudprintmanage");
        // The mobile list has no grid; its columns sit directly on the bill list.
        for (String key : new String[] {"number", "group.number", "group.servicetype", "clientstatus"}) {
            bl.getItems().add(new ListColumn(key, new LocaleString(key)));
        }
        v.addControl(bl);
        bl.addCreateListDataProviderListener(plugin::beforeCreateListDataProvider);
        v.addPlugin(plugin);
        v.open();
        bl.setQFilters(new ArrayList<>(List.of(new QFilter("number", "like", "S10M-%"))));
        bl.setOrderBy("number");

        assertEquals(List.of("S10M-1:在线", "S10M-2:离线"), bl.queryBatchData(false, 0, 0).getCollection().stream()
                .map(r -> r.getString("number") + ":" + r.getString("clientstatus")).collect(Collectors.toList()));
    }

    /**
     * The type-2 check comes first. The second row is checked and has no template, yet the "only
     * one 其它 row" tip is the one shown.
     */
    @Test
    void schemeSave_refusesTwoOtherRowsFirst_thenCheckedRowWithoutTemplate() {
        bill("s11r_bill", "s11app", "S11R Bill");
        FormView two = schemeView("s11r_bill");
        condition(two, "2", false, null);
        condition(two, "2", true, null);
        assertNull(two.invokeOperation("save"));
        assertEquals(List.of("仅允许添加一条类型为【其它】的条件。"), two.getTipNotifications());

        FormView empty = schemeView("s11r_bill");
        condition(empty, "1", false, null);
        // Only checked rows need a template: the unchecked row with null passes and the checked
        // row with an empty string fails.
        condition(empty, "1", true, "");
        assertNull(empty.invokeOperation("save"));
        assertEquals(List.of("启用条件时，打印模板不能为空。"), empty.getTipNotifications());
        // A refused save stores nothing, although SaveOp is registered.
        assertEquals(null, str("select fid from t_bas_printingscheme where fbillformid = 's11r_bill'"));

        FormView noType = schemeView("s11r_bill");
        noType.getModel().createNewEntryRow("complexsetting");
        assertNull(noType.invokeOperation("save"));
        assertEquals(List.of("条件设置类型为空，请选择类型。"), noType.getTipNotifications());
    }

    @Test
    void schemeForm_withoutBillAsksForIt_andNonPreferredSaveLeavesOthers() {
        FormView none = schemeView(null);
        assertEquals(List.of("单据标识为空。"), none.getMessages());
        assertEquals(List.of(), combo(none, "defaulttemplate"));

        bill("s11n_bill", "s11app", "S11N Bill");
        scheme(9_211_201L, "s11n_bill", "1", "1");
        FormView v = schemeView("s11n_bill");
        // A scheme saved as not preferred leaves other schemes' preference as it was.
        v.getModel().setValue("ispreference", false);
        assertNotNull(v.invokeOperation("save"));
        assertEquals("1", str("select fispreference from t_bas_printingscheme where fid = ?", 9_211_201L));
    }

    @Test
    void schemeFilterEditor_opensForEntityOfRow_skipsOtherType_tipsEmptyType_andWritesResultToRow() {
        bill("s11f_bill", "s11app", "S11F Bill");
        FormMetadata form = new FormMetadata();
        form.setId("s11f_form");
        form.setKey("s11f_form");
        form.setEntityId("s11f_bill");
        MetadataDao.register(form);
        FormView v = schemeView("s11f_form");
        condition(v, "1", true, "t");
        v.getModel().setValue("filtername", "old", 0);
        v.getModel().setValue("filtercondition", "c0", 0);
        condition(v, "2", true, "t");
        condition(v, "", true, "t");

        v.getModel().setEntryCurrentRowIndex("complexsetting", 0);
        v.fireClick("filtername");
        FormShowParameter editor = v.getLastShownForm();
        assertEquals("bos_printfilterediter", editor.getFormId());
        // The editor gets the entity id of the row's bill, not the form id passed to the scheme
        // form. The two differ here on purpose.
        assertEquals("s11f_bill", editor.getCustomParam("formid"));
        assertEquals("old", editor.getCustomParam("name"));
        // The close callback's action id is what the closed-callback below is matched on.
        assertEquals("filtername", editor.getCloseCallBack().getActionId());

        v.getModel().setEntryCurrentRowIndex("complexsetting", 1);
        v.fireClick("filtername");
        // A type-2 row opens no editor, so the shown-form count stays at one.
        assertEquals(1, v.getShownForms().size(), "type 2 has no editor");
        v.getModel().setEntryCurrentRowIndex("complexsetting", 2);
        v.fireClick("filtername");
        assertEquals(List.of("条件设置类型为空，请选择类型。"), v.getTipNotifications());

        v.getModel().setEntryCurrentRowIndex("complexsetting", 0);
        // A null callback result leaves the row's name and condition unchanged.
        v.fireClosedCallBack("filtername", null);
        assertEquals("old", v.getModel().getValue("filtername", 0));
        // The result's name and condition are written to the current entry row, reset to 0 above.
        v.fireClosedCallBack("filtername", new java.util.HashMap<>(java.util.Map.of("name", "big", "condition", "qty > 5")));
        assertEquals("big", v.getModel().getValue("filtername", 0));
        assertEquals("qty > 5", v.getModel().getValue("filtercondition", 0));
    }

    @Test
    void schemeList_setDefaultNeedsOneEnabledRow() {
        PrintingSchemeListEdit plugin = new PrintingSchemeListEdit();
        ListView v = schemeList(plugin);
        BillList bl = v.getControl("billlistap");
        v.registerOperation("donothing_setdefault", new FormOperate());

        v.invokeOperation("donothing_setdefault");
        // With no selection a tip is shown, not an error.
        assertEquals(List.of("请选择要执行的数据。"), v.getTipNotifications());
        bl.setSelectedRows(new ListSelectedRowCollection(List.of(new ListSelectedRow(9_212_003L), new ListSelectedRow(9_212_004L))));
        v.invokeOperation("donothing_setdefault");
        bl.setSelectedRows(new ListSelectedRowCollection(List.of(new ListSelectedRow(9_212_005L))));
        v.invokeOperation("donothing_setdefault");
        // Exactly one selected row is required, and a disabled scheme (fenable "0") is refused.
        // Neither case changes stored preference.
        assertEquals(List.of("请选中一行。", "当前方案为禁用状态，无法设置为首选方案。"), v.getErrorNotifications());
        assertEquals("0", str("select fispreference from t_bas_printingscheme where fid = ?", 9_212_005L));
        assertEquals(List.of(), v.getSuccessNotifications());
    }

    @Test
    void schemeList_newOnlyOnBillNode_billNodePassesBillToForm_rootListsAllApps() {
        PrintingSchemeListEdit plugin = new PrintingSchemeListEdit();
        ListView v = schemeList(plugin);
        // The root node lists the schemes of every app.
        assertEquals(List.of(9_212_001L, 9_212_002L, 9_212_003L, 9_212_004L, 9_212_005L), clickNode(v, plugin, "root"));

        clickNode(v, plugin, "app_s12a1");
        // New on a non-bill node is cancelled with a tip.
        kd.bos.form.control.events.BeforeItemClickEvent onApp = new kd.bos.form.control.events.BeforeItemClickEvent(v, "tblnew", "new", false);
        plugin.beforeItemClick(onApp);
        assertTrue(onApp.isCancel());
        assertEquals(List.of("请选择单据节点。"), v.getTipNotifications());
        kd.bos.bill.BillShowParameter appParam = new kd.bos.bill.BillShowParameter();
        plugin.beforeShowBill(new kd.bos.list.events.BeforeShowBillFormEvent(v, appParam));
        // The current node id is always passed to the new bill, and billformid only when the node
        // is a bill.
        assertEquals("app_s12a1", appParam.getCustomParam("currentNodeId"));
        assertNull(appParam.getCustomParam("billformid"));

        clickNode(v, plugin, "s12_order");
        kd.bos.form.control.events.BeforeItemClickEvent onBill = new kd.bos.form.control.events.BeforeItemClickEvent(v, "tblnew", "new", false);
        plugin.beforeItemClick(onBill);
        assertFalse(onBill.isCancel());
        kd.bos.bill.BillShowParameter billParam = new kd.bos.bill.BillShowParameter();
        plugin.beforeShowBill(new kd.bos.list.events.BeforeShowBillFormEvent(v, billParam));
        assertEquals("s12_order", billParam.getCustomParam("billformid"));
    }
}
