/*
 * Draws a page header and footer on every PDF page as an OpenPDF page event, and can also stamp a
 * watermark. At each page end it centres an optional title near the top. It then lays out up to
 * three footer texts (printer name, print time, "page X of Y") evenly across the bottom. The "of
 * Y" total comes from pageNumber, which the caller sets. customParams flags can hide each footer
 * item. The watermark is drawn when the user's list-print setting for formId enables it, or when
 * PdfWaterMarkUtil.checkIsTempLicense() returns true.
 */
package kd.bos.mvc.export;

import com.kingdee.bos.ctrl.print.io.PrintFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.print.util.PdfWaterMarkUtil;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class PdfHeaderFooter extends PdfPageEventHelper {

	private static final Log log = LogFactory.getLog(PdfHeaderFooter.class);
	
	private static final String BOS_FORM_MVC = "bos-form-mvc";

	private String headerText = "";

	private int headerFontSize = 12;

	private int footerFontSize = 12;

	private PdfTemplate footerTmp;

	private BaseFont bf = null;

	private Font fontDetail = null;

	/**
	 * Total page count shown as the second number of the page footer, default 1.
	 * writer.getPageNumber() only gives the current page, so the caller must set this before pages
	 * are ended.
	 */
	private int pageNumber = 1;
	
	private String formId;
	
	private Map<String, Object> customParams = new HashMap<>(2);

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	public int getPageNumber() {
		return this.pageNumber;
	}
	

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public PdfHeaderFooter() {
	}

	/**
	 * Uses the given font for both header and footer. headerText stays empty here, so no title is
	 * drawn unless setHeaderText is called.
	 */
	public PdfHeaderFooter(BaseFont bf, int headerFontSize,
			int footerFontSize, Rectangle pageSize) {
		this.bf = bf;
		this.headerFontSize = headerFontSize;
		this.footerFontSize = footerFontSize;
	}

	/**
	 * The font comes from the bundled font through createBaseFont, so a font-loading failure is
	 * thrown out of this constructor.
	 */
	public PdfHeaderFooter(String title,
			int headerFontSize, int footerFontSize, Rectangle pageSize) {
		this.headerText = title;
		this.bf = createBaseFont();
		this.headerFontSize = headerFontSize;
		this.footerFontSize = footerFontSize;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setHeaderText(String text) {
		this.headerText = text;
	}

	/**
	 * Changes only the footer size, and only takes effect if called before the first onEndPage,
	 * because fontDetail is cached there.
	 */
	public void setPresentFontSize(int presentFontSize) {
		this.footerFontSize = presentFontSize;
	}

	public void onOpenDocument(PdfWriter writer, Document document) {
		// Created once per document so that onCloseDocument has a template to write the final
		// count into; onCloseDocument depends on this having run first.
		this.footerTmp = writer.getDirectContent().createTemplate(50, 50);
	}

	public void onEndPage(PdfWriter writer, Document document) {

		try {
			// Built lazily on the first page and then reused, so later changes to bf or
			// footerFontSize do not reach the footer font.
			if(fontDetail==null){
				fontDetail = new Font(this.bf, this.footerFontSize, Font.NORMAL);
			}
		} catch (Exception e) {
			log.error(e);
		}


		Font titleFont = new Font(this.bf, this.headerFontSize, Font.NORMAL);

		if (!StringUtils.isEmpty(this.headerText)) {

			float titleLen = this.bf.getWidthPoint(this.headerText,
					this.headerFontSize);
			float titleHeight = this.bf.getAscentPoint(this.headerText,
					this.headerFontSize)
					+ this.bf.getDescentPoint(this.headerText,
							this.headerFontSize);
			// Centres the title horizontally: with right() 559, rightMargin 36 and a 100-point
			// title, x = (36 + 559 - 100) / 2 = 247.5. The baseline sits half the text height plus
			// 15 points below the top margin.
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_LEFT, new Phrase(this.headerText, titleFont),
					(document.rightMargin() + document.right() - titleLen)
							/ 2.0F, document.top() - titleHeight / 2.0F - 15.0F,
					0.0F);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new java.util.Date());
		String printDate = String.format(ResManager.loadKDString("打印日期：%s",
						"PdfHeaderFooter_0","bos-noteprint",new Object[0]), date);
		String printer = String.format(ResManager.loadKDString("打印人：%s",
						"PdfHeaderFooter_1","bos-noteprint",new Object[0]), RequestContext.get()
						.getUserName());
		int pageS = writer.getPageNumber();
		String pageNum = String.format(ResManager.loadKDString("第 %1$s 页/共 %2$s 页",
						"PdfHeaderFooter_2","bos-noteprint",new Object[0]), pageS, this.pageNumber);
		// Each flag is compared as a string, so both Boolean true and "true" hide the item; an
		// absent key or any other value keeps it.
		boolean hidePrintUser = "true".equals(String.valueOf(customParams.getOrDefault("hidePrintUser", "false")));
		boolean hidePrintTime = "true".equals(String.valueOf(customParams.getOrDefault("hidePrintTime", "false")));
		boolean hidePrintPageNum = "true".equals(String.valueOf(customParams.getOrDefault("hidePrintPageNum", "false")));
		List<String> printTextList = new ArrayList<>(3);
		if (!hidePrintUser) {
			printTextList.add(printer);
		}
		if (!hidePrintTime) {
			printTextList.add(printDate);
		}
		if (!hidePrintPageNum) {
			printTextList.add(pageNum);
		}
		List<Float> printTextLenList = new ArrayList<>(3);
		float textLen = 0;
		for (String printText : printTextList) {
			float len = this.bf.getWidthPoint(printText, footerFontSize);
			printTextLenList.add(len);
			textLen += len;
		}
		// distribute the footer texts evenly across the free width
		float freeLen = document.right() + document.rightMargin() - textLen;
		// Splits the leftover width into size+1 equal gaps. For a width of 595 and texts of 100,
		// 150 and 80 points, freeLen is 265 and oneLen is 66.25. The texts then start at x 66.25,
		// 232.5 and 448.75. With all items hidden the loop draws nothing.
		float oneLen = freeLen / (printTextList.size() + 1);
		float startX = oneLen;
		for (int index = 0; index < printTextList.size(); index++) {
			String printText = printTextList.get(index);
			Float printTextLen = printTextLenList.get(index);
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_LEFT, new Phrase(printText, fontDetail),
					startX, document.bottom(), 0.0F);
			// Moves past the text just drawn plus one gap, so each gap stays equal.
			startX = startX + oneLen + printTextLen;
		}

		// The user-setting lookup runs first; the license check is reached only when that setting
		// is not "true".
		if (canDrawWaterMark() || PdfWaterMarkUtil.checkIsTempLicense()) {
			WaterMark waterMark = PdfWaterMarkUtil.getWaterMark(formId);
			if (waterMark == null) {
				return;
			}
			Font font = getFont(waterMark);
			PdfWaterMarkUtil.addWaterMark(writer, document, font, waterMark);
		}

	}

	/**
	 * Tries the bundled font first and falls back to the STSong-Light CJK font. If both fail it
	 * returns null, and that null is handed on to addWaterMark.
	 */
	private static Font getFont(WaterMark waterMark) {
		Font textFont = null;
		BaseFont bfChinese = null;
		try {
			bfChinese = createBaseFont();
		} catch (Exception ex) {
			log.error("水印打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
			try {
				bfChinese =  BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);
			} catch (Exception exc) {
				log.error(exc);
			}
		}
		if (bfChinese != null) {
			textFont = createFont(bfChinese, waterMark);
		}
		return textFont;
	}

	/**
	 * The size may carry a "px" suffix: "20px" becomes 20, and an unparsable value falls back to
	 * 12. The 0.85 grey colour is applied only when no size is given; a sized watermark uses the
	 * Font default colour.
	 */
	private static Font createFont(BaseFont bfChinese, WaterMark waterMark) {
		int fontSize = 12;
		String size = waterMark.getFontSize();
		if (StringUtils.isNotBlank(size)) {
			try {
				size = size.replace("px", "");
				fontSize = Integer.parseInt(size);
			} catch (Exception ignore) {
				log.error("watermark font transfer error：fontSize=%s", size);
				fontSize = 12;
			}
			return new Font(bfChinese, fontSize, Font.NORMAL);
		} else {
			return new Font(bfChinese, fontSize, Font.NORMAL,
					new GrayColor(0.85f));
		}
	}

	private static BaseFont createBaseFont() {
		String fontName = "宋体";
		java.awt.Font kf = KDFont.loadFontFromJAR(fontName, Font.NORMAL, 12);
		return PrintFontMapper.createInstance().awtToPdf(kf);
	}

	/**
	 * Writes the total page count into the template created in onOpenDocument, once all pages are
	 * done.
	 */
	public void onCloseDocument(PdfWriter writer, Document document) {
		this.footerTmp.beginText();
		this.footerTmp.setFontAndSize(this.bf, this.footerFontSize);
		this.footerTmp.showText(String.valueOf(getPageNumber()));
		this.footerTmp.endText();
		this.footerTmp.closePath();
	}

	private boolean canDrawWaterMark() {
		Map<String, Object> listSetting = loadListSetting();
		Object enableWatermark = listSetting.get("enablewatermark");
		return StringUtils.equals("true", String.valueOf(enableWatermark));
	}

	/**
	 * Reads the per-user JSON setting stored under formId + "_listprintsetting". The user id must
	 * parse as a long. A blank setting yields an empty map, so canDrawWaterMark then sees "null"
	 * and returns false.
	 */
	private Map<String, Object> loadListSetting() {
		String userId = RequestContext.get().getUserId();
		String key = formId + "_listprintsetting";
		String settingData = UserConfigServiceHelper.getSetting(
				Long.parseLong(userId), key);
		Map<String, Object> setting = new HashMap<>(16);
		if (StringUtils.isNotBlank(settingData)) {
			setting = SerializationUtils
					.fromJsonString(settingData, Map.class);
		}
		return setting;
	}
}
