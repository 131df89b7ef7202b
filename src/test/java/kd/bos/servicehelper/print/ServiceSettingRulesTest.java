/*
 * Tests of which template PrintSettingService and PrintServiceHelper.readPrintSetting pick for
 * each bill. The source is the user's print setting, the bill type's default template, a printing
 * scheme's conditions, or the management tool's default rows. A one-time setup makes one bill
 * table shared by seven bill forms, along with two bills of different types and customers, bill
 * types, four template metadata entries and management tool rows. Cases add their own scheme,
 * condition, bill type or bill rows under ids no other case uses. Results are maps from template
 * id to bill ids, and left-out bills are checked through the service's private errorMsg.
 */
package kd.bos.servicehelper.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/** Which template prints which bill, from user setting, bill type, scheme and manage tool. */
class ServiceSettingRulesTest {
    static final long USER = 7301L;
    static final List<Object> BILLS = Arrays.asList(9301L, 9302L);

    @BeforeAll
    static void data() {
        // No per-case context is set, so every case runs as USER from here.
        RequestContext.set(RequestContext.create("svctenant", USER, 100L, Lang.zh_CN));
        DB.execute(DBRoute.basedata, "create table if not exists t_svcs_bill (fid bigint primary key, fbillno varchar(50),"
                + " fbillstatus varchar(1), fbilltypeid bigint, fcustomer varchar(100))");
        StringBuilder json = new StringBuilder("{");
        // Six forms share one table and differ only in id, each with bill status, bill type and
        // customer fields; svcs_plain has only the bill number, so no bill type applies to it.
        for (String f : new String[] {"svcs_user", "svcs_type", "svcs_scheme", "svcs_off", "svcs_merge", "svcs_audit"}) {
            json.append('"').append(f).append("\": {\"table\": \"t_svcs_bill\", \"kind\": \"bill\", \"billNo\": \"billno\",")
                    .append(" \"billStatus\": \"billstatus\", \"billType\": \"billtype\", \"fields\": {\"billno\": \"fbillno text\",")
                    .append(" \"billstatus\": \"fbillstatus combo\", \"billtype\": \"fbilltypeid basedata bos_billtype\",")
                    .append(" \"customer\": \"fcustomer text\"}},");
        }
        json.append("\"svcs_plain\": {\"table\": \"t_svcs_bill\", \"kind\": \"bill\", \"fields\": {\"billno\": \"fbillno text\"}}}");
        EntityMetadataCache.registerJson(json.toString());
        DB.execute(DBRoute.basedata, "delete from t_svcs_bill");
        // S-1 has status C, type 9351 and customer Acme; S-2 has status A, type 9352 and customer
        // Bolt.
        DB.execute(DBRoute.basedata, "insert into t_svcs_bill values (?,?,?,?,?)", new Object[] {9301L, "S-1", "C", 9351L, "Acme"});
        DB.execute(DBRoute.basedata, "insert into t_svcs_bill values (?,?,?,?,?)", new Object[] {9302L, "S-2", "A", 9352L, "Bolt"});
        // Type one names template svcs_tplA_no by number as its default; type two names none, so
        // its bill cannot be matched at the bill type level.
        DB.execute(DBRoute.basedata, "insert into t_bas_billtype (fid, fnumber, fname, fenable, fprintafteraudit,"
                + " fcontrolprintcount, fmaxprintcount, fdefprinttemplate) values (?,?,?,?,?,?,?,?)",
                new Object[] {9351L, "bt1", "Type one", "1", "0", "0", 0, "svcs_tplA_no"});
        DB.execute(DBRoute.basedata, "insert into t_bas_billtype (fid, fnumber, fname, fenable, fprintafteraudit,"
                + " fcontrolprintcount, fmaxprintcount) values (?,?,?,?,?,?,?)",
                new Object[] {9352L, "bt2", "Type two", "1", "0", "0", 0});
        // templates A, B enabled in the manage tool, C disabled, D not there (deleted)
        for (String t : new String[] {"A", "B", "C", "D"}) {
            // All four ids, D included, get metadata; only A, B and C get management tool rows
            // below.
            PrintMetadata tpl = new PrintMetadata();
            tpl.setId("svcs_tpl" + t);
            tpl.setKey("svcs_tpl" + t + "_no");
            MetadataDao.register(tpl);
        }
        // A is enabled for svcs_type, B is enabled and default for svcs_plain, and C is disabled
        // for svcs_off.
        manageRow(9361L, "svcs_tplA", "svcs_type", "1", false);
        manageRow(9362L, "svcs_tplB", "svcs_plain", "1", true);
        manageRow(9363L, "svcs_tplC", "svcs_off", "0", false);
    }

