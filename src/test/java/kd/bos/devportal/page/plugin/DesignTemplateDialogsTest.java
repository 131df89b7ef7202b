/*
 * Opens the new-template and copy-template dialogs as FormView objects with their plugins added,
 * sets field values, fires clicks and F7 events, and checks notifications, return data and the
 * metadata and rows written. The @BeforeAll setup registers a bill form, a print template, two
 * apps owned by different ISVs, a picker table and a unit relation, and every test reads these.
 * Before each test the tenant context and the current ISV are set. After each test the deploying
 * flag and the ISV are reset, so one test's changes do not reach the next.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/** The new print template dialog and the copy print template dialog. */
class DesignTemplateDialogsTest {
    /**
     * ISV owns APP, while the second app is seeded under "otherisv". That difference decides
     * whether the OK button stays visible.
     */
    static final String ISV = "dsgnisv";
    static final String BILL = "dsgnd_bill";
    static final String APP = "dsgnd_app";
    static final String TPL = "dsgnd_tpl";

    @BeforeAll
    static void data() {
        // the business entities the new-template dialog's picker lists
        DB.execute(DBRoute.basedata, "create table if not exists t_dsgnd_page (fid varchar(64) primary key, fnumber varchar(100),"
                + " fdentityid varchar(64))");
        EntityMetadataCache.registerJson("{\"dsgnd_page\": {\"table\": \"t_dsgnd_page\", \"fields\": {\"id\": \"fid pkstr\","
                + " \"number\": \"fnumber text\", \"dentityid\": \"fdentityid text\"}}}");
        // Rows are deleted before they are inserted, so a rerun does not fail on the primary keys.
        DB.execute(DBRoute.basedata, "delete from t_dsgnd_page");
        DB.execute(DBRoute.basedata, "insert into t_dsgnd_page values (?,?,?)", new Object[] {"dsgnd_p1", "dsgnd_bill", BILL});
        DB.execute(DBRoute.basedata, "insert into t_dsgnd_page values (?,?,?)", new Object[] {"dsgnd_p2", "dsgnd_pass", BILL});
        // The bill form belongs to APP. Its entity id BILL is what new and copied templates are
        // expected to carry.
        FormMetadata form = new FormMetadata();
        form.setId(BILL);
        form.setKey(BILL);
        form.setEntityId(BILL);
        form.setBizappId(APP);
        form.setModelType("BillFormModel");
        MetadataDao.register(form);
        // This is the copy source. Its key TPL_prt and its name "Dialog template" are what the
        // duplicate-number and duplicate-name checks later run into.
        PrintMetadata tpl = new PrintMetadata();
        tpl.setId(TPL);
        tpl.setKey(TPL + "_prt");
        tpl.setName(new LocaleString("Dialog template"));
        tpl.setEntityId(BILL);
        tpl.setBizappId(APP);
        MetadataDao.register(tpl);
        DB.execute(DBRoute.basedata, "delete from t_meta_bizapp where fid in (?,?)", new Object[] {APP, "dsgnd_app_other"});
        DB.execute(DBRoute.basedata, "insert into t_meta_bizapp (fid, fnumber, fisv) values (?,?,?)", new Object[] {APP, APP, ISV});
        DB.execute(DBRoute.basedata, "insert into t_meta_bizapp (fid, fnumber, fisv) values (?,?,?)",
                new Object[] {"dsgnd_app_other", "dsgnd_app_other", "otherisv"});
        // The model type written here is what lets the copy dialog's source picker keep TPL and
        // leave out BILL.
        DB.execute(DBRoute.basedata, "delete from t_meta_formmeta where fid in (?,?)", new Object[] {TPL, BILL});
        DB.execute(DBRoute.basedata, "insert into t_meta_formmeta (fid, fnumber, fmodeltype) values (?,?,?)",
                new Object[] {TPL, TPL + "_prt", "PrintModel"});
        DB.execute(DBRoute.basedata, "insert into t_meta_formmeta (fid, fnumber, fmodeltype) values (?,?,?)",
                new Object[] {BILL, BILL, "BillFormModel"});
        // This relation puts BILL in unit dsgnd_unit, and the new-template test expects its
        // template to land in the same unit.
        DB.execute(DBRoute.basedata, "delete from t_meta_unitrelform where fformid = ?", new Object[] {BILL});
        DB.execute(DBRoute.basedata, "insert into t_meta_unitrelform (fid, fbizappid, fbizunitid, fformid) values (?,?,?,?)",
                new Object[] {DB.genLongId("t_meta_unitrelform"), APP, "dsgnd_unit", BILL});
    }

