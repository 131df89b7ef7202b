// Stand-in for the host platform's new-template print service (a renderer/device): it records a task
// result whose attachment is made from the job given — the request and each task (form, template,
// bills) written as text into a PDF, or CSV text for "xls". Client print types are recorded the same way.
package kd.bos.mservice.print;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class BosPrintBusinessService {
    private static final List<PrintParam> REQUESTS = new CopyOnWriteArrayList<>();

    /** The requests received so far, in order. */
    public static List<PrintParam> getRequests() {
        return new ArrayList<>(REQUESTS);
    }

    public static void clear() {
        REQUESTS.clear();
    }

    public String doPrint(String taskId, PrintParam param) {
        if (taskId == null || taskId.trim().isEmpty()) {
            taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        }
        REQUESTS.add(param);
        List<String> lines = new ArrayList<>();
        lines.add("print task " + taskId + " type " + param.getExpType() + " lang " + param.getPrintLang()
                + (param.getPrinterId() == null ? "" : " printer " + param.getPrinterId()) + " copies " + param.getCopyNum());
        for (PrintTask t : param.getTaskList()) {
            lines.add("form " + t.getFormId() + " template " + t.getTplId() + " type " + t.getPrintType()
                    + " bills " + t.getPkIds());
        }
        boolean xls = "xls".equalsIgnoreCase(param.getExpType());
        byte[] bytes = xls ? String.join("\n", lines).getBytes(StandardCharsets.UTF_8) : pdf(lines);
        String base = param.getBillFormId() == null ? "print" : param.getBillFormId();
        String name = base + (xls ? ".xls" : ".pdf");
        String attachId = PrtTaskResultServiceHelper.nextAttachId(taskId);
        String path = PrintFileUtil.saveFile(taskId, attachId, name, bytes);
        PrtTaskResultServiceHelper.addAttach(taskId, "0", new PrtTaskResult.Attach(attachId, name, path));
        return taskId;
    }

    private static byte[] pdf(List<String> lines) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document doc = new Document();
        try {
            PdfWriter.getInstance(doc, bos);
            doc.open();
            for (String l : lines) {
                doc.add(new Paragraph(l, new Font(Font.HELVETICA, 10)));
            }
        } catch (DocumentException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        } finally {
            doc.close();
        }
        return bos.toByteArray();
    }
}
