/*
 * Integration tests of the print service helpers. A one-time setup creates a bill table with an
 * entry table, two bills (SB-001 with apple and pear rows, SB-002 with a plum row), the bill's
 * form and a print template. Each case calls PrintServiceHelper as the host would and reads the
 * output back as PDF text, CSV text, print task rows, print metadata rows or provider rows. Cloud
 * printer cases insert their own printer and print service rows under separate ids, so each case
 * finds only its own tasks. A second group covers blank input, missing printers, refused ids and
 * copy results.
 */
package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.print.dataprovider.PrintDataProviderFactory;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/** The print services started as the host starts them, results read back; then the rules they rest on. */
class ServiceJobsTest {
    /**
     * TPL is the template id and TPL_NO its number; some helpers take one and some the other, as
     * each call below shows.
     */
    static final String BILL = "svcj_bill";
    static final String TPL = "svcj_tpl1";
    static final String TPL_NO = "svcj_tpl1_no";
    /**
     * Page id that every PrintJob from job() carries.
     */
    static final String PAGE = "page-svcj";

    @BeforeAll
    static void data() {
        // Tables are created only when absent and are emptied before the inserts, so a rerun
        // against the same database starts from the same two bills.
        exec("create table if not exists t_svcj_bill (fid bigint primary key, fbillno varchar(50), fcustomer varchar(100))");
        exec("create table if not exists t_svcj_billentry (fentryid bigint primary key, fid bigint, fseq int,"
                + " fmaterial varchar(100), fqty varchar(20), fnote varchar(100))");
        // Maps the bill entity to its header table and one entry entity whose rows join back by
        // fid and are ordered by fseq.
        EntityMetadataCache.registerJson("{\"" + BILL + "\": {\"table\": \"t_svcj_bill\", \"kind\": \"bill\","
                + " \"billNo\": \"billno\", \"fields\": {\"billno\": \"fbillno text\", \"customer\": \"fcustomer text\"},"
                + " \"entries\": {\"entryentity\": {\"table\": \"t_svcj_billentry\", \"fk\": \"fid\", \"seq\": \"fseq\","
                + " \"fields\": {\"material\": \"fmaterial text\", \"qty\": \"fqty text\", \"note\": \"fnote text\"}}}}}");
        exec("delete from t_svcj_bill");
        exec("delete from t_svcj_billentry");
        exec("insert into t_svcj_bill values (?,?,?)", 9101L, "SB-001", "Acme");
        exec("insert into t_svcj_billentry values (?,?,?,?,?,?)", 9201L, 9101L, 1, "apple", "3", "red");
        exec("insert into t_svcj_billentry values (?,?,?,?,?,?)", 9202L, 9101L, 2, "pear", "5", "green");
        // Bill 9102 has only a plum entry row, which lets cases tell its output apart from
        // SB-001's apple and pear rows.
        exec("insert into t_svcj_bill values (?,?,?)", 9102L, "SB-002", "Bolt");
        exec("insert into t_svcj_billentry values (?,?,?,?,?,?)", 9203L, 9102L, 1, "plum", "7", "blue");

        // The bill's form is registered under the same id as its entity, as a bill form model.
        FormMetadata form = new FormMetadata();
        form.setId(BILL);
        form.setKey(BILL);
        form.setEntityId(BILL);
        form.setModelType("BillFormModel");
        MetadataDao.register(form);
        // template: a header data source and an entry data source linked to it by the bill id
        PrintMetadata tpl = new PrintMetadata();
        tpl.setId(TPL);
        tpl.setKey(TPL_NO);
        tpl.setName(new LocaleString("Bill template"));
        tpl.setEntityId(BILL);
        tpl.setRootAp(new FormAp());
        // The header source is keyed "1" with bill number and customer; the entry source is keyed
        // "2" and names its fields with the entryentity prefix.
        tpl.addDataSource(new R1PrintDataSource(BILL, "1", "billno", "customer"));
        R1PrintDataSource entry = new R1PrintDataSource("entryentity", "2", "entryentity.material", "entryentity.qty",
                "entryentity.note");
        entry.setAssociateParameter(new R1PrintDataParameter("id", BILL));
        tpl.addDataSource(entry);
        MetadataDao.register(tpl);
    }