    @BeforeEach
    void context() {
        // The zh_CN locale is why the expected notification texts are in Chinese.
        RequestContext.set(RequestContext.create("dsgntenant", 8201L, 100L, Lang.zh_CN));
        // The current ISV matches APP's owner, so APP counts as the developer's own app unless a
        // test changes it.
        ISVService.setISVInfo(new ISVInfo(ISV, "Design ISV"));
    }

    @AfterEach
    void reset() {
        // One test turns deploying on and several change the ISV, so both are put back here.
        EnvTypeHelper.setDeploying(false);
        ISVService.setISVInfo(new ISVInfo("", ""));
    }

    // ---- the new-template dialog ----

    static FormView newDialog(Map<String, Object> params) {
        // The picker reference is declared and the controls and plugin are added before open(), so
        // the plugin is in place when the dialog opens and reads its parameters.
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_devp_newprinttpl");
        sp.setCustomParams(params);
        FormView view = new FormView(sp);
        ((FormDataModel) view.getModel()).declareRefField("bizentity", "dsgnd_page");
        view.addControl(new BasedataEdit("bizentity"));
        view.addControl(new Button("btnlast"));
        view.addControl(new Button("btnok"));
        view.addPlugin(new BizPageNewPrintTemplate());
        view.open();
        return view;
    }

    static Map<String, Object> newParams(String modelType) {
        // A mutable map is used so tests can add or override parameters before opening.
        Map<String, Object> p = new java.util.HashMap<>();
        p.put("bizappid", APP);
        p.put("name", new LocaleString("New template"));
        p.put("modeltype", modelType);
        p.put("currentNodeId", "app_cloud_node1");
        return p;
    }

