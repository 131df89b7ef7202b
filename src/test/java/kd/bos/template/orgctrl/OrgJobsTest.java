/*
 * Tests print template org control with org isolation switched on by a system property. They drive
 * the template forms, the designer, the template list, the allocate and allocation-query forms,
 * the change-strategy and change-org forms, and the template lookup service. Before each test,
 * setup registers a fresh bill form, builds the org tree root > (a > a1, b) under one org view,
 * grants the user all four orgs, and makes org a the current org. Templates and usage rows are
 * written with `tpl` and `usage` and read back through the template and usage entities. The
 * helpers at the end open views, attach plug-ins and fire the events a user would cause.
 */
package kd.bos.template.orgctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.devportal.page.plugin.BizPageNewPrintTemplate;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.model.PrintTemplateInfo;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.plugin.OrgChangeFormPlugin;
import kd.bos.template.orgctrl.plugin.StrategyChangeFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateAllocateFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateAllocateTreeListPlugin;
import kd.bos.template.orgctrl.plugin.TemplateCopyFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateDataBosFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateDataFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateDataLayoutFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateDataListPlugin;
import kd.bos.template.orgctrl.plugin.TemplateDesignerPlugin;
import kd.bos.template.orgctrl.plugin.TemplateUnAllocateFormPlugin;
import kd.bos.template.orgctrl.plugin.TemplateUnAllocateTreeListPlugin;
import kd.bos.template.orgctrl.service.IPrintTemplateService;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;

/** Template org control run through the stand-in host with org isolation on. */
class OrgJobsTest {
    static final String TENANT = "orgt";
    /**
     * Property name "orgt_printtpl.org.enable", built from the tenant; setup sets it to "true" and
     * teardown clears it.
     */
    static final String SWITCH = TENANT + "_printtpl.org.enable";
    /**
     * Entity key of the template records; the list, the allocate forms and `assertTemplate` all
     * read through it.
     */
    static final String NEW_TPL = "bos_manageprinttpl";
    /**
     * Org view id written once before all tests and given to every org structure row by `org`.
     */
    static final long VIEW = 7_699_999_999_001L;
    /**
     * Source of every id in this class. Each test first jumps by 100, then each org, template,
     * usage row and extra user takes the next number, so records of different tests do not collide
     * in the shared tables.
     */
    static final AtomicLong SEQ = new AtomicLong(7_700_000_000_000L);

    /** Per test: a bill, a user and the org tree root > (a > a1, b). */
    String bill;
    /**
     * The user id is the same number n as the bill suffix, so a test can rebuild org names such as
     * "Beta" + user.
     */
    long user;
    long root;
    long orgA;
    long orgA1;
    long orgB;

    @BeforeAll
    static void orgView() {
        // Delete before insert so a rerun does not collide with the fixed view id.
        DB.execute(DBRoute.basedata, "delete from t_org_view where fid = ?", new Object[] {VIEW});
        DB.execute(DBRoute.basedata, "insert into t_org_view (fid, fnumber, fname) values (?,?,?)", new Object[] {VIEW, "15", "admin"});
    }

    @BeforeEach
    void setUp() {
        // Set before any view opens, because the plug-ins read the switch when they are opened and
        // used.
        System.setProperty(SWITCH, "true");
        // E.g. the first test gets n = 7_700_000_000_100, bill "orgj_bill7700000000100", and orgs
        // 7_700_000_000_101 to 7_700_000_000_104.
        long n = SEQ.addAndGet(100);
        bill = "orgj_bill" + n;
        FormMetadata form = new FormMetadata();
        form.setId(bill);
        form.setKey(bill);
        form.setEntityId(bill);
        // Registers form metadata under the bill key, so templates and lookups can refer to this
        // bill.
        MetadataDao.register(form);
        user = n;
        // Root has parent 0 and is not a leaf; a1 and b are leaves under a and root.
        root = org("Root" + n, 0L, false);
        orgA = org("Alpha" + n, root, false);
        orgA1 = org("Alpha" + n + "-1", orgA, true);
        orgB = org("Beta" + n, root, true);
        perm(user, root, orgA, orgA1, orgB);
        // Makes org a the current org. Saves from forms with no parent, and the own-org checks in
        // the list and designer, are expected to use this org.
        RequestContext.set(RequestContext.create(TENANT, user, orgA, Lang.zh_CN));
    }

    @AfterEach
    void switchOff() {
        // Clears the switch so the next test starts from setup's value rather than one a test
        // changed.
        System.clearProperty(SWITCH);
    }

    // ---------------- main paths ----------------

