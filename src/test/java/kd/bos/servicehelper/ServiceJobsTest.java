package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.print.PrintJob;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/** Jobs SERVICE-1..8: print services run through the stand-in host, results read back. */
class ServiceJobsTest {
    static final String BILL = "svcj_bill";
    static final String TPL = "svcj_tpl1";
    static final String TPL_NO = "svcj_tpl1_no";

    @BeforeAll
    static void data() {
        DB.execute(DBRoute.basedata, "create table if not exists t_svcj_bill (fid bigint primary key, fbillno varchar(50),"
                + " fcustomer varchar(100))");
        DB.execute(DBRoute.basedata, "create table if not exists t_svcj_billentry (fentryid bigint primary key, fid bigint,"
                + " fseq int, fmaterial varchar(100), fqty varchar(20), fnote varchar(100))");
        EntityMetadataCache.registerJson("{\"" + BILL + "\": {\"table\": \"t_svcj_bill\", \"kind\": \"bill\","
                + " \"billNo\": \"billno\", \"fields\": {\"billno\": \"fbillno text\", \"customer\": \"fcustomer text\"},"
                + " \"entries\": {\"entryentity\": {\"table\": \"t_svcj_billentry\", \"fk\": \"fid\", \"seq\": \"fseq\","
                + " \"fields\": {\"material\": \"fmaterial text\", \"qty\": \"fqty text\", \"note\": \"fnote text\"}}}}}");
        DB.execute(DBRoute.basedata, "delete from t_svcj_bill");
        DB.execute(DBRoute.basedata, "delete from t_svcj_billentry");
        DB.execute(DBRoute.basedata, "insert into t_svcj_bill values (?,?,?)", new Object[] {9101L, "SB-001", "Acme"});
        DB.execute(DBRoute.basedata, "insert into t_svcj_billentry values (?,?,?,?,?,?)",
                new Object[] {9201L, 9101L, 1, "apple", "3", "red"});
        DB.execute(DBRoute.basedata, "insert into t_svcj_billentry values (?,?,?,?,?,?)",
                new Object[] {9202L, 9101L, 2, "pear", "5", "green"});
        DB.execute(DBRoute.basedata, "insert into t_svcj_bill values (?,?,?)", new Object[] {9102L, "SB-002", "Bolt"});
        DB.execute(DBRoute.basedata, "insert into t_svcj_billentry values (?,?,?,?,?,?)",
                new Object[] {9203L, 9102L, 1, "plum", "7", "blue"});

        FormMetadata form = new FormMetadata();
        form.setId(BILL);
        form.setKey(BILL);
        form.setEntityId(BILL);
        form.setModelType("BillFormModel");
        MetadataDao.register(form);

        PrintMetadata tpl = new PrintMetadata();
        tpl.setId(TPL);
        tpl.setKey(TPL_NO);
        tpl.setName(new LocaleString("Bill template"));
        tpl.setEntityId(BILL);
        tpl.setRootAp(new FormAp());
        tpl.addDataSource(new R1PrintDataSource(BILL, "1", "billno", "customer"));
        R1PrintDataSource entry = new R1PrintDataSource("entryentity", "2", "entryentity.material", "entryentity.qty",
                "entryentity.note");
        entry.setAssociateParameter(new R1PrintDataParameter("id", BILL));
        tpl.addDataSource(entry);
        MetadataDao.register(tpl);
    }

    @BeforeEach
    void context() {
        RequestContext.set(RequestContext.create("svctenant", 7001L, 100L, Lang.zh_CN));
    }

    static String pdfText(byte[] pdf) throws Exception {
        PdfReader r = new PdfReader(pdf);
        StringBuilder sb = new StringBuilder();
        PdfTextExtractor x = new PdfTextExtractor(r);
        for (int i = 1; i <= r.getNumberOfPages(); i++) {
            sb.append(x.getTextFromPage(i)).append('\n');
        }
        return sb.toString();
    }

    static PrintJob job(Object billId) {
        PrintJob j = new PrintJob("page-svcj", BILL);
        j.setTemplateId(TPL);
        j.setBillId(billId);
        return j;
    }

    @Test
    void execPrintPutsBillAndEntryRowsIntoTheTaskPdf() throws Exception {
        String taskId = PrintServiceHelper.execPrint(null, "pdf", new ArrayList<>(Collections.singletonList(job(9101L))), null);
        PrtTaskResult result = PrtTaskResultServiceHelper.getPrtResult(taskId);
        String text = pdfText(PrintFileUtil.readBytes(result.getAttach().get(0).getFilePath()));
        System.out.println(text);
        assertTrue(text.contains("SB-001") && text.contains("Acme"), text);
        assertTrue(text.contains("apple") && text.contains("pear"), text);
    }

