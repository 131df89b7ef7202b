/*
 * Builds a small sales report in memory and exports it to PDF. It sets a request context, four
 * text columns, three rows keyed by the column keys, a width map shaped like the header tree and a
 * titled paper setting. GridPdfExporter gets both the flat leaf columns and the grouped header
 * columns, and returns a URL whose bytes are written to target/export-example.pdf.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.lang.Lang;
import kd.bos.mvc.export.GridPdfExporter;
import kd.bos.svc.util.print.PrintFileUtil;

/**
 * Plays the host: exports a small report grid with a two-level header to PDF and
 * writes the PDF that the returned temp URL holds to target/export-example.pdf.
 */
public class ExportExample {

    public static void main(String[] args) throws Exception {
        // Tenant, user 1001, org 100 and Chinese locale; RequestContext.set makes this the current
        // context for the export and file calls that follow.
        RequestContext rc = RequestContext.create("tenant", 1001L, 100L, Lang.zh_CN);
        rc.setUserName("example");
        RequestContext.set(rc);

        // columns: Number | Customer (Name, City) | Quantity
        ReportColumn no = new ReportColumn("billno", "text", new LocaleString("Number"));
        ReportColumn name = new ReportColumn("cname", "text", new LocaleString("Name"));
        ReportColumn city = new ReportColumn("ccity", "text", new LocaleString("City"));
        ReportColumn qty = new ReportColumn("qty", "text", new LocaleString("Quantity"));
        ReportColumnGroup customer = new ReportColumnGroup();
        customer.setCaption(new LocaleString("Customer"));
        customer.setTextAlign("center");
        customer.getChildren().addAll(Arrays.asList(name, city));
        // rawColumns keeps the header tree, with Customer holding Name and City, while columns
        // lists the same four leaves flat in display order.
        List<IBaseColumn> rawColumns = Arrays.asList(no, customer, qty);
        List<IBaseColumn> columns = Arrays.asList(no, name, city, qty);

        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("example_salesreport"), null);
        String[][] data = {{"SO-001", "Alpha", "Berlin", "12"}, {"SO-002", "Beta", "Lyon", "7"}, {"SO-003", "Gamma", "Oslo", "30"}};
        for (String[] d : data) {
            // Values go under the same keys the ReportColumns use, so each lands under its column;
            // quantities stay strings, matching the text type of that column.
            DynamicObject row = rows.addNew();
            row.set("billno", d[0]);
            row.set("cname", d[1]);
            row.set("ccity", d[2]);
            row.set("qty", d[3]);
        }

        // column widths in pixels, as the grid keeps them ("cwg"; groups hold their children)
        Map<String, Object> group = new HashMap<>();
        group.put("colId", "customer");
        group.put("children", Arrays.asList(width("cname", 120), width("ccity", 120)));
        Map<String, Object> columnSetting = new HashMap<>();
        columnSetting.put("cwg", Arrays.asList(width("billno", 120), group, width("qty", 100)));
        PaperSetting paper = new PaperSetting();
        paper.setTitle("Sales Report");

        String url = new GridPdfExporter<IBaseColumn>().export(columns, rows, new NumberFormatProvider(), paper,
                columnSetting, rawColumns, new HashMap<>());

        byte[] pdf = PrintFileUtil.readBytes(url);
        Path file = Paths.get("target", "export-example.pdf");
        // createDirectories creates target when it is absent and does nothing when it exists, so
        // the write below has a folder to go into.
        Files.createDirectories(file.getParent());
        Files.write(file, pdf);
        System.out.println("URL:   " + url);
        System.out.println("Bytes: " + pdf.length);
        System.out.println("File:  " + file.toAbsolutePath());
    }

    private static Map<String, Object> width(String colId, int width) {
        Map<String, Object> m = new HashMap<>();
        m.put("colId", colId);
        m.put("width", width);
        return m;
    }
}
