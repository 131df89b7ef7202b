// Stand-in for the host platform's PDF watermark helper. The stand-in host runs on a temporary
// licence: checkIsTempLicense() always answers true, and the watermark drawn is the licence notice.
package kd.bos.print.core.ctrl.print.util;

import java.awt.Color;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.form.watermark.WaterMark;

public class PdfWaterMarkUtil {
    public static final String TEMP_LICENSE_TEXT = "Temporary licence";

    public static boolean checkIsTempLicense() {
        return true;
    }

    public static WaterMark getWaterMark(String formId) {
        return new WaterMark();
    }

    public static void addWaterMark(PdfWriter writer, Document document, Font font, WaterMark waterMark) {
        try {
            BaseFont bf = font != null && font.getBaseFont() != null ? font.getBaseFont()
                    : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
            float size = font != null && font.getSize() > 0 ? font.getSize() : 12;
            PdfContentByte cb = writer.getDirectContentUnder();
            cb.saveState();
            cb.setColorFill(new Color(217, 217, 217));
            cb.beginText();
            cb.setFontAndSize(bf, size * 3);
            cb.showTextAligned(Element.ALIGN_CENTER, TEMP_LICENSE_TEXT,
                    (document.left() + document.right()) / 2, (document.top() + document.bottom()) / 2, 45);
            cb.endText();
            cb.restoreState();
        } catch (Exception e) {
            throw new IllegalStateException("cannot draw watermark", e);
        }
    }
}
