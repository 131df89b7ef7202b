/*
 * Tests PrintDesignerService's hooks against data seeded once per class: a bill table with one
 * row, registered bill form and print template metadata, and an entity object row. Every test
 * starts with a request context for user 8101 in org 100. Tests then seed their own management
 * rows, user-org grants and old template rows through the static helpers before calling a hook.
 * The isolation property is set only by tests that need it and cleared after each test. Results
 * are checked in the database, through the print meta entity, or in the text of the preview PDF.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;

/** The print designer's hooks (PrintDesignerService) as the designer calls them. */
class DesignHooksTest {
    static final String TENANT = "dsgntenant";
    /**
     * System property key built from the tenant; when it is "true" the tests expect edit rights to
     * depend on the template's org.
     */
    static final String ISOLATION = TENANT + "_printtpl.org.enable";
    static final String BILL = "dsgnh_bill";
    static final String TPL = "dsgnh_tpl";
    static final long USER = 8101L;

    /**
     * JUnit Jupiter creates a new test instance per test method by default, so each test gets its
     * own service.
     */
    final PrintDesignerService service = new PrintDesignerService();

    @BeforeAll
    static void data() {
        // create-if-absent plus the delete below keeps reruns from failing or adding rows: the
        // table ends with the one bill 5101, DH-001, Globex, which the preview test looks for.
        DB.execute(DBRoute.basedata, "create table if not exists t_dsgnh_bill (fid bigint primary key, fbillno varchar(50),"
                + " fcustomer varchar(100))");
        // Maps billno and customer to the table's columns and names billno as the bill-number
        // field.
        EntityMetadataCache.registerJson("{\"" + BILL + "\": {\"table\": \"t_dsgnh_bill\", \"kind\": \"bill\","
                + " \"billNo\": \"billno\", \"fields\": {\"billno\": \"fbillno text\", \"customer\": \"fcustomer text\"}}}");
        DB.execute(DBRoute.basedata, "delete from t_dsgnh_bill");
        DB.execute(DBRoute.basedata, "insert into t_dsgnh_bill values (?,?,?)", new Object[] {5101L, "DH-001", "Globex"});
        FormMetadata form = new FormMetadata();
        form.setId(BILL);
        form.setKey(BILL);
        form.setEntityId(BILL);
        form.setModelType("BillFormModel");
        MetadataDao.register(form);
        // The template's key TPL + "_no" is the number preview and the copy test use; its one data
        // source names the bill with its billno and customer fields.
        PrintMetadata tpl = new PrintMetadata();
        tpl.setId(TPL);
        tpl.setKey(TPL + "_no");
        tpl.setName(new LocaleString("Hooks template"));
        tpl.setEntityId(BILL);
        tpl.setBizappId("dsgnh_app");
        tpl.setRootAp(new FormAp());
        tpl.addDataSource(new R1PrintDataSource(BILL, "1", "billno", "customer"));
        MetadataDao.register(tpl);
        // Delete then insert leaves exactly one entity object row for the bill on every run.
        DB.execute(DBRoute.basedata, "delete from t_meta_entityobject where fid = ?", new Object[] {BILL});
        DB.execute(DBRoute.basedata, "insert into t_meta_entityobject (fid, fnumber) values (?,?)", new Object[] {BILL, BILL});
    }

    @BeforeEach
    void context() {
        RequestContext.set(RequestContext.create(TENANT, USER, 100L, Lang.zh_CN));
    }

    @AfterEach
    void isolationOff() {
        // Clearing returns the property to unset, which the later tests treat as isolation off.
        System.clearProperty(ISOLATION);
    }

