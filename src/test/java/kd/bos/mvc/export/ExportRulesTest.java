/*
 * Tests the rules the two exporters rely on, reusing ExportJobsTest's setup and helpers.
 * TreeNodeUtil is exercised directly: spans, levels and depth of a column header tree. The
 * remaining tests run the grid or list export through gridPdf or listPdf, then inspect the page
 * count or the extracted text. The rules covered are hidden columns, page splits by width, footer
 * hide flags, the "cv" visibility map, default widths, time formatting and masking of fields by
 * org.
 */
package kd.bos.mvc.export;

import static kd.bos.mvc.export.ExportJobsTest.ENTITY;
import static kd.bos.mvc.export.ExportJobsTest.assertHasAll;
import static kd.bos.mvc.export.ExportJobsTest.cannotRead;
import static kd.bos.mvc.export.ExportJobsTest.group;
import static kd.bos.mvc.export.ExportJobsTest.listColumn;
import static kd.bos.mvc.export.ExportJobsTest.pdfText;
import static kd.bos.mvc.export.ExportJobsTest.reportColumn;
import static kd.bos.mvc.export.ExportJobsTest.reportRows;
import static kd.bos.mvc.export.ExportJobsTest.width;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.TimeListColumn;
import kd.bos.mvc.export.entity.TreeNode;
import kd.bos.mvc.export.entity.TreeNodeUtil;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.svc.util.print.PrintFileUtil;

/** Rules the exports rest on: header tree spans, widths and page splits, footer flags, visibility, masking. */
class ExportRulesTest {

    @BeforeEach
    void hostContext() {
        // hostContext is an instance method, so a throwaway ExportJobsTest instance is created to
        // run the same context and metadata setup.
        new ExportJobsTest().hostContext();
    }

    static PaperSetting paper(String title) {
        PaperSetting p = new PaperSetting();
        p.setTitle(title);
        return p;
    }

    /** Grid export with "cwg" giving every leaf column the same width (pixels). */
    static String gridPdf(List<IBaseColumn> columns, List<IBaseColumn> rawColumns, String[][] values,
                          int columnWidth, Map<String, Object> customParams) {
        // Every column must be a ReportColumn or the cast throws ClassCastException; the field
        // keys double as row keys and width ids.
        String[] keys = columns.stream().map(c -> ((ReportColumn) c).getFieldKey()).toArray(String[]::new);
        Map<String, Object> columnSetting = new HashMap<>();
        // The "cwg" list is flat, one entry per leaf, even when rawColumns groups those leaves.
        columnSetting.put("cwg", Arrays.stream(keys).map(k -> width(k, columnWidth)).collect(Collectors.toList()));
        return new GridPdfExporter<IBaseColumn>().export(columns, reportRows(keys, values), new NumberFormatProvider(),
                paper("Grid"), columnSetting, rawColumns, customParams);
    }

    /** One list row: key, raw value, display text, ... */
    static FormatRowData listRow(Object... cells) {
        FormatRowData row = new FormatRowData();
        // Cells come in triples, so a length that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException; listRow("ptime", 3725, "1h 2m 5s") makes one cell.
        for (int i = 0; i < cells.length; i += 3) {
            row.put((String) cells[i], new FormatFieldData(cells[i + 1], cells[i + 2]));
        }
        return row;
    }

    /** List export; unless the setting has "cw", every column gets a width of 150 pixels. */
    static String listPdf(String entityId, FieldControlRules rules, List<IListColumn> columns,
                          Map<String, Object> columnSetting, FormatRowData... rows) {
        // putIfAbsent lets a caller's own "cw" win, so columnSetting must be mutable; dots become
        // underscores as in the jobs test, e.g. customer.name becomes customer_name, and two
        // columns with the same key make toMap throw IllegalStateException.
        columnSetting.putIfAbsent("cw", columns.stream().collect(Collectors.toMap(
                c -> c.getListFieldKey().replace('.', '_'), c -> (Object) 150)));
        QueryResult result = new QueryResult();
        result.getFormatRowDatas().addAll(Arrays.asList(rows));
        return new ListPdfExporter<IBaseColumn>().export(rules, entityId, columns, result, columnSetting,
                paper("List"), new HashMap<>());
    }