    @Test
    void createPdfUrlAndXlsUrlGiveReadableFiles() throws Exception {
        String url = PrintServiceHelper.createPdfUrl("page-svcj", BILL, TPL_NO, new Object[] {9101L});
        String text = pdfText(PrintFileUtil.readBytes(url));
        assertTrue(text.contains("SB-001") && text.contains("pear"), text);
        String xls = PrintServiceHelper.createXlsUrl(Collections.singletonList(job(9101L)));
        String csv = new String(PrintFileUtil.readBytes(xls), java.nio.charset.StandardCharsets.UTF_8);
        System.out.println(url + " " + xls + "\n" + csv);
        assertTrue(csv.contains("SB-001") && csv.contains("apple"), csv);
    }

    @Test
    void lineFilterLeavesOutTheExcludedEntryRow() throws Exception {
        java.util.Map<String, List<String>> filter = new java.util.HashMap<>();
        filter.put("entryentity", Collections.singletonList("entryentity.material <> 'pear'"));
        String text = pdfText(PrintServiceHelper.createPdfBytes("page-svcj", BILL, TPL, 9101L, filter));
        System.out.println(text);
        assertTrue(text.contains("apple"), text);
        assertFalse(text.contains("pear"), text);
    }

    @Test
    void singleAndCrossPdfBytesHoldTheirBills() throws Exception {
        String single = pdfText(PrintServiceHelper.createSinglePdf("page-svcj", BILL, TPL, 9102L));
        assertTrue(single.contains("SB-002") && single.contains("plum") && !single.contains("SB-001"), single);
        String cross = pdfText(PrintServiceHelper.createCrossPdf(java.util.Arrays.asList(job(9101L), job(9102L))));
        assertTrue(cross.contains("SB-001") && cross.contains("apple") && cross.contains("SB-002"), cross);
    }

    @Test
    void mergeMultiPdfKeepsAllPages() throws Exception {
        byte[] one = PrintServiceHelper.createSinglePdf("page-svcj", BILL, TPL, 9101L);
        byte[] two = PrintServiceHelper.createSinglePdf("page-svcj", BILL, TPL, 9102L);
        byte[] merged = PrintServiceHelper.mergeMultiPdf(java.util.Arrays.asList(one, two));
        assertEquals(new PdfReader(one).getNumberOfPages() + new PdfReader(two).getNumberOfPages(),
                new PdfReader(merged).getNumberOfPages());
        String text = pdfText(merged);
        assertTrue(text.indexOf("SB-001") < text.indexOf("SB-002") && text.indexOf("SB-001") >= 0, text);
    }

    static long cloudPrinter(long id, String address) {
        DB.execute(DBRoute.basedata, "insert into t_bas_cloudprintservice (fid, fnumber, fenable) values (?,?,?)",
                new Object[] {id + 1, "svc-" + id, "1"});
        DB.execute(DBRoute.basedata, "insert into t_bas_cloudprinter (fid, fnumber, fenable, fprinteraddress, fserviceid)"
                + " values (?,?,?,?,?)", new Object[] {id, "prt-" + id, "1", address, id + 1});
        return id;
    }

    @Test
    void createPrintJobAddsATaskRowWithThePrinterAddress() throws Exception {
        long printer = cloudPrinter(93001L, "ADDR-93001");
        assertTrue(PrintServiceHelper.createPrintJob("page-svcj", BILL, TPL_NO, printer, 9101L));
        kd.bos.dataentity.entity.DynamicObjectCollection tasks = QueryServiceHelper.query("bos_printtask",
                "printeraddress, filepath, serviceid, printtype",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bsdprinter", "=", printer)});
        assertEquals(1, tasks.size());
        assertEquals("ADDR-93001", tasks.get(0).getString("printeraddress"));
        assertEquals("pdf", tasks.get(0).getString("printtype"));
        String text = pdfText(PrintFileUtil.readBytes(tasks.get(0).getString("filepath")));
        assertTrue(text.contains("SB-001"), text);
    }

    @Test
    void copyPrintMetadataSavesNewTemplateAndMetaRows() {
        java.util.Map<String, Object> r = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", "svcj_copy",
                new LocaleString("Copy"));
        System.out.println(r);
        assertEquals(Boolean.TRUE, r.get("success"));
        String id = (String) r.get("id");
        kd.bos.metadata.form.PrintMetadata copy = (kd.bos.metadata.form.PrintMetadata) MetadataDao.readMeta(id,
                kd.bos.metadata.dao.MetaCategory.Form);
        assertEquals("svcj_copy", copy.getKey());
        assertEquals(2, copy.getDataSources().size());
        kd.bos.dataentity.entity.DynamicObject meta = QueryServiceHelper.queryOne("bos_print_meta", "number, formid, type",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", id)});
        System.out.println(meta);
        assertEquals("svcj_copy", meta.getString("number"));
        assertTrue(QueryServiceHelper.exists("bos_devportal_unitrelform",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("form", "=", id)}));
        java.util.Map<String, Object> r2 = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", "svcj_copy",
                new LocaleString("Copy"));
        System.out.println(r2);
        java.util.Map<String, Object> r3 = PrintServiceHelper.copyPrintMetadata(TPL, "app1", "unit1", null,
                new LocaleString("Copy"));
        System.out.println(r3);
        System.out.println(QueryServiceHelper.query("bos_print_meta", "id, number", null));
    }
}
