// Stand-in for the report engine's exporter: a plain renderer. For each template and its data provider
// it asks the provider for the rows of every data source of the template (child sources once per parent
// row, with the parent's key as parameter value) and writes them as text: a PDF made with iText, or for
// "xls" the same rows as CSV text. The file becomes an attachment of the task result of ExportContext's task id,
// numbered after those the task already holds. ExportContext's settings are cleared when the export ends.
package com.kingdee.bos.ctrl.helper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.kingdee.bos.ctrl.common.variant.Variant;
import com.kingdee.bos.ctrl.print.io.PrintFontMapper;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class ExportService {
    private Map<String, Object> para;

    public void setPara(Map<String, Object> para) {
        this.para = para;
    }

    public Map<String, Object> getPara() {
        return para;
    }

    public void exportPdf(PrintMetadata meta, IPrintDataProvider provider, PrintStream out) {
        exportPdf(Collections.singletonList(meta), Collections.singletonList(provider), out);
    }

    public void exportPdf(List<PrintMetadata> metas, List<IPrintDataProvider> providers, PrintStream out) {
        export(metas, providers, out, false);
    }

    public void exportXls(List<PrintMetadata> metas, List<IPrintDataProvider> providers, PrintStream out) {
        export(metas, providers, out, true);
    }

    /** The host clears the export settings when an export ends; the task id stays, its caller reads it back. */
    private void export(List<PrintMetadata> metas, List<IPrintDataProvider> providers, PrintStream out, boolean xls) {
        try {
            write(metas, providers, out, xls);
        } finally {
            String taskId = ExportContext.get().getTaskId();
            ExportContext.remove();
            ExportContext.get().setTaskId(taskId);
        }
    }

    private void write(List<PrintMetadata> metas, List<IPrintDataProvider> providers, PrintStream out, boolean xls) {
        ExportContext ctx = ExportContext.get();
        if (ctx.getTaskId() == null || ctx.getTaskId().isEmpty()) {
            ctx.setTaskId(UUID.randomUUID().toString());
        }
        List<List<Block>> jobs = new ArrayList<>();
        for (int i = 0; i < providers.size(); i++) {
            PrintMetadata meta = i < metas.size() ? metas.get(i) : null;
            List<Block> blocks = new ArrayList<>();
            blocks.add(new Block(null, title(meta), null, null));
            try {
                collect(meta, providers.get(i), blocks);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.bOS, "print data error: " + e.getMessage());
            }
            jobs.add(blocks);
        }
        String base = ctx.getFormId() == null || ctx.getFormId().isEmpty() ? "print" : ctx.getFormId();
        List<List<List<Block>>> files = new ArrayList<>();
        if (ctx.isPageSeparation() && jobs.size() > 1) {
            for (List<Block> j : jobs) {
                files.add(Collections.singletonList(j));
            }
        } else {
            files.add(jobs);
        }
        for (int f = 0; f < files.size(); f++) {
            byte[] bytes = xls ? toCsv(files.get(f)) : toPdf(files.get(f));
            String name = base + (files.size() > 1 ? "_" + (f + 1) : "") + (xls ? ".xls" : ".pdf");
            String attachId = PrtTaskResultServiceHelper.nextAttachId(ctx.getTaskId());
            String path = PrintFileUtil.saveFile(ctx.getTaskId(), attachId, name, bytes);
            PrtTaskResultServiceHelper.addAttach(ctx.getTaskId(), ctx.getFileStorageType(),
                    new PrtTaskResult.Attach(attachId, name, path));
            if (out != null) {
                out.write(bytes, 0, bytes.length);
                out.flush();
            }
        }
    }

    private static String title(PrintMetadata meta) {
        if (meta == null) {
            return "";
        }
        LocaleString name = meta.getName();
        return name == null ? "" : String.valueOf(name.getLocaleValue());
    }

    /** A text block: a caption line, or a table of one data source's rows. */
    private static final class Block {
        final String dsId;
        final String caption;
        final List<String> columns;
        final List<List<String>> rows;

        Block(String dsId, String caption, List<String> columns, List<List<String>> rows) {
            this.dsId = dsId;
            this.caption = caption;
            this.columns = columns;
            this.rows = rows;
        }
    }

    private void collect(PrintMetadata meta, IPrintDataProvider provider, List<Block> blocks) throws Exception {
        List<R1PrintDataSource> all = meta == null || meta.getDataSources() == null
                ? Collections.emptyList() : meta.getDataSources();
        for (R1PrintDataSource ds : all) {
            if (parentOf(ds, all) == null) {
                render(ds, all, provider, blocks);
            }
        }
    }

    private static R1PrintDataSource parentOf(R1PrintDataSource ds, List<R1PrintDataSource> all) {
        R1PrintDataParameter p = ds.getAssociateParameter();
        if (p == null || p.getAssociateSource() == null) {
            return null;
        }
        for (R1PrintDataSource o : all) {
            if (o != ds && p.getAssociateSource().equalsIgnoreCase(o.getId())) {
                return o;
            }
        }
        return null;
    }

    private void render(R1PrintDataSource ds, List<R1PrintDataSource> all, IPrintDataProvider provider,
            List<Block> blocks) throws Exception {
        List<DynamicObject> rows = provider.getData(ds);
        if (rows == null) {
            rows = Collections.emptyList();
        }
        List<R1PrintDataSource> children = new ArrayList<>();
        for (R1PrintDataSource o : all) {
            if (parentOf(o, all) == ds) {
                children.add(o);
            }
        }
        List<String> cols = columns(ds, rows);
        if (children.isEmpty()) {
            blocks.add(new Block(ds.getId(), ds.getId(), cols, texts(ds, rows, cols)));
            return;
        }
        for (DynamicObject row : rows) {
            blocks.add(new Block(ds.getId(), ds.getId(), cols, texts(ds, Collections.singletonList(row), cols)));
            for (R1PrintDataSource child : children) {
                R1PrintDataParameter p = child.getAssociateParameter();
                Object key = p.getValueField() == null ? row.getPkValue() : read(row, p.getValueField(), ds.getId());
                p.setValue(new Variant(key));
                render(child, all, provider, blocks);
            }
        }
    }

    private static List<String> columns(R1PrintDataSource ds, List<DynamicObject> rows) {
        List<String> cols = new ArrayList<>();
        if (ds.getUsedFields() != null) {
            cols.addAll(ds.getUsedFields());
        }
        if (cols.isEmpty() && !rows.isEmpty() && rows.get(0) != null) {
            for (IDataEntityProperty prop : rows.get(0).getDynamicObjectType().getProperties()) {
                cols.add(prop.getName());
            }
        }
        return cols;
    }

    private static List<List<String>> texts(R1PrintDataSource ds, List<DynamicObject> rows, List<String> cols) {
        List<List<String>> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> line = new ArrayList<>();
            for (String c : cols) {
                line.add(text(row == null ? null : read(row, c, ds.getId())));
            }
            out.add(line);
        }
        return out;
    }

    /** Value of a field: full name first, then without the data source prefix, then the last segment. */
    private static Object read(DynamicObject row, String field, String dsId) {
        List<String> names = new ArrayList<>();
        names.add(field);
        if (dsId != null && field.toLowerCase().startsWith(dsId.toLowerCase() + ".")) {
            names.add(field.substring(dsId.length() + 1));
        }
        if (field.contains(".")) {
            names.add(field.substring(field.lastIndexOf('.') + 1));
        }
        for (String n : names) {
            try {
                if (row.getDynamicObjectType().getProperty(n) != null) {
                    return row.get(n);
                }
            } catch (RuntimeException ignore) {
                // try the next form of the name
            }
        }
        return null;
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            for (String k : new String[] {"name", "number"}) {
                if (d.getDynamicObjectType().getProperty(k) != null && d.get(k) != null) {
                    return text(d.get(k));
                }
            }
            return String.valueOf(d.getPkValue());
        }
        if (v instanceof LocaleString) {
            return String.valueOf(((LocaleString) v).getLocaleValue());
        }
        if (v instanceof Variant) {
            return text(((Variant) v).getRealValue());
        }
        return String.valueOf(v);
    }

    private static byte[] toPdf(List<List<Block>> jobs) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document doc = new Document();
        try {
            PdfWriter.getInstance(doc, bos);
            doc.open();
            boolean first = true;
            for (List<Block> job : jobs) {
                if (!first) {
                    doc.newPage();
                }
                first = false;
                for (Block b : job) {
                    doc.add(new Paragraph(b.caption, font(b.caption)));
                    if (b.columns == null) {
                        continue;
                    }
                    if (b.columns.isEmpty()) {
                        doc.add(new Paragraph(" "));
                        continue;
                    }
                    PdfPTable t = new PdfPTable(b.columns.size());
                    t.setWidthPercentage(100);
                    for (String c : b.columns) {
                        t.addCell(new Paragraph(c, font(c)));
                    }
                    for (List<String> r : b.rows) {
                        for (String s : r) {
                            t.addCell(new Paragraph(s, font(s)));
                        }
                    }
                    doc.add(t);
                }
            }
            if (first) {
                doc.add(new Paragraph(" "));
            }
        } catch (DocumentException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        } finally {
            if (doc.isOpen()) {
                doc.close();
            }
        }
        return bos.toByteArray();
    }

    /** Helvetica for plain ASCII text (keeps it extractable); the machine font for anything else. */
    private static Font font(String s) {
        boolean ascii = s == null || s.chars().allMatch(ch -> ch < 128);
        if (ascii) {
            return new Font(Font.HELVETICA, 9);
        }
        BaseFont bf = PrintFontMapper.getDefaultFont();
        return new Font(bf, 9);
    }

    private static byte[] toCsv(List<List<Block>> jobs) {
        StringBuilder sb = new StringBuilder();
        for (List<Block> job : jobs) {
            for (Block b : job) {
                if (b.columns == null) {
                    sb.append(csv(b.caption)).append('\n');
                    continue;
                }
                sb.append(csv(b.dsId));
                for (String c : b.columns) {
                    sb.append(',').append(csv(c));
                }
                sb.append('\n');
                for (List<String> r : b.rows) {
                    sb.append(csv(b.dsId));
                    for (String s : r) {
                        sb.append(',').append(csv(s));
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String csv(String s) {
        if (s == null) {
            return "";
        }
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return '"' + s.replace("\"", "\"\"") + '"';
        }
        return s;
    }

}