    static List<String> captions(List<TreeNode> nodes) {
        // Node values are assumed to be either a ReportColumn or a ReportColumnGroup; any other
        // value fails the cast.
        return nodes.stream().map(n -> n.getValue() instanceof ReportColumn
                ? ((ReportColumn) n.getValue()).getCaption().toString()
                : ((ReportColumnGroup) n.getValue()).getCaption().toString()).collect(Collectors.toList());
    }

    @Test
    void treeNodeUtil_nestedHeaderSpansCountVisibleLeaves() {
        ReportColumn hidden = reportColumn("h", "H");
        hidden.setHide(true);
        // Tree shape: G over A and S, with S over B, C and the hidden H.
        ReportColumnGroup g = group("G", reportColumn("a", "A"),
                group("S", reportColumn("b", "B"), reportColumn("c", "C"), hidden));

        // true builds only visible columns, which is why H is absent from the breadth-first
        // captions below.
        TreeNode root = TreeNodeUtil.buildTree(g, true);
        List<TreeNode> nodes = TreeNodeUtil.breadthFirst(root);

        assertEquals(4, TreeNodeUtil.getDepth(root));
        assertEquals(Arrays.asList("G", "A", "S", "B", "C"), captions(nodes));
        // colspan counts visible leaves beneath a node: G has A, B, C giving 3, S has B, C giving
        // 2, and each leaf has 1.
        assertEquals(Arrays.asList(3, 1, 2, 1, 1), nodes.stream().map(TreeNode::getColspan).collect(Collectors.toList()));
        // a leaf on a higher level stretches down to the last header row
        assertEquals(Arrays.asList(1, 2, 1, 1, 1), nodes.stream().map(TreeNode::getRowspan).collect(Collectors.toList()));
        // Degrees start at 2 for G and reach 4 for B and C, so getDepth of 4 counts levels 1 to 4.
        assertEquals(Arrays.asList(2, 3, 3, 4, 4), nodes.stream().map(TreeNode::getDegree).collect(Collectors.toList()));
        // With false the hidden leaf stays in the tree, so G's leaves are A, B, C and H, giving 4.
        assertEquals(4, TreeNodeUtil.getNodeAllLeaf(TreeNodeUtil.buildTree(g, false)), "hidden leaf counted when not only visible");
    }

    @Test
    void gridExport_threeLevelHeaderLeavesHiddenColumnOut() throws Exception {
        ReportColumn no = reportColumn("billno", "Number");
        ReportColumn a = reportColumn("a", "Region");
        ReportColumn b = reportColumn("b", "Plan");
        ReportColumn c = reportColumn("c", "Actual");
        ReportColumn secret = reportColumn("s", "Secret");
        secret.setHide(true);
        // The hidden Secret sits two levels down and is also left out of the flat column list.
        List<IBaseColumn> raw = Arrays.asList(no, group("Sales", a, group("Amount", b, c, secret)));

        String text = pdfText(gridPdf(Arrays.asList(no, a, b, c), raw,
                new String[][] {{"N1", "East", "100", "90"}, {"N2", "West", "200", "210"}}, 100, new HashMap<>()));

        assertHasAll(text, "Number", "Sales", "Region", "Amount", "Plan", "Actual", "East", "210");
        assertFalse(text.contains("Secret"), text);
    }

    @Test
    void gridExport_cwgWidthsBeyondPageWidthSplitColumnsOverPages() throws Exception {
        List<IBaseColumn> columns = new ArrayList<>();
        String[] row = new String[6];
        // Six columns at 250 pixels total 1500 pixels and must split over two pages, while the
        // same six at 100 pixels (600 in all) must fit on one.
        for (int i = 0; i < 6; i++) {
            columns.add(reportColumn("c" + i, "Head" + i));
            row[i] = "v" + i;
        }
        String url = gridPdf(columns, columns, new String[][] {row}, 250, new HashMap<>());
        PdfReader reader = new PdfReader(PrintFileUtil.readBytes(url));

        assertEquals(2, reader.getNumberOfPages());
        String text = pdfText(url);
        // "n / m" is the page-number form the footer is expected to print on each page.
        assertHasAll(text, "Head0", "Head5", "v0", "v5", "1 / 2", "2 / 2");
        assertEquals(1, new PdfReader(PrintFileUtil.readBytes(gridPdf(columns, columns, new String[][] {row},
                100, new HashMap<>()))).getNumberOfPages());
    }