    @Test
    void savingFromTheFourTemplateFormsSetsOrgStrategyAndAllocates() {
        ListView list = list(NEW_TPL);
        // The list's page cache names org b, and the data form opened from this list is expected
        // to take b as its create org.
        list.getPageCache().put("createOrg", String.valueOf(orgB));

        // The template starts with no strategy and no create org; the save paths below are
        // expected to fill both in.
        long t1 = tpl("B", null, null, false);
        FormView data = templateForm(new TemplateDataFormPlugin(), list, null);
        assertEquals(orgB, ((DynamicObject) data.getModel().getValue("createorg")).getLong("id"));
        data.getModel().setValue("ctrlstrategy", "2");
        // The data form hands back its template under key "formid" and the copy form under key
        // "id". Each key carries the print meta id, which is how the plug-in finds the template to
        // update.
        close(data, "formid", metaId(t1));

        long t2 = tpl("B", null, null, false);
        FormView copy = templateForm(new TemplateCopyFormPlugin(), list, null);
        copy.getModel().setValue("ctrlstrategy", "7");
        close(copy, "id", metaId(t2));

        long t3 = tpl("A", null, null, false);
        // Opened with no parent and handed back nothing; the plug-in finds the template by its
        // printnumber and is expected to give it current org a and strategy "5".
        FormView bos = templateForm(new TemplateDataBosFormPlugin(), null, null);
        bos.getModel().setValue("printnumber", number(t3));
        close(bos, null, null);

        long t4 = tpl("A", null, null, false);
        FormView layout = templateForm(new TemplateDataLayoutFormPlugin(), null, "PrintModel");
        layout.getModel().setValue("number", number(t4));
        layout.getModel().setValue("ctrlstrategy", "2");
        // null means the plug-in never set the visibility of createorg on the layout form.
        assertEquals(null, layout.getVisible("createorg"));
        close(layout, null, null);

        assertTemplate(t1, orgB, "2");
        assertTemplate(t2, orgB, "7");
        assertTemplate(t3, orgA, "5");
        assertTemplate(t4, orgA, "2");
        // Each save is expected to add exactly one own usage row, with isassign "0", for the
        // template's create org.
        assertEquals(Arrays.asList(orgB + ":0"), usages(t1));
        assertEquals(Arrays.asList(orgB + ":0"), usages(t2));
        assertEquals(Arrays.asList(orgA + ":0"), usages(t3));
        assertEquals(Arrays.asList(orgA + ":0"), usages(t4));
    }

    @Test
    void designerRefusesToSaveATemplateOfAnotherOrg() {
        // The template belongs to org b while the current org is a, so the designer must block
        // saving in two ways: the save button is disabled and a click on it is cancelled.
        long t = tpl("A", "2", orgB, false);
        FormView designer = designer(metaId(t));
        assertEquals(Boolean.FALSE, designer.getEnable("save"));
        assertEquals(Arrays.asList("当前套打模版创建组织和当前组织不一致，不能进行保存。"), designer.getErrorNotifications());
        assertTrue(beforeClickSave(designer));
    }

    @Test
    void listShowsOwnAndGlobalTemplatesAndOpensTheActionForms() {
        long own = tpl("B", "2", orgA, false);
        long global = tpl("B", "5", orgB, false);
        long other = tpl("B", "2", orgB, false);
        long old = tpl("A", "2", orgA, false);
        // own and old are used by org a and other by org b; global gets no usage row.
        for (long t : new long[] {own, other, old}) usage(t, t == other ? orgB : orgA, "0");

        ListView list = list(NEW_TPL);
        List<Long> shown = listRows(list);
        shown.retainAll(Arrays.asList(own, global, other, old));
        // Only own and global are expected: other is used only by org b, and old is excluded
        // although org a uses it, because it is of type A.
        assertEquals(Arrays.asList(own, global), shown);

        select(list, own);
        list.invokeOperation("donothing_allocate");
        assertEquals("bos_printtpl_assign", list.getLastShownForm().getFormId());
        assertEquals(Arrays.asList(own), list.getLastShownForm().getCustomParam("ids"));
        list.invokeOperation("donothing_query");
        assertEquals("bos_printtpl_assign_query", list.getLastShownForm().getFormId());
        list.invokeOperation("donothing_cstrategy");
        // The strategy change asks for confirmation first; the change form opens only after Yes,
        // with the selection's strategy "2".
        list.fireConfirm(MessageBoxResult.Yes);
        assertEquals("bos_printtpl_changectrl", list.getLastShownForm().getFormId());
        assertEquals("2", list.getLastShownForm().getCustomParam("ctrlStrategy"));
        list.invokeOperation("donothing_corg");
        assertEquals("bos_printtpl_changeorg", list.getLastShownForm().getFormId());
        // The Long is cast to Object so that the Object overload of assertEquals is used.
        assertEquals((Object) orgA, list.getLastShownForm().getCustomParam("createOrg"));
        assertEquals(Arrays.asList(), list.getTipNotifications());
    }

    @Test
    void allocatingTwoTemplatesToTwoCheckedOrgsAddsUsageRowsOnce() {
        long t1 = tpl("B", "2", orgA, false);
        long t2 = tpl("B", "2", orgA, false);
        FormView assign = allocateForm(t1, t2);
        TreeView tree = assign.getControl("treeviewap");
        // The allocate tree is expected to hold every org of this test, because the user holds
        // permission on all four.
        assertTrue(tree.getNodes().keySet().containsAll(ids(root, orgA, orgA1, orgB)));
        BillList billList = assign.getControl("billlistap");
        assertEquals(2, billList.queryBatchData(false, 0, 0).getCollection().size());

        select(billList, t1, t2);
        check(assign, orgB, true);
        check(assign, orgA1, true);
        // Clicked twice with the same selection. Both clicks report success, but the usages below
        // show one allocated row per org and template.
        assign.fireClick("btn_assign");
        assign.fireClick("btn_assign");

        assertEquals(Arrays.asList("数据分配成功。", "数据分配成功。"), assign.getSuccessNotifications());
        for (long t : new long[] {t1, t2}) {
            // Sorting the usage strings matches id order here, because a1's id is lower than b's
            // and both have the same number of digits.
            assertEquals(Arrays.asList(orgA1 + ":1", orgB + ":1"), usages(t));
        }
    }

