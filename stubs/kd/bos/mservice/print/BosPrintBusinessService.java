// Stand-in for the host platform's new-template print service (a renderer/device): it records a task
// result whose attachment is made from the job given — the request and each task (form, template,
// bills) written as text into a PDF, a page per task, or CSV text for "xls"; a new attachment is numbered
// after those the task holds. For client print types it also leaves what the client preview shows: per
// page of the PDF a blank image of the page's proportions ("<taskId><n>", ext param width/height), and
// the page count under "<taskId>_imagenum" in the "CachePrtRegion" cache.
package kd.bos.mservice.print;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.svc.acl.AclAdapter;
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
        if (String.valueOf(param.getExpType()).startsWith(PrintWork.EXP_TYPE.EXP_CLIENT.getCode())) {
            pageImages(taskId, bytes);
        }
        return taskId;
    }

    /** Page images for the client, numbered after those the task holds, with the new count. */
    private static void pageImages(String taskId, byte[] pdf) {
        DistributeSessionlessCache cache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");
        String held = cache.get(taskId + "_imagenum");
        int n = held == null ? 0 : Integer.parseInt(held);
        try {
            PdfReader reader = new PdfReader(pdf);
            for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                Rectangle size = reader.getPageSizeWithRotation(p);
                BufferedImage img = new BufferedImage((int) size.getWidth(), (int) size.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                Graphics g = img.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                String attachId = taskId + (++n);
                String path = PrintFileUtil.saveFile(taskId, attachId, attachId + ".png", png.toByteArray());
                PrtTaskResult.Attach a = new PrtTaskResult.Attach(attachId, attachId + ".png", path);
                a.setExtParam(String.valueOf(size.getWidth() / size.getHeight()));
                PrtTaskResultServiceHelper.addAttach(taskId, "0", a);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
        cache.put(taskId + "_imagenum", String.valueOf(n));
    }

    private static byte[] pdf(List<String> lines) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document doc = new Document();
        try {
            PdfWriter.getInstance(doc, bos);
            doc.open();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 1) {
                    doc.newPage(); // a page per task; the request's line heads the first
                }
                doc.add(new Paragraph(lines.get(i), new Font(Font.HELVETICA, 10)));
            }
        } catch (DocumentException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        } finally {
            doc.close();
        }
        return bos.toByteArray();
    }
}
