/*
 * Tests the grid and list PDF exporters end to end. Each test builds columns, rows, a
 * column-setting map and a paper setting, calls export, then reads the file behind the returned
 * URL and searches the text extracted from it. hostContext runs before every test: it installs the
 * request context and registers the entity metadata that the list exporter looks up. The static
 * helpers build those inputs, and ExportRulesTest reuses them through static imports. Every check
 * is a substring test on the whole document text, so it proves that text is present or absent, not
 * where it appears.
 */
package kd.bos.mvc.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.lang.Lang;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.print.core.ctrl.print.util.PdfWaterMarkUtil;
import kd.bos.svc.util.print.PrintFileUtil;

/** The two PDF exports, started as the host starts them, read back from the PDF behind the returned URL. */
class ExportJobsTest {

    /**
     * Entity id registered in hostContext and passed to the list exporter; ExportRulesTest imports
     * it as well.
     */
    static final String ENTITY = "exp_saleorder";

    @BeforeEach
    void hostContext() {
        // The user name set here is what the grid test expects to find in the PDF text, and what
        // the footer-flag test in ExportRulesTest expects to be missing.
        RequestContext rc = RequestContext.create("tenant", 1001L, 100L, Lang.zh_CN);
        rc.setUserName("tester");
        RequestContext.set(rc);
        // Each field maps to a column description string; the keys cost, amount, remark and ptime
        // are the list-column keys the tests use.
        EntityMetadataCache.registerJson("{\"" + ENTITY + "\":{\"table\":\"t_exp_saleorder\",\"fields\":{"
                + "\"billno\":\"fbillno text\",\"customer\":\"fcustomerid basedata bd_customer\","
                + "\"amount\":\"famount decimal\",\"cost\":\"fcost decimal\",\"remark\":\"fremark text\","
                + "\"ptime\":\"fptime int\"}}}");
    }