    @Test
    void queryingAllocationsListsThemAndCancellingOneRemovesIt() {
        long t = tpl("B", "2", orgA, false);
        usage(t, orgA, "0");
        usage(t, orgB, "1");
        usage(t, orgA1, "1");
        // Rows of any template show up only after orgs are checked and query is clicked.
        FormView query = unAllocateForm();
        check(query, orgB, true);
        check(query, orgA1, true);
        query.fireClick("btn_query");
        DynamicObjectCollection rows = query.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The row order of the result is not fixed, so b's row is found by its use org id.
        int bRow = orgB == rows.get(0).getLong("useorgid") ? 0 : 1;
        assertEquals(number(t), rows.get(bRow).getString("number"));
        // Org names in setup end with n, which is also the user id, so b's name is "Beta" + user.
        assertEquals("Beta" + user, rows.get(bRow).getString("useorg"));

        ((EntryGrid) query.getControl("entryentity")).selectRows(bRow);
        query.fireClick("btn_assign_cancel");

        assertEquals(Arrays.asList("分配已取消。"), query.getSuccessNotifications());
        assertEquals(1, query.getModel().getEntryEntity("entryentity").size());
        // Only b's allocated row is removed; a's own row and a1's allocated row remain.
        assertEquals(Arrays.asList(orgA + ":0", orgA1 + ":1"), usages(t));
    }