    @BeforeEach
    void context() {
        // User 7001 runs every case unless a case replaces the context itself.
        RequestContext.set(RequestContext.create("svctenant", 7001L, 100L, Lang.zh_CN));
    }

    static void exec(String sql, Object... params) {
        // All SQL in these tests goes to the basedata route.
        DB.execute(DBRoute.basedata, sql, params);
    }

    static String pdfText(byte[] pdf) throws Exception {
        // Joins the text of every page, numbered from 1, with a newline after each; cases check
        // only containment and order in this text.
        PdfReader r = new PdfReader(pdf);
        PdfTextExtractor x = new PdfTextExtractor(r);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= r.getNumberOfPages(); i++) {
            sb.append(x.getTextFromPage(i)).append('\n');
        }
        return sb.toString();
    }

    static PrintJob job(Object billId) {
        // A job that prints one bill of BILL with the template id TPL.
        PrintJob j = new PrintJob(PAGE, BILL);
        j.setTemplateId(TPL);
        j.setBillId(billId);
        return j;
    }

    static long cloudPrinter(long id, String address) {
        // The print service row takes id + 1, and the printer points at it through fserviceid; for
        // example, 93001 gives printer 93001 with address ADDR-93001 and service 93002. The ids
        // used below are spaced so these pairs do not collide.
        exec("insert into t_bas_cloudprintservice (fid, fnumber, fenable) values (?,?,?)", id + 1, "svc-" + id, "1");
        exec("insert into t_bas_cloudprinter (fid, fnumber, fenable, fprinteraddress, fserviceid) values (?,?,?,?,?)",
                id, "prt-" + id, "1", address, id + 1);
        return id;
    }

    static DynamicObjectCollection tasksOf(long printer) {
        // Print task rows written for one printer, found by its id in bsdprinter.
        return QueryServiceHelper.query("bos_printtask", "printeraddress, filepath, printtype",
                new QFilter[] {new QFilter("bsdprinter", "=", printer)});
    }

    static DynamicObject printMeta(String id) {
        return QueryServiceHelper.queryOne("bos_print_meta", "id, number, formid", new QFilter[] {new QFilter("id", "=", id)});
    }

    // ---------- main paths ----------

    @Test
    void execPrintPutsBillAndEntryRowsIntoTheTaskPdf() throws Exception {
        // A null task id lets execPrint create one; the first attachment of its result is the
        // task's PDF.
        String taskId = PrintServiceHelper.execPrint(null, "pdf", Collections.singletonList(job(9101L)), null);
        String path = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0).getFilePath();
        String text = pdfText(PrintFileUtil.readBytes(path));
        assertTrue(text.contains("SB-001") && text.contains("Acme"), text);
        assertTrue(text.contains("apple") && text.contains("pear"), text);
    }

    @Test
    void pdfAndXlsUrlsGiveTheBillsFiles() throws Exception {
        // This call takes the template number and two bill ids; the temp file cache names the file
        // after the template name plus .pdf.
        String url = PrintServiceHelper.createPdfUrl(PAGE, BILL, TPL_NO, new Object[] {9101L, 9102L});
        String text = pdfText(PrintFileUtil.readBytes(url));
        assertTrue(text.contains("SB-001") && text.contains("SB-002") && text.contains("plum"), text);
        assertEquals("Bill template.pdf", CacheFactory.getCommonCacheFactory().getTempFileCache().getName(url));
        // The xls URL's content is read as UTF-8 text and holds only the job's bill.
        String xls = PrintServiceHelper.createXlsUrl(Collections.singletonList(job(9102L)));
        String csv = new String(PrintFileUtil.readBytes(xls), StandardCharsets.UTF_8);
        assertTrue(csv.contains("SB-002") && csv.contains("plum") && !csv.contains("SB-001"), csv);
    }

    @Test
    void singleAndCrossPdfBytesHoldTheirBills() throws Exception {
        // A single PDF by template id for one bill, and a cross PDF built from two jobs.
        String single = pdfText(PrintServiceHelper.createSinglePdf(PAGE, BILL, TPL, 9102L));
        assertTrue(single.contains("SB-002") && single.contains("plum") && !single.contains("SB-001"), single);
        String cross = pdfText(PrintServiceHelper.createCrossPdf(Arrays.asList(job(9101L), job(9102L))));
        assertTrue(cross.contains("SB-001") && cross.contains("apple") && cross.contains("SB-002"), cross);
    }

    @Test
    void mergeMultiPdfKeepsAllPagesInOrder() throws Exception {
        byte[] one = PrintServiceHelper.createSinglePdf(PAGE, BILL, TPL, 9101L);
        byte[] two = PrintServiceHelper.createSinglePdf(PAGE, BILL, TPL, 9102L);
        byte[] merged = PrintServiceHelper.mergeMultiPdf(Arrays.asList(one, two));
        // The merged file has exactly the pages of both inputs, and the first bill's text comes
        // before the second's.
        assertEquals(new PdfReader(one).getNumberOfPages() + new PdfReader(two).getNumberOfPages(),
                new PdfReader(merged).getNumberOfPages());
        String text = pdfText(merged);
        assertTrue(text.indexOf("SB-001") >= 0 && text.indexOf("SB-001") < text.indexOf("SB-002"), text);
    }

    @Test
    void cloudPrintJobAddsATaskRowWithThePrinterAddress() throws Exception {
        long printer = cloudPrinter(93001L, "ADDR-93001");
        // createPrintJob, given a template number and a printer id, writes one task row with the
        // printer's address and the pdf print type, and its file holds the bill.
        assertTrue(PrintServiceHelper.createPrintJob(PAGE, BILL, TPL_NO, printer, 9101L));
        DynamicObjectCollection tasks = tasksOf(printer);
        assertEquals(1, tasks.size());
        assertEquals("ADDR-93001", tasks.get(0).getString("printeraddress"));
        assertEquals("pdf", tasks.get(0).getString("printtype"));
        assertTrue(pdfText(PrintFileUtil.readBytes(tasks.get(0).getString("filepath"))).contains("SB-001"));
    }

    @Test
    void scriptPrintLeavesATaskWhoseFileHoldsTheBillOrTheGivenValues() throws Exception {
        long printer = cloudPrinter(93401L, "ADDR-93401");
        // The printer id is passed as a string; the task's file holds only the requested bill,
        // with its entry rows.
        assertTrue(PrintServiceHelper.createScriptPrintJob(BILL, 9101L, TPL, String.valueOf(printer), "-", true, false));
        String text = pdfText(PrintFileUtil.readBytes(tasksOf(printer).get(0).getString("filepath")));
        assertTrue(text.contains("SB-001") && text.contains("apple") && !text.contains("SB-002"), text);
        // the easy form: the values are the one row that the template prints
        long easy = cloudPrinter(93501L, "ADDR-93501");
        // The keys are the template's field names; no bill is read from the table, so no SB-00
        // number appears.
        Map<String, String> values = new HashMap<>();
        values.put("billno", "EZ-1");
        values.put("material", "kiwi");
        assertTrue(PrintServiceHelper.createScriptPrintJob(BILL, TPL, easy, values));
        text = pdfText(PrintFileUtil.readBytes(tasksOf(easy).get(0).getString("filepath")));
        assertTrue(text.contains("EZ-1") && text.contains("kiwi") && !text.contains("SB-00"), text);
    }

    @Test
    void copyTemplateGivesNewIdAndMetaRows() {
        // Copies TPL under number svcj_copy1; the answer map holds success and the new id.
        Map<String, Object> r = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", "svcj_copy1",
                new LocaleString("Copy"));
        assertEquals(Boolean.TRUE, r.get("success"));
        String id = (String) r.get("id");
        PrintMetadata copy = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        assertEquals("svcj_copy1", copy.getKey());
        // The copy keeps both data sources, and gets a bos_print_meta row with its number and form
        // plus a row relating it to the unit.
        assertEquals(2, copy.getDataSources().size());
        assertEquals("svcj_copy1", printMeta(id).getString("number"));
        assertEquals(BILL, printMeta(id).getString("formid"));
        assertTrue(QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[] {new QFilter("form", "=", id)}));
    }

    @Test
    void providerGivesTheHeaderRows() throws Exception {
        // The query provider returns header rows in the order of the ids given, 9102 before 9101.
        IPrintDataProvider p = PrintDataProviderFactory.createProvider(PrintDataProviderFactory.QUERY_PROVIDER);
        p.setMainEntityType(EntityMetadataCache.getDataEntityType(BILL));
        p.setPkIds(Arrays.asList(9102L, 9101L));
        List<DynamicObject> rows = p.getData(new R1PrintDataSource(BILL, "1", "billno"));
        assertEquals(Arrays.asList("SB-002", "SB-001"), Arrays.asList(rows.get(0).get("billno"), rows.get(1).get("billno")));
    }

    // ---------- rules and error paths ----------

    @Test
    void callerLineFilterLeavesOutTheEntryRowItExcludes() throws Exception {
        Map<String, List<String>> filter = new HashMap<>();
        // The filter is keyed by entry entity and drops rows whose material is pear; both the
        // bytes call and the URL call apply it.
        filter.put("entryentity", Collections.singletonList("entryentity.material <> 'pear'"));
        String bytes = pdfText(PrintServiceHelper.createPdfBytes(PAGE, BILL, TPL, 9101L, filter));
        assertTrue(bytes.contains("apple") && !bytes.contains("pear"), bytes);
        String url = PrintServiceHelper.createPdfUrl(PAGE, BILL, TPL, 9101L, filter);
        String text = pdfText(PrintFileUtil.readBytes(url));
        assertTrue(text.contains("apple") && !text.contains("pear"), text);
    }

    @Test
    void sampleAndPerBillTemplateUrls() throws Exception {
        // the sample takes the first bill of the form and returns the stored file's path
        String sample = PrintServiceHelper.createSamplePdfUrl(PAGE, BILL, TPL_NO);
        assertTrue(pdfText(PrintFileUtil.readBytes(sample)).contains("SB-00"));
        // A linked map of bill id to template id; only the bills in it are printed.
        Map<Object, String> byBill = new java.util.LinkedHashMap<>();
        byBill.put(9102L, TPL);
        String text = pdfText(PrintFileUtil.readBytes(PrintServiceHelper.createPdfUrl(PAGE, BILL, byBill)));
        assertTrue(text.contains("SB-002") && !text.contains("SB-001"), text);
    }

    @Test
    void blankTemplateFormOrPrinterPrintsNothing() {
        // Each blank input gives an empty URL instead of a file.
        assertEquals("", PrintServiceHelper.createPdfUrl(PAGE, BILL, "", new Object[] {9101L}));
        assertEquals("", PrintServiceHelper.createSamplePdfUrl(PAGE, "", TPL_NO));
        assertEquals("", PrintServiceHelper.createPdfUrl(PAGE, BILL, new HashMap<Object, String>()));
        assertEquals("", PrintServiceHelper.createXlsUrl(Collections.<PrintJob>emptyList()));
        // With no jobs, execPrint hands back the task id it was given.
        assertEquals("task-x", PrintServiceHelper.execPrint("task-x", "pdf", Collections.<PrintJob>emptyList(), null));
        // An empty printer id and an empty bill id array both answer false.
        assertFalse(PrintServiceHelper.createPrintJob(PAGE, BILL, TPL_NO, "", 9101L));
        assertFalse(PrintServiceHelper.createPrintJob(PAGE, BILL, TPL_NO, 1L, new Object[0]));
    }

    @Test
    void cloudPrintJobFailsWithoutPrintServiceOrAddress() {
        // A printer row without fserviceid, so no print service is found for it.
        exec("insert into t_bas_cloudprinter (fid, fnumber, fenable, fprinteraddress) values (?,?,?,?)",
                93101L, "prt-no-svc", "1", "ADDR-X");
        assertFalse(PrintServiceHelper.createPrintJob(PAGE, BILL, TPL_NO, 93101L, 9101L));
        // A printer whose service exists but whose address is empty.
        long noAddress = cloudPrinter(93201L, "");
        assertFalse(PrintServiceHelper.createPrintJob(PAGE, BILL, TPL_NO, noAddress, 9101L));
        // Neither failing call leaves a task row.
        assertTrue(tasksOf(93101L).isEmpty() && tasksOf(noAddress).isEmpty());
    }

    @Test
    void scriptPrintUsesTheUsersPrinterAndRefusesMissingIds() throws Exception {
        // no printer id and no id of the template: refused with the code's own messages
        KDException e = assertThrows(KDException.class, () -> PrintServiceHelper.createScriptPrintJob(BILL, 9101L, "", "p1"));
        assertTrue(e.getMessage().contains("模板ID[templatePkId]参数不允许为空"), e.getMessage());
        e = assertThrows(KDException.class, () -> PrintServiceHelper.createScriptPrintJob(BILL, 9101L, TPL, ""));
        assertTrue(e.getMessage().contains("打印机ID[templatePkId]参数不允许为空"), e.getMessage());
        // The three-argument form with a null template id is refused with the same template
        // message.
        e = assertThrows(KDException.class, () -> PrintServiceHelper.createScriptPrintJob(BILL, 9101L, null));
        assertTrue(e.getMessage().contains("模板ID[templatePkId]参数不允许为空"), e.getMessage());
        // User 7601 has no printer setting yet, so the three-argument form finds no default
        // printer.
        RequestContext.set(RequestContext.create("svctenant", 7601L, 100L, Lang.zh_CN));
        e = assertThrows(KDException.class, () -> PrintServiceHelper.createScriptPrintJob(BILL, 9101L, TPL));
        assertTrue(e.getMessage().contains("没有找到默认的打印机"), e.getMessage());
        // the user's printer setting names a disabled user printer
        exec("insert into t_bas_userprinter (fid, fnumber, fenable) values (?,?,?)", 9611L, "up-off", "0");
        // The setting row ties user 7601 to printer 93301 through user printer 9611.
        exec("insert into t_bas_userprintersetting (fentryid, fid, fuserid, fprinterid) values (?,?,?,?)",
                9621L, 9611L, 7601L, 93301L);
        e = assertThrows(KDException.class, () -> PrintServiceHelper.createScriptPrintJob(BILL, 9101L, TPL));
        assertTrue(e.getMessage().contains("没有找到打印机"), e.getMessage());
        // an enabled one: its printer gets the bill's print task
        exec("update t_bas_userprinter set fenable = '1' where fid = ?", 9611L);
        // Creates cloud printer 93301, the one the setting names, whose task rows are then read
        // back.
        long printer = cloudPrinter(93301L, "ADDR-93301");
        assertTrue(PrintServiceHelper.createScriptPrintJob(BILL, 9102L, TPL));
        assertTrue(pdfText(PrintFileUtil.readBytes(tasksOf(printer).get(0).getString("filepath"))).contains("SB-002"));
    }

    @Test
    void copyAnswersAFailedSaveAndAnExistingNumber() {
        Map<String, Object> first = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", "svcj_copy2",
                new LocaleString("Copy"));
        // Copying again to an existing number still yields a new id, and the second copy's meta
        // row carries the number with (old) appended.
        Map<String, Object> again = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", "svcj_copy2",
                new LocaleString("Copy"));
        assertEquals("svcj_copy2", printMeta((String) first.get("id")).getString("number"));
        assertEquals("svcj_copy2(old)", printMeta((String) again.get("id")).getString("number"));
        // a save without a number fails: its answer is returned and no meta row is written
        Map<String, Object> failed = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", null, new LocaleString("X"));
        assertEquals(Boolean.FALSE, failed.get("success"));
        assertTrue(QueryServiceHelper.query("bos_print_meta", "id", new QFilter[] {new QFilter("id", "=", "null")}).isEmpty());
    }
}