    /** Text of every page of the PDF that the URL reads back. */
    static String pdfText(String url) throws Exception {
        // Asserting non-null here gives a readable failure naming the URL instead of an error
        // thrown inside PdfReader.
        byte[] bytes = PrintFileUtil.readBytes(url);
        assertNotNull(bytes, "the URL reads back a file: " + url);
        PdfReader reader = new PdfReader(bytes);
        StringBuilder sb = new StringBuilder();
        // PDF pages are numbered from 1, so the loop runs up to and including getNumberOfPages;
        // the newline keeps the last word of one page from joining the first word of the next.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            sb.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
        }
        return sb.toString();
    }

    static void assertHasAll(String text, String... parts) {
        for (String part : parts) {
            // contains is a plain substring match, so a short expected value can also be satisfied
            // by a longer text that happens to contain it.
            assertTrue(text.contains(part), "PDF text lacks '" + part + "':\n" + text);
        }
    }

    static ReportColumn reportColumn(String key, String caption) {
        // Every report column is typed "text", so the string values from reportRows are printed as
        // given.
        return new ReportColumn(key, "text", new LocaleString(caption));
    }

    static ReportColumnGroup group(String caption, AbstractReportColumn... children) {
        ReportColumnGroup g = new ReportColumnGroup();
        g.setCaption(new LocaleString(caption));
        g.setTextAlign("center");
        // Children keep the given order, and since they are AbstractReportColumn a group may
        // itself contain groups, which is how the multi-level headers are built.
        g.getChildren().addAll(Arrays.asList(children));
        return g;
    }

    /** Report rows: keys[i] = values[r][i]. */
    static DynamicObjectCollection reportRows(String[] keys, String[][] values) {
        // Each values row must have at least keys.length entries, otherwise v[i] throws
        // ArrayIndexOutOfBoundsException.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("exp_salesreport"), null);
        for (String[] v : values) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < keys.length; i++) {
                row.set(keys[i], v[i]);
            }
        }
        return rows;
    }

    /**
     * One entry of a "cwg" width list, pairing a column key with its width.
     */
    static Map<String, Object> width(String colId, Object width) {
        Map<String, Object> m = new HashMap<>();
        m.put("colId", colId);
        m.put("width", width);
        return m;
    }

    static ListColumn listColumn(ListColumn c, String key, String caption) {
        // The key serves as both list field key and field name and keeps its dots, while the "cw"
        // width and "cv" visibility maps in the tests use the dotted key with '_' in place of '.'.
        c.setListFieldKey(key);
        c.setFieldName(key);
        c.setCaption(new LocaleString(caption));
        c.setTextAlign("left");
        return c;
    }

    /**
     * One rule set with a single entry: the given main org and a rule marking the field
     * unreadable; the jobs test passes a null org, the rules test a real org id.
     */
    static FieldControlRules cannotRead(Long orgId, String field) {
        FieldControlRule rule = new FieldControlRule();
        rule.getCanNotReadFields().add(field);
        FieldControlRuleDto dto = new FieldControlRuleDto();
        dto.setMainOrgId(orgId);
        dto.setFieldControlRule(rule);
        FieldControlRules rules = new FieldControlRules();
        rules.getFieldControlRuleDtos().add(dto);
        return rules;
    }

    @Test
    void reportGridWithTwoLevelHeaderBecomesPdfAtTempUrl() throws Exception {
        ReportColumn no = reportColumn("billno", "Number");
        ReportColumn name = reportColumn("cname", "Name");
        ReportColumn city = reportColumn("ccity", "City");
        ReportColumn qty = reportColumn("qty", "Quantity");
        // rawColumns carries the header tree, with Customer spanning Name and City, while columns
        // is the flat leaf list in print order.
        List<IBaseColumn> rawColumns = Arrays.asList(no, group("Customer", name, city), qty);
        List<IBaseColumn> columns = Arrays.asList(no, name, city, qty);
        String[][] values = {{"SO-001", "Alpha", "Berlin", "12"}, {"SO-002", "Beta", "Lyon", "7"},
            {"SO-003", "Gamma", "Oslo", "30"}};
        DynamicObjectCollection rows = reportRows(new String[] {"billno", "cname", "ccity", "qty"}, values);
        Map<String, Object> customer = new HashMap<>();
        customer.put("colId", "customer");
        // The customer width entry nests its children's widths, mirroring the Customer group in
        // rawColumns.
        customer.put("children", Arrays.asList(width("cname", 120), width("ccity", 120)));
        Map<String, Object> columnSetting = new HashMap<>();
        columnSetting.put("cwg", Arrays.asList(width("billno", 120), customer, width("qty", 100)));
        PaperSetting paper = new PaperSetting();
        paper.setTitle("Sales Report");

        String url = new GridPdfExporter<IBaseColumn>().export(columns, rows, new NumberFormatProvider(), paper,
                columnSetting, rawColumns, new HashMap<>());

        String text = pdfText(url);
        // "Customer" exists only as a group caption, so finding it shows the upper header row was
        // drawn.
        assertHasAll(text, "Sales Report", "Number", "Customer", "Name", "City", "Quantity", "tester");
        for (String[] row : values) {
            assertHasAll(text, row);
        }
        assertTrue(text.contains(PdfWaterMarkUtil.TEMP_LICENSE_TEXT), "temp licence watermark drawn");
    }

    @Test
    void listBecomesPdfAndUnreadableFieldShowsStars() throws Exception {
        List<IListColumn> columns = new ArrayList<>(Arrays.asList(
                listColumn(new ListColumn(), "billno", "Number"),
                listColumn(new ListColumn(), "customer.name", "Customer"),
                listColumn(new DecimalListColumn(), "amount", "Amount"),
                listColumn(new DecimalListColumn(), "cost", "Cost")));
        QueryResult result = new QueryResult();
        String[][] values = {{"SO-101", "Alpha", "1,200.00", "800.00"}, {"SO-102", "Beta", "75.50", "60.00"},
            {"SO-103", "Gamma", "9.90", "4.40"}};
        for (String[] v : values) {
            FormatRowData row = new FormatRowData();
            row.put("billno", new FormatFieldData(v[0], v[0]));
            row.put("customer.name", new FormatFieldData(v[1], v[1]));
            // Decimal cells carry a null first value and an array of display text and BigDecimal;
            // the comma is stripped because BigDecimal cannot parse grouping separators, so
            // "1,200.00" becomes 1200.00.
            row.put("amount", new FormatFieldData(null, new Object[] {v[2], new BigDecimal(v[2].replace(",", ""))}));
            row.put("cost", new FormatFieldData(null, new Object[] {v[3], new BigDecimal(v[3])}));
            result.getFormatRowDatas().add(row);
        }
        Map<String, Object> cw = new HashMap<>();
        cw.put("billno", 120);
        // Width key for the customer.name column, with the dot replaced by an underscore.
        cw.put("customer_name", 160);
        cw.put("amount", 120);
        cw.put("cost", 120);
        Map<String, Object> columnSetting = new HashMap<>();
        columnSetting.put("cw", cw);
        PaperSetting paper = new PaperSetting();
        paper.setTitle("Sales Orders");

        String url = new ListPdfExporter<IBaseColumn>().export(cannotRead(null, "cost"), ENTITY, columns, result,
                columnSetting, paper, new HashMap<>());

        String text = pdfText(url);
        assertHasAll(text, "Sales Orders", "Number", "Customer", "Amount", "Cost");
        for (String[] v : values) {
            assertHasAll(text, v[0], v[1], v[2]);
            // Every cost value must be absent even though the rows supply it, because the rule
            // marks cost unreadable.
            assertFalse(text.contains(v[3]), "unreadable cost printed: " + v[3]);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // number of "******" runs; three masked cells give four pieces, which gives 3.
        assertEquals(3, text.split("\\*\\*\\*\\*\\*\\*", -1).length - 1, "one ****** per row:\n" + text);
    }
}