    @Test
    void changingTheControlStrategyUpdatesTemplatesAndReturnsToTheList() {
        long t1 = tpl("B", "2", orgA, false);
        long t2 = tpl("B", "2", orgA, false);
        ListView list = list(NEW_TPL);
        select(list, t1, t2);
        list.invokeOperation("donothing_cstrategy");
        list.fireConfirm(MessageBoxResult.Yes);

        FormView change = child(list, new StrategyChangeFormPlugin());
        // The change form opens with the shared strategy "2" of the selected templates as its
        // original strategy.
        assertEquals("2", change.getModel().getValue("oribdctrl"));
        change.getModel().setValue("targetbdctrl", "7");
        change.fireClick("save");

        assertTemplate(t1, orgA, "7");
        assertTemplate(t2, orgA, "7");
        assertTrue(change.isClosed());
        assertEquals(Arrays.asList("变更管控策略成功。"), list.getSuccessNotifications());
        assertEquals(1, list.getRefreshCount());
        // After a successful change the list is refreshed once and its selection is cleared.
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void changingTheCreateOrgMovesTemplatesAndTheirOwnUsage() {
        long t = tpl("B", "7", orgA, false);
        usage(t, orgA, "0");
        ListView list = list(NEW_TPL);
        select(list, t);
        list.invokeOperation("donothing_corg");

        FormView change = child(list, new OrgChangeFormPlugin());
        change.getModel().setValue("targetorg", orgB);
        change.fireClick("save");

        assertTemplate(t, orgB, "7");
        // The own usage row moves with the create org, from a to b.
        assertEquals(Arrays.asList(orgB + ":0"), usages(t));
        assertTrue(change.isClosed());
        assertEquals(Arrays.asList("变更创建组织成功。"), list.getSuccessNotifications());
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void lookupServiceReturnsOldAndNewTemplatesAndWithIsolationOnlyPermittedOnes() {
        long own = tpl("B", "2", orgA, false);
        long global = tpl("A", "5", orgB, false);
        long other = tpl("B", "2", orgB, false);
        usage(own, orgA, "0");
        usage(other, orgB, "0");

        // The lookup with true is expected to return old (type A) and new (type B) templates
        // together, in creation order.
        List<TemplateInfo> all = PrintTemplateServiceFactory.getService().getTemplates(bill, true);
        assertEquals(Arrays.asList(info(own, "B"), info(global, "A"), info(other, "B")), infos(all));

        long narrow = SEQ.incrementAndGet();
        // A second user with permission on org a only; in the service call below it sees own and
        // global, not the template used by org b.
        perm(narrow, orgA);
        RequestContext.get().setUserId(String.valueOf(narrow));
        PrintTemplateInfo forUser = PrintTemplateServiceFactory.getService().getPrintTemplate(narrow, bill);
        assertEquals(Arrays.asList(info(own, "B"), info(global, "A")), infos(forUser.getTplList()));
    }

    // ---------------- rules and error paths ----------------

    @Test
    void isolationOff_formsHideOrgFieldsAndWriteNothing_listHidesActionsAndFilters_lookupListsAll() {
        // Turns isolation off for this test only; teardown clears the property again.
        System.setProperty(SWITCH, "false");
        long own = tpl("B", null, null, false);
        long other = tpl("B", "2", orgB, false);

        FormView data = templateForm(new TemplateDataFormPlugin(), null, null);
        assertEquals(Boolean.FALSE, data.getVisible("createorg"));
        assertEquals(Boolean.FALSE, data.getVisible("ctrlstrategy"));
        assertEquals(null, data.getModel().getValue("createorg"));
        close(data, "formid", metaId(own));
        // With isolation off, closing the form writes no create org and no usage row.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(own, NEW_TPL, "createorg").get("createorg"));
        assertEquals(Arrays.asList(), usages(own));

        ListView list = list(NEW_TPL);
        assertEquals(Boolean.FALSE, list.getVisible("allocate"));
        assertEquals(Boolean.FALSE, list.getVisible("filtergridview"));
        assertTrue(listRows(list).containsAll(Arrays.asList(own, other)));
        select(list, other);
        list.invokeOperation("donothing_allocate");
        // The allocate operation opens nothing while isolation is off.
        assertTrue(list.getShownForms().isEmpty());

        assertEquals(null, designer(metaId(other)).getEnable("save"));
        // A fresh id with no org permission still gets both templates, because without isolation
        // the lookup lists all of them.
        PrintTemplateInfo info = PrintTemplateServiceFactory.getService().getPrintTemplate(SEQ.incrementAndGet(), bill);
        assertEquals(Arrays.asList(info(own, "B"), info(other, "B")), infos(info.getTplList()));
    }

    @Test
    void designerSavesGlobalOwnAndUnknownTemplates() {
        // A global template (strategy "5") of another org does not touch the save button.
        assertEquals(null, designer(metaId(tpl("A", "5", orgB, false))).getEnable("save"));
        FormView own = designer(metaId(tpl("A", "2", orgA, false)));
        assertEquals(null, own.getEnable("save"));
        // For a template of the current org, the click on save is not cancelled.
        assertFalse(beforeClickSave(own));
        // An id with no template row opens the designer without an error message.
        assertTrue(designer("orgj_unknown" + user).getErrorNotifications().isEmpty());
    }

    @Test
    void listFilterFollowsTheSearchedOrgAndTheStrategyCondition() {
        long own = tpl("B", "2", orgA, false);
        long global = tpl("B", "5", orgA, false);
        long other = tpl("B", "7", orgB, false);
        // own is used by org a and other by org b; global has no usage row but strategy "5".
        usage(own, orgA, "0");
        usage(other, orgB, "0");
        List<Long> mine = Arrays.asList(own, global, other);
        ListView list = list(NEW_TPL);

        // Searching by use org b stores b in the page cache as the create org. Only global
        // (strategy 5) and other (used by b) are expected to match.
        search(list, String.valueOf(orgB), null);
        assertEquals(String.valueOf(orgB), list.getPageCache().get("createOrg"));
        assertEquals(Arrays.asList(global, other), only(listRows(list), mine));
        search(list, String.valueOf(orgB), "5");
        assertEquals(Arrays.asList(global), only(listRows(list), mine));
        search(list, String.valueOf(orgB), "7");
        assertEquals(Arrays.asList(other), only(listRows(list), mine));
        // An empty org value is expected to match none of this test's templates.
        search(list, "", null);
        assertEquals(Arrays.asList(), only(listRows(list), mine));
    }

    @Test
    void listRefusesPredefinedForeignAndMixedTemplatesWithTheCodesMessages() {
        long preset = tpl("B", "2", orgA, true);
        long free = tpl("B", "2", orgA, false);
        long foreign = tpl("B", "2", orgB, false);
        long global = tpl("B", "5", orgA, false);
        ListView list = list(NEW_TPL);
        // Each case is a comma-separated selection and the tip it must raise: empty selection, a
        // preset alone, preset mixed with non-preset, mixed strategies "2" and "5", strategy "5"
        // only, and a template created by another org.
        String[][] cases = {
            {"", "请选择需要操作的数据。"},
            {preset + "", "预置模版无法操作。"},
            {preset + "," + free, "预置模版和非预置模版不能批量操作。"},
            {free + "," + global, "“控制策略”相同的数据才能批量分配。"},
            {global + "", "“控制策略”为“分配”类型的数据才能分配。"},
            {foreign + "", number(foreign) + "当前组织不是数据的创建组织，不能分配。"}};
        for (String[] c : cases) {
            // An empty string becomes an empty id array, because splitting "" would yield one
            // empty token that parseLong rejects.
            select(list, c[0].isEmpty() ? new long[0] : Arrays.stream(c[0].split(",")).mapToLong(Long::parseLong).toArray());
            list.invokeOperation("donothing_allocate");
            assertEquals(c[1], last(list.getTipNotifications()));
        }
        // None of the refused selections may open a form.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void strategyAndOrgChangesAreRefusedForAllocatedForeignOrOrglessTemplates() {
        long allocated = tpl("B", "2", orgA, false);
        // Allocated to org b with isassign "1", so it counts as allocated.
        usage(allocated, orgB, "1");
        long foreign = tpl("B", "2", orgB, false);
        long orgless = tpl("B", "2", null, false);
        ListView list = list(NEW_TPL);
        Object[][] cases = {
            {"donothing_cstrategy", allocated, number(allocated) + "未分配的套打模版才能变更控制策略。"},
            {"donothing_cstrategy", foreign, "“创建组织”和“使用组织”相同的数据才能变更控制策略。"},
            {"donothing_cstrategy", orgless, "“创建组织”为空的数据需先变更创建组织才能变更控制策略。"},
            {"donothing_corg", allocated, number(allocated) + "未分配的套打模版才能变更创建组织。"},
            {"donothing_corg", foreign, "“创建组织”和“使用组织”相同的数据才能变更创建组织。"}};
        for (Object[] c : cases) {
            select(list, (Long) c[1]);
            list.invokeOperation((String) c[0]);
            assertEquals(c[2], last(list.getTipNotifications()));
        }
        // A refusal must neither ask for confirmation nor open a form.
        assertTrue(list.getConfirms().isEmpty() && list.getShownForms().isEmpty());

        select(list, orgless);
        list.invokeOperation("donothing_corg");
        // An org-less template is not refused for an org change; the form opens with createOrg -1,
        // compared as an Integer.
        assertEquals((Object) (-1), list.getLastShownForm().getCustomParam("createOrg"));
    }

    @Test
    void changeFormsRefuseAnEmptyOrUnchangedTarget() {
        long t = tpl("B", "2", orgA, false);
        ListView list = list(NEW_TPL);
        select(list, t);
        list.invokeOperation("donothing_cstrategy");
        // Cancel on the confirmation opens nothing, and Yes on the same pending confirmation still
        // opens the change form.
        list.fireConfirm(MessageBoxResult.Cancel);
        assertTrue(list.getShownForms().isEmpty());
        list.fireConfirm(MessageBoxResult.Yes);
        FormView strategy = child(list, new StrategyChangeFormPlugin());
        // The first save has no target and the second has a target equal to the original; each
        // must give its own tip.
        strategy.fireClick("save");
        strategy.getModel().setValue("targetbdctrl", "2");
        strategy.fireClick("save");
        assertEquals(Arrays.asList("“新控制策略”不能为空。", "“新控制策略”不能和“原控制策略”一致。"), strategy.getTipNotifications());

        list.invokeOperation("donothing_corg");
        FormView org = child(list, new OrgChangeFormPlugin());
        org.fireClick("save");
        org.getModel().setValue("targetorg", orgA);
        org.fireClick("save");
        assertEquals(Arrays.asList("“目标创建组织”不能为空。", "“目标创建组织”不能和“原创建组织”一致。"), org.getTipNotifications());
        assertFalse(strategy.isClosed() || org.isClosed());
        // Neither refused save may change the template.
        assertTemplate(t, orgA, "2");
    }

    @Test
    void orgTreeSearchCyclesItsMatchesAndIncludeChildChecksDescendants() {
        FormView assign = allocateForm(tpl("B", "2", orgA, false));
        TreeView tree = assign.getControl("treeviewap");
        // The names "Alpha n" and "Alpha n-1" both match, so both are checked, a gets focus first,
        // and the root above them is expanded.
        search(assign, "Alpha" + user);
        assertEquals(ids(orgA, orgA1), tree.getTreeState().getCheckedNodeIds());
        assertEquals(String.valueOf(orgA), tree.getTreeState().getFocusNodeId());
        assertTrue(tree.getExpanded().contains(String.valueOf(root)));
        // Repeating the same search moves the focus on to the next match, a1.
        search(assign, "Alpha" + user);
        assertEquals(String.valueOf(orgA1), tree.getTreeState().getFocusNodeId());
        search(assign, "nothing-like-this");
        assertEquals(Arrays.asList("未搜索到数据。"), assign.getTipNotifications());
        // A search without a match also clears the earlier checks.
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());

        // With include-child on, checking root also checks all its descendants, and unchecking a
        // also unchecks a1.
        assign.getModel().setValue("chkincludechild", Boolean.TRUE);
        check(assign, root, true);
        // Both sides are sorted, because the order of checked ids is not fixed.
        assertEquals(ids(orgA, orgA1, orgB, root).stream().sorted().collect(Collectors.toList()),
                tree.getTreeState().getCheckedNodeIds().stream().sorted().collect(Collectors.toList()));
        check(assign, orgA, false);
        assertEquals(ids(orgB, root).stream().sorted().collect(Collectors.toList()),
                tree.getTreeState().getCheckedNodeIds().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void userWithoutTheTopOrgGetsTheTreesOfItsTopmostPermittedOrgs() {
        long branchUser = SEQ.incrementAndGet();
        // The branch user holds a and a1 but not root, so a becomes the top of both trees.
        perm(branchUser, orgA, orgA1);
        RequestContext.set(RequestContext.create(TENANT, branchUser, orgA, Lang.zh_CN));
        TreeView tree = allocateForm(tpl("B", "2", orgA, false)).getControl("treeviewap");
        assertEquals(ids(orgA, orgA1), new ArrayList<>(tree.getNodes().keySet()));
        tree = unAllocateForm().getControl("treeviewap");
        assertEquals(ids(orgA, orgA1), new ArrayList<>(tree.getNodes().keySet()));
        // b is a sibling of a under the unpermitted top org: both branches are shown
        perm(branchUser, orgB);
        tree = allocateForm(tpl("B", "2", orgA, false)).getControl("treeviewap");
        assertEquals(ids(orgA, orgA1, orgB), new ArrayList<>(tree.getNodes().keySet()));
    }

    @Test
    void allocateAndCancelAskForTheirSelectionsAndQueryFiltersByNameOrNumber() {
        long t1 = tpl("B", "2", orgA, false);
        long t2 = tpl("B", "2", orgA, false);
        FormView assign = allocateForm(t1);
        // The first click has no template selected and the second has no org checked; each click
        // must raise its own tip.
        assign.fireClick("btn_assign");
        select((BillList) assign.getControl("billlistap"), t1);
        assign.fireClick("btn_assign");
        assertEquals(Arrays.asList("请选择要分配的数据。", "请选择要分配的组织。"), assign.getTipNotifications());

        usage(t1, orgB, "1");
        usage(t2, orgB, "1");
        FormView query = unAllocateForm();
        // Query with no org checked, then cancel with no rows; both are refused with tips.
        query.fireClick("btn_query");
        query.fireClick("btn_assign_cancel");
        assertEquals(Arrays.asList("请选择要查询组织。", "请选择要取消分配的数据。"), query.getTipNotifications());
        check(query, orgB, true);
        Map<String, Object> byNumber = new HashMap<>();
        // The search payload lists field names number and name and the typed value; only t2's
        // number matches.
        byNumber.put("fieldName", Arrays.asList("number", "name"));
        byNumber.put("value", Arrays.asList(number(t2)));
        ((Search) query.getControl("searchap")).getEnterListeners().get(0)
                .search(new SearchEnterEvent(query, number(t2), Arrays.asList(byNumber)));
        assertEquals(Arrays.asList(number(t2)), entryNumbers(query));
        query.fireClick("btn_query");
        // A later query click keeps the search text, so only t2 is listed again.
        assertEquals(Arrays.asList(number(t2)), entryNumbers(query));
    }

    @Test
    void copyOfAPresetTemplateTakesItsOrgAndStrategyLocked() {
        long source = tpl("B", "7", orgB, false);
        ListView list = list(NEW_TPL);
        // The data form opened from the list with the source template's id, as a copy would open
        // it.
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_printtpl_data");
        sp.setParentPageId(list.getPageId());
        sp.setCustomParam("formId", bill);
        sp.setCustomParam("tplId", metaId(source));
        FormView view = new FormView(sp);
        view.addControl(new OrgEdit("createorg"));
        ((FormDataModel) view.getModel()).declareRefField("createorg", "bos_org");
        view.addPlugin(new TemplateDataFormPlugin());
        view.open();
        // The form takes the source's create org b and strategy "7", and both fields are disabled.
        assertEquals(orgB, ((DynamicObject) view.getModel().getValue("createorg")).getLong("id"));
        assertEquals("7", view.getModel().getValue("ctrlstrategy"));
        assertEquals(Boolean.FALSE, view.getEnable("createorg"));
        assertEquals(Boolean.FALSE, view.getEnable("ctrlstrategy"));
    }

    @Test
    void lookupServiceRulesOldOnlyUserSettingPermissionCheckAndMissingIds() {
        long oldTpl = tpl("A", "5", orgA, false);
        long newTpl = tpl("B", "5", orgA, false);
        // A third old template is created and disabled at once, so it must not appear in any
        // lookup below.
        DB.execute(DBRoute.basedata, "update t_bas_printtplinfo set fenable = '0' where fid = ?", new Object[] {tpl("A", "5", orgA, false)});
        IPrintTemplateService service = PrintTemplateServiceFactory.getService();
        // With false only old templates are returned, so newTpl (type B) and the disabled one are
        // left out.
        assertEquals(Arrays.asList(info(oldTpl, "A")), infos(service.getTemplates(bill, false)));

        // The user's print setting is stored as JSON under key bill + "_printsetting"; printerid
        // "42" is expected back as Long 42.
        UserConfigServiceHelper.setSetting(user, bill + "_printsetting",
                "{\"printlang\":\"en_US\",\"printerid\":\"42\",\"templateid\":\"" + metaId(newTpl) + "\"}");
        PrintTemplateInfo info = service.getPrintTemplate(user, bill);
        assertEquals("en_US", info.getPrintLang());
        assertEquals(Long.valueOf(42), info.getPrinterId());
        assertEquals(metaId(newTpl), info.getUserSettingTplId());
        assertEquals(Arrays.asList(info(oldTpl, "A"), info(newTpl, "B")), infos(info.getTplList()));

        assertTrue(service.checkUserHaveTemplate(bill, metaId(newTpl)));
        assertFalse(service.checkUserHaveTemplate(bill, "orgj_none"));
        // The permission maps split the templates by kind: old ids in one, new ids in the other.
        assertEquals(Arrays.asList(metaId(oldTpl)), new ArrayList<>(service.getUserPermOldPrintTemplateMap(bill).keySet()));
        assertEquals(Arrays.asList(metaId(newTpl)), new ArrayList<>(service.getUserPermNewPrintTemplateMap(bill).keySet()));
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.getPrintTemplate(null, bill));
        assertEquals("请输入用户Id和表单Id。", e.getMessage());
    }

    // ---------------- host and data helpers ----------------

    long org(String name, long parent, boolean leaf) {
        // One id serves as both the org id and its structure row id; the org number and long
        // number are "N" + name.
        long id = SEQ.incrementAndGet();
        DB.execute(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fname, fenable) values (?,?,?,?)", new Object[] {id, "N" + name, name, "1"});
        DB.execute(DBRoute.basedata, "insert into t_org_structure (fid, forgid, fparentid, fviewid, fisleaf, flongnumber) values (?,?,?,?,?,?)",
                new Object[] {id, id, parent, VIEW, leaf ? "1" : "0", "N" + name});
        return id;
    }

    static void perm(long user, long... orgs) {
        // Adds one permission row per org with fallorg "0"; a later call for the same user adds
        // more orgs to the earlier ones.
        for (long o : orgs) {
            DB.execute(DBRoute.basedata, "insert into t_perm_userorg (fuserid, forgid, fallorg) values (?,?,?)", new Object[] {user, o, "0"});
        }
    }

    /** A template of the test's bill with its print meta; type "A" (old) also has its form metadata row. */
    long tpl(String type, String strategy, Long createOrg, boolean preset) {
        // The template record id. The meta id "orgjm" + id and the number "TPL" + id are derived
        // from it, so helpers can rebuild both from the id alone.
        long id = SEQ.incrementAndGet();
        String metaId = metaId(id);
        List<DynamicObject> metas = new ArrayList<>();
        // Type "B" writes only the print meta; any other type also writes a form meta row.
        for (String entity : "B".equals(type) ? new String[] {"bos_print_meta"} : new String[] {"bos_print_meta", "bos_formmeta"}) {
            DynamicObject meta = BusinessDataServiceHelper.newDynamicObject(entity);
            meta.set("id", metaId);
            meta.set("number", number(id));
            meta.set("name", new LocaleString("Template " + id));
            if ("bos_print_meta".equals(entity)) {
                meta.set("type", type);
                // tpltype "1" marks a preset template and "2" a free one.
                meta.set("tpltype", preset ? "1" : "2");
            } else {
                meta.set("modeltype", "PrintModel");
                // A preset form meta carries the platform's ISV constant; any other carries
                // "isv1".
                meta.set("isv", preset ? BizPageNewPrintTemplate.ISV_KINGDEE : "isv1");
            }
            metas.add(meta);
        }
        // The meta rows are saved before the template info row that refers to them through
        // fprinttplid.
        SaveServiceHelper.save(metas.toArray(new DynamicObject[0]));
        // fenable is written as "1"; strategy and create org go in as given, so either may be
        // null.
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, ftype, fenable, fctrlstrategy, fcreateorg, fnumber)"
                + " values (?,?,?,?,?,?,?,?)", new Object[] {id, metaId, bill, type, "1", strategy, createOrg, "TPL" + id});
        return id;
    }