    @SuppressWarnings("unchecked")
    @Test
    void newTemplateDialogBuildsThePageFromTheChosenEntityAndReturnsTheResult() {
        FormView view = newDialog(newParams("PrintModel"));
        // Worked: row p1 has number "dsgnd_bill", so the derived template number is
        // "dsgnd_bill_prt".
        view.getModel().setValue("bizentity", "dsgnd_p1");
        assertEquals("dsgnd_bill_prt", view.getModel().getValue("number"));
        view.fireClick("btnok");

        // On success the dialog returns a map holding a success flag and the new metadata's id,
        // and it closes.
        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        assertEquals(Boolean.TRUE, result.get("success"));
        assertTrue(view.isClosed());
        FormMetadata built = (FormMetadata) MetadataDao.readMeta((String) result.get("id"), MetaCategory.Form);
        assertTrue(built instanceof PrintMetadata);
        assertEquals("dsgnd_bill_prt", built.getKey());
        assertEquals(BILL, built.getEntityId());
        assertEquals(APP, built.getBizappId());
        assertEquals("New template", built.getName().getLocaleValue());
        // the designer's lists and pickers see it: its form-metadata row, and its unit relation
        DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "number,modeltype,basedatafield",
                new kd.bos.orm.query.QFilter("id", "=", built.getId()).toArray());
        // The basedatafield column holds the entity id of the form the template prints.
        assertEquals(List.of("dsgnd_bill_prt", "PrintModel", BILL),
                List.of(row.getString("number"), row.getString("modeltype"), row.getString("basedatafield")));
        assertEquals("dsgnd_unit", QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit",
                new kd.bos.orm.query.QFilter("form", "=", built.getId()).toArray()).getString("bizunit"));
        // The new template is removed so a rerun can create the same number again.
        MetadataDao.remove(built.getId());
    }

    @Test
    void newTemplateDialogRefusesWhileDeployingAndWithoutEntity() {
        FormView view = newDialog(newParams("PrintModel"));
        // Without an entity, only a tip is raised. With an entity but deploying on, an error is
        // raised instead. Either way there is no return data and the dialog stays open.
        view.fireClick("btnok");
        assertEquals(List.of("“业务实体”不能为空！"), view.getTipNotifications());
        view.getModel().setValue("bizentity", "dsgnd_p1");
        EnvTypeHelper.setDeploying(true);
        view.fireClick("btnok");
        assertEquals(List.of("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。"), view.getErrorNotifications());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }

    @Test
    void newTemplateDialogOpeningRules() {
        // print model: the number comes from the entity passed in; the owned app keeps both buttons
        Map<String, Object> p = newParams("PrintModel");
        // For PrintModel the passed number is overridden: row p2's number "dsgnd_pass" plus "_prt"
        // gives "dsgnd_pass_prt".
        p.put("bizentity", "dsgnd_p2");
        p.put("number", "ignored");
        FormView view = newDialog(p);
        assertEquals("dsgnd_pass_prt", view.getModel().getValue("number"));
        // No visibility changes at all means both buttons keep their default state for an owned
        // app.
        assertTrue(view.getVisibles().isEmpty());
        // another model keeps the number, and changing the entity clears it; an app of another ISV hides OK
        p = newParams("BillFormModel");
        p.put("number", "dsgnd_keep");
        p.put("bizappid", "dsgnd_app_other");
        view = newDialog(p);
        assertEquals("dsgnd_keep", view.getModel().getValue("number"));
        assertEquals(Boolean.FALSE, view.getVisible("btnok"));
        view.getModel().setValue("bizentity", "dsgnd_p1");
        // For a non-print model, picking an entity blanks the number instead of deriving one.
        assertNull(view.getModel().getValue("number"));
        // opened as print template: only the back button is hidden
        p = newParams("PrintModel");
        p.put("isprinttemplate", "true");
        view = newDialog(p);
        assertEquals(Boolean.FALSE, view.getVisible("btnlast"));
        // A null visibility means the OK button was never touched.
        assertNull(view.getVisible("btnok"));
    }

    @Test
    void newTemplateNumbersDependOnTheIsv() {
        BizPageNewPrintTemplate plugin = new BizPageNewPrintTemplate();
        // Under an ordinary ISV, "_prt" is added once and a trailing "_s" is dropped: "ab" and
        // "ab_prt" give "ab_prt", while "ab_s" gives "ab".
        assertEquals("ab_prt", plugin.CreateNewNumber("ab"));
        assertEquals("ab_prt", plugin.CreateNewNumber("ab_prt"));
        assertEquals("ab", plugin.CreateNewNumber("ab_s"));
        // The uppercased constant still matches, so the ISV check ignores case. Under it, "_s" is
        // appended after "_prt", and a number already ending in "_s" is kept.
        ISVService.setISVInfo(new ISVInfo(BizPageNewPrintTemplate.ISV_KINGDEE.toUpperCase(), "K"));
        assertEquals("ab_prt_s", plugin.CreateNewNumber("ab"));
        assertEquals("ab_prt_s", plugin.CreateNewNumber("ab_prt"));
        assertEquals("ab_s", plugin.CreateNewNumber("ab_s"));
    }

    @Test
    void newTemplateEntityPickerIsRootedAtTheBareNode() {
        FormView view = newDialog(newParams("PrintModel"));
        ListShowParameter list = new ListShowParameter();
        // Worked: node "app_cloud_node1" is passed through unchanged and yields the tree root
        // "node1".
        view.fireBeforeF7Select("bizentity", 0, list);
        assertEquals("app_cloud_node1", list.getCustomParam("currentNodeId"));
        assertEquals("node1", list.getCustomParam("treeRootNodeId"));
    }

    // ---- the copy dialog ----

    static FormView copyDialog(String source, String number) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_devp_copyprinttpl");
        // The source template id, its number, the app and the unit are all passed in as custom
        // parameters.
        sp.setCustomParam("bizentity", source);
        sp.setCustomParam("number", number);
        sp.setCustomParam("bizappid", APP);
        sp.setCustomParam("bizunitid", "dsgnd_unit");
        FormView view = new FormView(sp);
        ((FormDataModel) view.getModel()).declareRefField("bizentity", "bos_formmeta");
        view.addControl(new BasedataEdit("bizentity"));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        view.addPlugin(new BizPageCopyPrintTemplate());
        view.open();
        return view;
    }

    @SuppressWarnings("unchecked")
    @Test
    void copyDialogCopiesTheSourceTemplateAndReturnsSuccessAndId() {
        FormView view = copyDialog(TPL, TPL + "_prt");
        // The passed number already ends in "_prt", so it is shown unchanged.
        assertEquals(TPL + "_prt", view.getModel().getValue("number"));
        view.getModel().setValue("number", "dsgnd_copy1");
        view.getModel().setValue("name", new LocaleString("Copied template"));
        view.fireClick("btnok");

        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        assertEquals(Boolean.TRUE, result.get("success"));
        assertTrue(view.isClosed());
        String id = (String) result.get("id");
        // The copy gets a new id, keeps the source's entity, and gets exactly one unit relation
        // row.
        assertNotEquals(TPL, id);
        PrintMetadata copy = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        assertEquals("dsgnd_copy1", copy.getKey());
        assertEquals("Copied template", copy.getName().getLocaleValue());
        assertEquals(BILL, copy.getEntityId());
        assertEquals(1, QueryServiceHelper.query("bos_devportal_unitrelform", "id",
                new kd.bos.orm.query.QFilter("form", "=", id).toArray()).size());

        // the copy is a print template to the dialog in turn: it is copied again
        FormView again = copyDialog(id, "dsgnd_copy1");
        // Worked: the passed number "dsgnd_copy1" has no "_prt" suffix, so "dsgnd_copy1_prt" is
        // proposed.
        assertEquals("dsgnd_copy1_prt", again.getModel().getValue("number"));
        again.getModel().setValue("name", new LocaleString("Copy of copy"));
        again.fireClick("btnok");
        result = (Map<String, Object>) again.getReturnData();
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(BILL, ((PrintMetadata) MetadataDao.readMeta((String) result.get("id"), MetaCategory.Form)).getEntityId());
    }

    @Test
    void copyDialogChecksNumberAndName() {
        FormView view = copyDialog(TPL, TPL + "_prt");
        // Each case leaves the name empty, so the expected tip is one number message followed by
        // the name message, each ending in CRLF.
        String[][] cases = {
            {"", "“编码”不能为空。\r\n“名称”不能为空。\r\n"},
            {"a_devportal", "为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n“名称”不能为空。\r\n"},
            {"Ab", "编码必须由小写字母、数字或下划线组成。\r\n“名称”不能为空。\r\n"},
            {"_ab", "编码不能以下划线开头或结尾。\r\n“名称”不能为空。\r\n"},
            {"a234567890123456789012345678901234567", "编码长度不能大于36。\r\n“名称”不能为空。\r\n"},
            {TPL + "_prt", "您输入的编码已存在，请重新输入。\r\n“名称”不能为空。\r\n"},
        };
        for (String[] c : cases) {
            view.getModel().setValue("number", c[0]);
            view.fireClick("btnok");
            // Tips pile up across clicks, so only the last one belongs to the current case.
            assertEquals(c[1], view.getTipNotifications().get(view.getTipNotifications().size() - 1), c[0]);
        }
        // The number is free but the name equals the seeded template's name, so the save is
        // refused and no form with that number exists.
        view.getModel().setValue("number", "dsgnd_free1");
        view.getModel().setValue("name", new LocaleString("Dialog template"));
        view.fireClick("btnok");
        assertEquals("您输入的名称已存在，请重新输入。\r\n", view.getTipNotifications().get(view.getTipNotifications().size() - 1));
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
        assertNull(MetadataDao.getIdByNumber("dsgnd_free1", MetaCategory.Form));
    }

    @Test
    void copyDialogRefusesWithoutDeveloperOrSource() {
        // An ISV registered without a name counts as no developer and raises an error. Next, a
        // missing source gives a tip, and Cancel closes the dialog without return data.
        ISVService.setISVInfo(new ISVInfo(ISV, null));
        FormView view = copyDialog(TPL, TPL + "_prt");
        view.fireClick("btnok");
        assertEquals(List.of("当前数据中心未注册开发商，请用超级用户登录并注册开发商。"), view.getErrorNotifications());
        ISVService.setISVInfo(new ISVInfo(ISV, "Design ISV"));
        view = copyDialog(null, null);
        view.fireClick("btnok");
        assertEquals(List.of("“源模板”不能为空。"), view.getTipNotifications());
        view.fireClick("btncancel");
        assertTrue(view.isClosed());
        assertNull(view.getReturnData());
    }

    @SuppressWarnings("unchecked")
    @Test
    void copyIntoAnotherDevelopersAppGoesToAnExtensionApp() {
        // The current ISV does not own APP, so the copy is expected to go into an app of type "2"
        // whose master is APP and whose ISV is the current one.
        ISVService.setISVInfo(new ISVInfo("dsgnisv2", "Second ISV"));
        FormView view = copyDialog(TPL, TPL + "_prt");
        view.getModel().setValue("number", "dsgnd_copy2");
        view.getModel().setValue("name", new LocaleString("Extension copy"));
        view.fireClick("btnok");
        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        PrintMetadata copy = (PrintMetadata) MetadataDao.readMeta((String) result.get("id"), MetaCategory.Form);
        DynamicObject ext = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,type,masterid,isv",
                new kd.bos.orm.query.QFilter("id", "=", copy.getBizappId()).toArray());
        assertEquals("2", ext.getString("type"));
        assertEquals(APP, ext.getString("masterid"));
        assertEquals("dsgnisv2", ext.getString("isv"));
    }

    @Test
    void copyDialogNumbersAndSourcePicker() {
        BizPageCopyPrintTemplate plugin = new BizPageCopyPrintTemplate();
        // Same suffix rules as the new-template dialog, this time with the constant in its own
        // case.
        assertEquals("abc_prt", plugin.createNewNumber("abc"));
        assertEquals("abc_prt", plugin.createNewNumber("abc_prt"));
        ISVService.setISVInfo(new ISVInfo(BizPageNewPrintTemplate.ISV_KINGDEE, "K"));
        assertEquals("abc_prt_s", plugin.createNewNumber("abc"));
        assertEquals("abc_prt_s", plugin.createNewNumber("abc_prt"));
        assertEquals("abc_s", plugin.createNewNumber("abc_s"));
        // the source picker lists print templates only
        FormView view = copyDialog(TPL, TPL + "_prt");
        ListShowParameter list = new ListShowParameter();
        view.fireBeforeF7Select("bizentity", 0, list);
        List<Object> ids = new java.util.ArrayList<>();
        // The picker's filter is run as a query on bos_formmeta to see which forms it would list.
        for (DynamicObject o : QueryServiceHelper.query("bos_formmeta", "id", list.getListFilterParameter().getFilter().toArray())) {
            ids.add(o.get("id"));
        }
        assertTrue(ids.contains(TPL), ids.toString());
        assertFalse(ids.contains(BILL), ids.toString());
    }
}