    static void manageRow(long id, String tplId, String formId, String enable, boolean isDefault) {
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, fenable, fisdefault)"
                + " values (?,?,?,?,?)", new Object[] {id, tplId, formId, enable, isDefault ? "1" : "0"});
    }

    static void scheme(long id, String formId, String defaultTemplate, String defaultPrinter) {
        // The scheme is stored as preferred and enabled, with its default template and printer.
        DB.execute(DBRoute.basedata, "insert into t_bas_printingscheme (fid, fbillformid, fispreference, fenable,"
                + " fdefaulttemplate, fdefaultprinter) values (?,?,?,?,?,?)",
                new Object[] {id, formId, "1", "1", defaultTemplate, defaultPrinter});
    }

    static void condition(long schemeId, long entryId, int type, String tplId, String customer) {
        // Compares customer with one value; a null customer stores no condition, as for a
        // catch-all row.
        String cond = customer == null ? null : "{\"filterRow\":[{\"fieldName\":\"customer\",\"compareType\":\"=\","
                + "\"value\":[{\"value\":\"" + customer + "\"}]}]}";
        // fseq is the entry id modulo 100: 9381 gives 81 and 9382 gives 82, so rows order by their
        // entry ids.
        DB.execute(DBRoute.basedata, "insert into t_bas_printingschemeentry (fid, fseq, fentryid, fischecked,"
                + " ffiltertemplateid, ffiltercondition, ffiltertype) values (?,?,?,?,?,?,?)",
                new Object[] {schemeId, (int) (entryId % 100), entryId, "1", tplId, cond, type});
    }

    static String message(PrintSettingService s) throws Exception {
        // the service keeps its reason for leaving bills out in errorMsg, which nothing public returns
        java.lang.reflect.Field f = PrintSettingService.class.getDeclaredField("errorMsg");
        f.setAccessible(true);
        return f.get(s).toString();
    }

    @Test
    void readPrintSettingMapsTheUsersTemplateToTheBills() {
        UserConfigServiceHelper.setSetting(USER, "svcs_user_printsetting", "{\"templateid\":\"svcs_tplA\"}");
        // The setting is stored under the form id plus _printsetting, and its template takes both
        // bills.
        Map<Object, List<Object>> jobs = PrintServiceHelper.readPrintSetting("svcs_user", String.valueOf(USER), BILLS);
        assertEquals(Collections.singletonMap("svcs_tplA", BILLS), jobs);
    }

    @Test
    void billTypeDefaultDecidesAndABillWithoutOneIsLeftOut() {
        // S-1's type names template A by number, which maps to svcs_tplA; S-2's type names none,
        // so S-2 is left out.
        Map<Object, List<Object>> jobs = new PrintSettingService("svcs_type", String.valueOf(USER)).getTemplateIdByPK(BILLS);
        assertEquals(Collections.singletonMap("svcs_tplA", Collections.singletonList(9301L)), jobs);
    }

    @Test
    void schemeConditionsDecideAndOtherTakesTheRest() {
        scheme(9371L, "svcs_scheme", "svcs_tplA", "printer-77");
        // The type 1 row sends Bolt's bill to B, and the type 2 row with no condition takes the
        // remaining bill to A.
        condition(9371L, 9381L, 1, "svcs_tplB", "Bolt");
        condition(9371L, 9382L, 2, "svcs_tplA", null);
        PrintSettingService s = new PrintSettingService("svcs_scheme", String.valueOf(USER));
        Map<Object, List<Object>> jobs = s.getTemplateIdByPK(BILLS);
        assertEquals(Collections.singletonList(9302L), jobs.get("svcs_tplB"));
        assertEquals(Collections.singletonList(9301L), jobs.get("svcs_tplA"));
        // the scheme's default template, not its default printer
        assertEquals("svcs_tplA", s.getDefaultTemplateId());
    }

    @Test
    void twoConditionsOnOneTemplatePrintBothTheirBills() {
        scheme(9372L, "svcs_merge", "svcs_tplA", null);
        // Both conditions name B, so their bills join one list under B.
        condition(9372L, 9383L, 1, "svcs_tplB", "Acme");
        condition(9372L, 9384L, 1, "svcs_tplB", "Bolt");
        Map<Object, List<Object>> jobs = new PrintSettingService("svcs_merge", String.valueOf(USER)).getTemplateIdByPK(BILLS);
        assertEquals(Collections.singletonMap("svcs_tplB", BILLS), jobs);
    }

    @Test
    void manageToolDefaultTakesOnlyThePrintableBills() throws Exception {
        // Type three has print-after-audit set; S-3 with status C is printable and S-4 with status
        // A is not.
        DB.execute(DBRoute.basedata, "insert into t_bas_billtype (fid, fnumber, fname, fenable, fprintafteraudit,"
                + " fcontrolprintcount, fmaxprintcount) values (?,?,?,?,?,?,?)",
                new Object[] {9353L, "bt3", "Type three", "1", "1", "0", 0});
        DB.execute(DBRoute.basedata, "insert into t_svcs_bill values (?,?,?,?,?)", new Object[] {9303L, "S-3", "C", 9353L, "Acme"});
        DB.execute(DBRoute.basedata, "insert into t_svcs_bill values (?,?,?,?,?)", new Object[] {9304L, "S-4", "A", 9353L, "Bolt"});
        manageRow(9364L, "svcs_tplB", "svcs_audit", "1", true);
        PrintSettingService s = new PrintSettingService("svcs_audit", String.valueOf(USER));
        Map<Object, List<Object>> jobs = s.getTemplateIdByPK(Arrays.asList(9303L, 9304L));
        // Only S-3 goes to B, and the kept message names S-4.
        assertEquals(Collections.singletonMap("svcs_tplB", Collections.singletonList(9303L)), jobs);
        assertTrue(message(s).contains("S-4"), message(s));
    }

    @Test
    void manageToolDefaultDecidesWithoutBillTypes() {
        // svcs_plain has no bill type field, so its default row for B takes both bills.
        Map<Object, List<Object>> jobs = new PrintSettingService("svcs_plain", String.valueOf(USER)).getTemplateIdByPK(BILLS);
        assertEquals(Collections.singletonMap("svcs_tplB", BILLS), jobs);
    }

    @Test
    void disabledOrDeletedTemplateLeavesTheBillsOutWithItsMessage() throws Exception {
        UserConfigServiceHelper.setSetting(USER, "svcs_off_printsetting", "{\"templateid\":\"svcs_tplC\"}");
        // C's management row is disabled, so no bill maps and the message uses the disabled
        // wording.
        PrintSettingService off = new PrintSettingService("svcs_off", String.valueOf(USER));
        assertTrue(off.getTemplateIdByPK(BILLS).isEmpty());
        assertTrue(message(off).contains("禁用"), message(off));
        UserConfigServiceHelper.setSetting(USER, "svcs_off_printsetting", "{\"templateid\":\"svcs_tplD\"}");
        // D has no management row, so again nothing maps, and the message uses the deleted
        // wording.
        PrintSettingService gone = new PrintSettingService("svcs_off", String.valueOf(USER));
        assertTrue(gone.getTemplateIdByPK(BILLS).isEmpty());
        assertTrue(message(gone).contains("删除"), message(gone));
    }
}