    @Test
    void gridExport_footerHideFlagsDropPrintUserAndPageNumber() throws Exception {
        List<IBaseColumn> columns = Arrays.asList(reportColumn("billno", "Number"));
        Map<String, Object> hide = new HashMap<>();
        // One flag is a Boolean and the other the string "true"; the test expects both forms to be
        // honoured.
        hide.put("hidePrintUser", Boolean.TRUE);
        hide.put("hidePrintPageNum", "true");

        String text = pdfText(gridPdf(columns, columns, new String[][] {{"N1"}}, 100, hide));

        assertHasAll(text, "Grid", "N1");
        assertFalse(text.contains("tester"), text);
        assertFalse(text.contains("1 / 1"), text);
    }

    @Test
    void listExport_cvAndColumnGroupsHideColumns() throws Exception {
        ListColumn shown = listColumn(new ListColumn(), "billno", "Number");
        ListColumn off = listColumn(new ListColumn(), "remark", "Remark");
        ListColumn unlisted = listColumn(new ListColumn(), "amount", "Amount");
        ListColumn grouped = listColumn(new ListColumn(), "customer.name", "Customer");
        // Adding the column to a group is expected to hide it even though "cv" marks customer_name
        // true.
        new ListColumnGroup().addItem(grouped);
        Map<String, Object> cv = new HashMap<>();
        cv.put("billno", true);
        cv.put("remark", false);
        cv.put("customer_name", true);
        Map<String, Object> setting = new HashMap<>();
        setting.put("cv", cv);

        // Expected outcome: billno shown (true), remark hidden (false), amount hidden because it
        // has no "cv" entry, and customer hidden because it is grouped.
        String text = pdfText(listPdf(ENTITY, null, new ArrayList<>(Arrays.asList(shown, off, unlisted, grouped)), setting,
                listRow("billno", "SO-7", "SO-7", "remark", "rush", "rush", "amount", 5, "5.00", "customer.name", "Zeta", "Zeta")));

        assertHasAll(text, "Number", "SO-7");
        for (String gone : new String[] {"Remark", "rush", "Amount", "5.00", "Customer", "Zeta"}) {
            assertFalse(text.contains(gone), gone + " printed:\n" + text);
        }
    }

    @Test
    void listExport_withoutCwUsesDefaultWidths() throws Exception {
        QueryResult result = new QueryResult();
        result.getFormatRowDatas().add(listRow("billno", "S9", "S9"));

        // Both the column setting and the rules are empty or null here, so widths must come from
        // the exporter's own defaults.
        String text = pdfText(new ListPdfExporter<IBaseColumn>().export(null, ENTITY,
                new ArrayList<>(Arrays.asList(listColumn(new ListColumn(), "billno", "No"))), result, new HashMap<>(),
                paper("List"), new HashMap<>()));

        assertHasAll(text, "List", "No", "S9");
    }

    @Test
    void listExport_timeColumnPrintsSecondsAsTime() throws Exception {
        // The raw value is seconds: 3725 = 3600 + 2·60 + 5, and the test expects it printed as
        // 01:02:05 rather than as the display text.
        String text = pdfText(listPdf(ENTITY, null, new ArrayList<>(Arrays.asList(listColumn(new TimeListColumn(), "ptime", "Time"))),
                new HashMap<>(), listRow("ptime", 3725, "1h 2m 5s")));

        assertHasAll(text, "Time", "01:02:05");
    }

    @Test
    void listExport_fieldRuleOfAnOrgMasksOnlyRowsOfThatOrg() throws Exception {
        String entity = "exp_orgorder";
        // A second entity whose metadata names org as its main org, so the rule's org can be
        // matched against each row.
        EntityMetadataCache.registerJson("{\"" + entity + "\":{\"table\":\"t_exp_orgorder\",\"mainOrg\":\"org\",\"fields\":{"
                + "\"org\":\"forgid basedata bos_org\",\"cost\":\"fcost decimal\"}}}");
        List<IListColumn> columns = new ArrayList<>(Arrays.asList(listColumn(new ListColumn(), "cost", "Cost")));

        // The rule targets org 100; each row carries its org as raw value of "org.id" with empty
        // display text, so only the first row should be masked.
        String text = pdfText(listPdf(entity, cannotRead(100L, "cost"), columns, new HashMap<>(),
                listRow("org.id", 100L, "", "cost", 11, "11.11"),
                listRow("org.id", 200L, "", "cost", 22, "22.22")));

        assertFalse(text.contains("11.11"), text);
        assertHasAll(text, "******", "22.22");
    }
}