    static String metaId(long t) {
        // E.g. template 7700000000105 has meta id "orgjm7700000000105".
        return "orgjm" + t;
    }

    static String number(long t) {
        return "TPL" + t;
    }

    static void usage(long t, long org, String assign) {
        // The usage row takes its own id from SEQ. Its strategy is fixed at "2" and its create org
        // at 0, whatever the template holds; assign is "0" for the own-org row and "1" for an
        // allocated one.
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfousage (fid, fuseorgid, fdataid, fctrlstrategy, fisassign, fcreateorgid) values (?,?,?,?,?,?)",
                new Object[] {SEQ.incrementAndGet(), org, t, "2", assign, 0L});
    }

    /** Usage rows of a template as "org:isassign", read through the usage entity. */
    static List<String> usages(long t) {
        // The strings are sorted, so the comparison does not depend on insert or query order.
        return QueryServiceHelper.query("bos_svc_printtplinfousage", "fuseorgid,fisassign", new QFilter[] {new QFilter("fdataid", "=", t)}).stream()
                .map(o -> o.getLong("fuseorgid") + ":" + o.getString("fisassign")).sorted().collect(Collectors.toList());
    }

    static void assertTemplate(long t, long createOrg, String strategy) {
        // createorg is loaded as a referenced org object, so its id is read through
        // getDynamicObject.
        DynamicObject o = BusinessDataServiceHelper.loadSingle(t, NEW_TPL, "createorg,ctrlstrategy");
        assertEquals(createOrg, o.getDynamicObject("createorg").getLong("id"));
        assertEquals(strategy, o.getString("ctrlstrategy"));
    }

    static List<String> ids(long... ids) {
        // Ids are compared as strings because tree nodes and checked ids are keyed by strings.
        return Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.toList());
    }

    static String info(long t, String type) {
        // The expected "metaId|name|type" string; the name matches the one `tpl` gives, "Template
        // " + id.
        return metaId(t) + "|Template " + t + "|" + type;
    }

    static List<String> infos(List<TemplateInfo> list) {
        // The same "id|name|type" form as `info`, built from the service's results in their
        // returned order.
        return list.stream().map(i -> i.getId() + "|" + i.getName() + "|" + i.getType()).collect(Collectors.toList());
    }

    /** A template form opened from a parent page (or alone), with its create org and strategy fields. */
    static FormView templateForm(AbstractFormPlugin plugin, FormView parent, String modelType) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_printtpl_data");
        // The parent page id lets the plug-in reach the opener's page, such as the createOrg the
        // list keeps in its page cache.
        if (parent != null) sp.setParentPageId(parent.getPageId());
        if (modelType != null) sp.setCustomParam("modeltype", modelType);
        FormView view = new FormView(sp);
        // Declaring createorg as a bos_org reference makes getValue return an org object rather
        // than a bare id.
        view.addControl(new OrgEdit("createorg"));
        ((FormDataModel) view.getModel()).declareRefField("createorg", "bos_org");
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    /** The host's save: the form hands the saved template back to its opener and closes. */
    static void close(FormView view, String key, String tplId) {
        // The Bos and layout forms pass no key, so nothing is handed back before close.
        if (key != null) {
            Map<String, Object> data = new HashMap<>();
            data.put(key, tplId);
            view.returnDataToParent(data);
        }
        view.close();
    }

    static FormView designer(String tplId) {
        // Registers print metadata under the template's meta id so the designer can load it by its
        // "id" parameter.
        PrintMetadata pm = new PrintMetadata();
        pm.setId(tplId);
        pm.setKey(tplId);
        pm.setModelType("PrintModel");
        MetadataDao.register(pm);
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_printdesigner");
        sp.setCustomParam("id", tplId);
        FormView view = new FormView(sp);
        // The save control must exist so the plug-in can set its enable state and
        // `beforeClickSave` can find it.
        view.addControl(new Control("save"));
        view.addPlugin(new TemplateDesignerPlugin());
        view.open();
        return view;
    }

    /** The host asks the plug-ins before a click on "save"; true when one cancelled it. */
    static boolean beforeClickSave(FormView view) {
        BeforeClickEvent e = new BeforeClickEvent(view.getControl("save"), false);
        // Every plug-in receives the same event in order, so a cancel set by any of them is seen
        // here.
        for (IFormPlugin p : view.getPlugins()) ((AbstractFormPlugin) p).beforeClick(e);
        return e.isCancel();
    }

    /** The template list with its org filter initialised, as the host opens it. */
    static ListView list(String entity) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_list");
        ListView list = new ListView(sp);
        list.setBillFormId(entity);
        list.addControl(billList());
        // The four operations are registered so invokeOperation reaches the list plug-in for each
        // of them.
        for (String op : new String[] {"donothing_allocate", "donothing_query", "donothing_cstrategy", "donothing_corg"}) {
            list.registerOperation(op, new FormOperate());
        }
        TemplateDataListPlugin plugin = new TemplateDataListPlugin();
        list.addPlugin(plugin);
        list.open();
        // Called after open with empty column lists, in the same order the host uses, so the
        // plug-in can set up its org filter.
        plugin.filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(list, new ArrayList<FilterColumn>(), new ArrayList<FilterColumn>())));
        return list;
    }

    /** Ids of the list's rows under the filters its plug-ins set. */
    static List<Long> listRows(ListView list) {
        SetFilterEvent e = new SetFilterEvent(list);
        // Each plug-in adds its QFilters to the event. The query sorts by id, so rows come back in
        // creation order, which the tests compare.
        for (IFormPlugin p : list.getPlugins()) ((TemplateDataListPlugin) p).setFilter(e);
        return QueryServiceHelper.query(list.getBillFormId(), "id", e.getQFilters().toArray(new QFilter[0]), "id").stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    static <T> T last(List<T> list) {
        // Returns null on an empty list, so the assertion fails with a mismatch instead of an
        // index exception.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    static List<Long> only(List<Long> rows, List<Long> keep) {
        // Narrows the rows in place to this test's templates, keeping their order, because the
        // table holds rows from other tests too.
        rows.retainAll(keep);
        return rows;
    }

    static List<String> entryNumbers(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /** The user picks a use org (and strategies) in the list's filter panel and searches. */
    static void search(ListView list, String org, String strategy) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        // An empty org value stands for a cleared use-org filter.
        custom.add(filterValue("useorg.id", org));
        if (strategy != null) custom.add(filterValue("ctrlstrategy", strategy));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("customfilter", custom);
        values.put("fastfilter", new ArrayList<>());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(list, values));
        // All plug-ins see the search click before any sees the after-search click.
        for (IFormPlugin p : list.getPlugins()) ((TemplateDataListPlugin) p).filterContainerSearchClick(args);
        for (IFormPlugin p : list.getPlugins()) ((TemplateDataListPlugin) p).filterContainerAfterSearchClick(args);
    }

    static Map<String, List<Object>> filterValue(String field, Object value) {
        Map<String, List<Object>> m = new HashMap<>();
        // The keys "FieldName" and "Value" are capitalised, and each value list is mutable.
        m.put("FieldName", new ArrayList<>(Arrays.asList(field)));
        m.put("Value", new ArrayList<>(Arrays.asList(value)));
        return m;
    }

    /** Enter in the org tree's search box. */
    static void search(FormView view, String text) {
        for (SearchEnterListener l : ((Search) view.getControl("searchap_tree")).getEnterListeners()) {
            l.search(new SearchEnterEvent(view.getControl("searchap_tree"), text, null));
        }
    }

    static BillList billList() {
        BillList b = new BillList();
        // Keyed "billlistap", the key the list and tree forms look up.
        b.setKey("billlistap");
        return b;
    }

    static void select(ListView list, long... ids) {
        select((BillList) list.getControl("billlistap"), ids);
    }

    static void select(BillList billList, long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            // Each selected row carries the template number, which the refusal tips quote.
            row.setNumber(number(id));
            rows.add(row);
        }
        billList.setSelectedRows(rows);
    }

    /** The form the list showed last, opened as its child with the plug-in. */
    static FormView child(ListView list, AbstractFormPlugin plugin) {
        // Built from the parameter of the form the list showed last, so a list operation must have
        // opened that form first.
        FormView view = new FormView(list.getLastShownForm());
        view.addControl(new OrgEdit("targetorg"));
        ((FormDataModel) view.getModel()).declareRefField("targetorg", "bos_org");
        view.addControl(new Control("save"));
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    FormView allocateForm(long... templates) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_printtpl_assign");
        // Passes the template ids as a List<Long> together with the template entity key.
        sp.setCustomParam("ids", Arrays.stream(templates).boxed().collect(Collectors.toList()));
        sp.setCustomParam("entityNumber", NEW_TPL);
        FormView view = treeForm(sp, new TemplateAllocateFormPlugin(), new TemplateAllocateTreeListPlugin());
        return view;
    }

    FormView unAllocateForm() {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_printtpl_assign_query");
        sp.setCustomParam("entityNumber", NEW_TPL);
        FormView view = new FormView(sp);
        view.addControl(new EntryGrid("entryentity"));
        ((FormDataModel) view.getModel()).declareEntry("entryentity", "number", "name", "createorg", "useorg", "dataid", "useorgid");
        return treeForm(view, new TemplateUnAllocateFormPlugin(), new TemplateUnAllocateTreeListPlugin());
    }

    static FormView treeForm(FormShowParameter sp, AbstractFormPlugin... plugins) {
        FormView view = new FormView(sp);
        view.addControl(billList());
        return treeForm(view, plugins);
    }

    static FormView treeForm(FormView view, AbstractFormPlugin... plugins) {
        for (String key : new String[] {"searchap", "searchap_tree"}) view.addControl(new Search(key));
        view.addControl(new TreeView("treeviewap"));
        // chkincludechild is set to false before open, so the plug-ins read a defined value; tests
        // switch it on through the model.
        view.getModel().setValue("chkincludechild", Boolean.FALSE);
        for (AbstractFormPlugin p : plugins) view.addPlugin(p);
        view.open();
        return view;
    }

    /** The user ticks (or clears) an org in the tree: the control changes, then its check listeners hear of it. */
    static void check(FormView view, long org, boolean checked) {
        TreeView tree = view.getControl("treeviewap");
        // The tree control's state is changed before the listeners run, so a listener that reads
        // the tree sees the new check.
        if (checked) tree.checkNode(String.valueOf(org));
        else tree.uncheckNode(String.valueOf(org));
        for (TreeNodeCheckListener l : tree.getTreeNodeCheckListeners()) {
            l.treeNodeCheck(new TreeNodeCheckEvent(tree, String.valueOf(org), null, checked));
        }
    }
}