    /** A management row of template tplId (create org may be null). */
    static void tplInfo(long fid, String tplId, Long createOrg, String strategy) {
        // Deleting by template id first keeps one management row per template, so a later call
        // replaces the earlier create org and strategy.
        DB.execute(DBRoute.basedata, "delete from t_bas_printtplinfo where fprinttplid = ?", new Object[] {tplId});
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid, fprinttplid, fcreateorg, fctrlstrategy) values (?,?,?,?)",
                new Object[] {fid, tplId, createOrg, strategy});
    }

    static void permOrg(long user, long org, String all) {
        // No delete comes first, so grants pile up per user; each test uses its own user id. The
        // all flag is "1" only in the all-org test.
        DB.execute(DBRoute.base, "insert into t_perm_userorg (fuserid, forgid, fallorg) values (?,?,?)", new Object[] {user, org, all});
    }

    static void asUser(long user) {
        // Swaps the current context for the given user, keeping tenant, org 100 and locale.
        RequestContext.set(RequestContext.create(TENANT, user, 100L, Lang.zh_CN));
    }

    static DynamicObject printMeta(String id) {
        // The tests read a null result as "no meta row for this id".
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_print_meta");
    }

    static void oldTemplateRow(String id, String number) {
        // Seeds a PrintModel form meta row whose modifier is 8102, then removes any meta and
        // localized name rows, so afterSave starts with no meta row for the template.
        DB.execute(DBRoute.basedata, "delete from t_meta_formmeta where fid = ?", new Object[] {id});
        DB.execute(DBRoute.basedata, "insert into t_meta_formmeta (fid, fnumber, fname, fmodeltype, fbizappid, fbasedatafield, fmodifierid)"
                + " values (?,?,?,?,?,?,?)", new Object[] {id, number, "Old " + number, "PrintModel", "dsgnh_app", BILL, 8102L});
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta where fid = ?", new Object[] {id});
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta_l where fid = ?", new Object[] {id});
    }

    // ---- main paths ----

    @Test
    void isCanEditTplAllowsOnlyTemplatesOfPermittedOrgsWhenIsolated() {
        // User 8111 holds only org 301, so the template created by org 301 is editable and the one
        // from org 302 is not.
        System.setProperty(ISOLATION, "true");
        asUser(8111L);
        permOrg(8111L, 301L, "0");
        tplInfo(6101L, "dsgnh_e1", 301L, "1");
        tplInfo(6102L, "dsgnh_e2", 302L, "1");
        assertTrue(service.isCanEditTpl("dsgnh_e1"));
        assertFalse(service.isCanEditTpl("dsgnh_e2"));
    }

    @Test
    void afterSaveStampsTheManagementRowAndWritesMetaAndName() {
        oldTemplateRow("dsgnh_old1", "dsgnh_old1_no");
        tplInfo(6111L, "dsgnh_old1", 303L, "1");
        Map<String, Object> content = new HashMap<>();
        content.put("id", "dsgnh_old1");
        content.put("caption", "Saved name");
        content.put("language", "zh_CN");
        // afterSave gets the template id, caption and language; the caption becomes the zh_CN name
        // checked at the end.
        service.afterSave(content);

        Object[] stamp = DB.query(DBRoute.basedata, "select fmodifierid, fmodifytime from t_bas_printtplinfo where fprinttplid = ?",
                new Object[] {"dsgnh_old1"}, rs -> rs.next() ? new Object[] {rs.getLong(1), rs.getTimestamp(2)} : null);
        // The management row is stamped with the request user 8101 as modifier and a modify time.
        assertEquals(USER, stamp[0]);
        assertNotNull(stamp[1]);
        DynamicObject meta = printMeta("dsgnh_old1");
        assertEquals("dsgnh_old1_no", meta.getString("number"));
        assertEquals(BILL, meta.getString("formid"));
        // Org 303 comes from the management row's create org.
        assertEquals(303L, meta.getLong("org_id"));
        // 8102 is the modifier seeded by oldTemplateRow, not the request user 8101.
        assertEquals(8102L, meta.getLong("creator_id"));
        // A template seeded only as a PrintModel form meta row is stored with type "A".
        assertEquals("A", meta.getString("type"));
        assertEquals(List.of("Saved name"), names("dsgnh_old1"));
    }

    @Test
    void afterCreateTplInsertsTheMetaRowOfTheNewTemplate() {
        // Removing a leftover meta row first means the checks below see only what afterCreateTpl
        // writes.
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta where fid = ?", new Object[] {TPL});
        tplInfo(6121L, TPL, 304L, "1");
        service.afterCreateTpl(created(TPL, true));
        DynamicObject meta = printMeta(TPL);
        // Number and bizappid come from the registered template metadata, org 304 from the
        // management row, and the creator from the request user.
        assertEquals(TPL + "_no", meta.getString("number"));
        assertEquals(BILL, meta.getString("formid"));
        assertEquals("dsgnh_app", meta.getString("bizappid"));
        assertEquals(304L, meta.getLong("org_id"));
        assertEquals(USER, meta.getLong("creator_id"));
    }

    @Test
    void previewReturnsTheUrlOfASamplePdf() throws Exception {
        // The page id, the bill form and the template number are passed; the seeded bill DH-001 is
        // rendered and the returned URL points at the PDF.
        String url = service.preview("dsgnh-page", BILL, TPL + "_no");
        String text = pdfText(PrintFileUtil.readBytes(url));
        // The extracted text is the failure message, so a failed check shows what the PDF held.
        assertTrue(text.contains("DH-001") && text.contains("Globex"), text);
    }

    @Test
    void copyPrintMetadataSavesACopyUnderTheNewNumber() {
        // Names the source template, the target app and unit, and the new number and name.
        Map<String, Object> params = new HashMap<>();
        params.put("bizFormId", TPL);
        params.put("bizAppId", "dsgnh_app2");
        params.put("bizUnitId", "dsgnh_unit");
        params.put("formNumber", "dsgnh_copy1");
        params.put("tplName", "Hooks copy");
        Map<String, Object> result = service.copyPrintMetadata(params);
        // success is a Boolean in the result map, and id holds the new metadata's id.
        assertEquals(Boolean.TRUE, result.get("success"));
        String id = (String) result.get("id");
        // The id must be the one registered under the new number and differ from the source id, so
        // the copy is saved as new metadata.
        assertEquals(id, MetadataDao.getIdByNumber("dsgnh_copy1", MetaCategory.Form));
        PrintMetadata copy = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        assertEquals("Hooks copy", copy.getName().getLocaleValue());
        assertEquals("dsgnh_app2", copy.getBizappId());
        // The copy keeps the source's single data source.
        assertEquals(1, copy.getDataSources().size());
        assertNotEquals(TPL, id);
    }

    // ---- rules and error paths ----

    @Test
    void isCanEditTplRules() {
        asUser(8112L);
        permOrg(8112L, 311L, "0");
        // User 8112 holds org 311 but the template belongs to 312, so only the rules below, not an
        // org match, make it editable.
        tplInfo(6131L, "dsgnh_r1", 312L, "1");
        // isolation off: every template is editable
        assertTrue(service.isCanEditTpl("dsgnh_r1"));
        System.setProperty(ISOLATION, "true");
        // strategy 5, no management row, blank id: editable
        tplInfo(6132L, "dsgnh_r2", 312L, "5");
        assertTrue(service.isCanEditTpl("dsgnh_r2"));
        assertTrue(service.isCanEditTpl("dsgnh_none"));
        assertTrue(service.isCanEditTpl(""));
        // no create org: editable
        tplInfo(6133L, "dsgnh_r3", null, "1");
        assertTrue(service.isCanEditTpl("dsgnh_r3"));
    }

    @Test
    void isCanEditTplFallsBackToAllOrgsOfViewOrToTheCurrentOrg() {
        System.setProperty(ISOLATION, "true");
        tplInfo(6141L, "dsgnh_a1", 321L, "1");
        // dsgnh_a2 belongs to org 100, the request's current org.
        tplInfo(6142L, "dsgnh_a2", 100L, "1");
        // a user with all-org permission is checked against the orgs of view "15"
        DB.execute(DBRoute.basedata, "delete from t_org_view where fid = ?", new Object[] {6150L});
        DB.execute(DBRoute.basedata, "insert into t_org_view (fid, fnumber) values (?,?)", new Object[] {6150L, "15"});
        DB.execute(DBRoute.basedata, "delete from t_org_structure where fid = ?", new Object[] {6151L});
        DB.execute(DBRoute.basedata, "insert into t_org_structure (fid, forgid, fviewid) values (?,?,?)", new Object[] {6151L, 321L, 6150L});
        asUser(8113L);
        // Org 0 with the all flag "1": the user's orgs come from view "15", so template org 321
        // passes and org 100 does not.
        permOrg(8113L, 0L, "1");
        assertTrue(service.isCanEditTpl("dsgnh_a1"));
        assertFalse(service.isCanEditTpl("dsgnh_a2"));
        // a user without permitted orgs may edit only templates of the current org (100)
        asUser(8114L);
        assertFalse(service.isCanEditTpl("dsgnh_a1"));
        assertTrue(service.isCanEditTpl("dsgnh_a2"));
    }

    @Test
    void afterSaveOfAnExistingTemplateUpdatesInPlaceAndKeepsOneNameRow() throws Exception {
        oldTemplateRow("dsgnh_old2", "dsgnh_old2_no");
        tplInfo(6161L, "dsgnh_old2", null, "1");
        Map<String, Object> content = new HashMap<>();
        content.put("id", "dsgnh_old2");
        content.put("caption", "First");
        content.put("language", "zh_CN");
        service.afterSave(content);
        DynamicObject first = printMeta("dsgnh_old2");
        // no create org on the management row: the request's org
        assertEquals(100L, first.getLong("org_id"));
        // The 5 ms pause makes the second save's modify time strictly later; without it both saves
        // could share one clock value and the after check could fail.
        Thread.sleep(5);
        content.put("caption", "Second");
        service.afterSave(content);
        DynamicObject second = printMeta("dsgnh_old2");
        assertTrue(second.getDate("modifytime").after(first.getDate("modifytime")));
        // Create time stays the same and one row carries the number, so the second save updated
        // the row instead of adding one.
        assertEquals(first.getDate("createtime"), second.getDate("createtime"));
        assertEquals(1, QueryServiceHelper.query("bos_print_meta", "id", new QFilter("number", "=", "dsgnh_old2_no").toArray()).size());
        // Only the latest caption is left among the zh_CN name rows.
        assertEquals(List.of("Second"), names("dsgnh_old2"));
    }

    @Test
    void afterCreateTplRules() {
        // not successful: nothing written
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta where fid = ?", new Object[] {"dsgnh_n1"});
        // Registers a copy of the template metadata under id dsgnh_n1, so the hook has a template
        // to find.
        PrintMetadata tpl = (PrintMetadata) MetadataDao.readMeta(TPL, MetaCategory.Form);
        tpl.setId("dsgnh_n1");
        MetadataDao.register(tpl);
        service.afterCreateTpl(created("dsgnh_n1", false));
        assertNull(printMeta("dsgnh_n1"));
        // a meta row with the same number exists: "(old)" is appended; no management row: the request's org
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta where fnumber = ?", new Object[] {TPL + "_no"});
        // dsgnh_other keeps the plain number, so the new row for dsgnh_n1 must take the suffixed
        // one.
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta (fid, fnumber) values (?,?)", new Object[] {"dsgnh_other", TPL + "_no"});
        service.afterCreateTpl(created("dsgnh_n1", true));
        assertEquals(TPL + "_no(old)", printMeta("dsgnh_n1").getString("number"));
        assertEquals(100L, printMeta("dsgnh_n1").getLong("org_id"));
        // an unknown template only logs
        service.afterCreateTpl(created("dsgnh_missing", true));
        assertNull(printMeta("dsgnh_missing"));
    }

    @Test
    void previewWithoutTemplateOrFormGivesAnEmptyUrl() {
        // Either a blank template number or a null form id gives the empty string rather than a
        // URL.
        assertEquals("", service.preview("dsgnh-page", BILL, ""));
        assertEquals("", service.preview("dsgnh-page", null, TPL + "_no"));
    }

    static Map<String, Object> created(String tplId, boolean success) {
        // The map afterCreateTpl takes: success as a Boolean and the template id under formid.
        Map<String, Object> p = new HashMap<>();
        p.put("success", success);
        p.put("formid", tplId);
        return p;
    }

    static List<String> names(String tplId) {
        // Collects every zh_CN name row of a template, so one row can be told from duplicates; an
        // empty list means no name row.
        return DB.query(DBRoute.basedata, "select fname from t_svc_printmeta_l where fid = ? and flocaleid = ?",
                new Object[] {tplId, "zh_CN"}, rs -> {
                    List<String> r = new java.util.ArrayList<>();
                    while (rs.next()) r.add(rs.getString(1));
                    return r;
                });
    }

    static String pdfText(byte[] pdf) throws Exception {
        PdfReader r = new PdfReader(pdf);
        StringBuilder sb = new StringBuilder();
        PdfTextExtractor x = new PdfTextExtractor(r);
        // PdfReader numbers pages from 1, so the loop runs 1 to the page count inclusive, adding a
        // newline after each page.
        for (int i = 1; i <= r.getNumberOfPages(); i++) {
            sb.append(x.getTextFromPage(i)).append('\n');
        }
        return sb.toString();
    }
}
