/*
 * Renders a list query result as a paged PDF table in memory and returns the temporary-file URL
 * that PrintFileUtil gives back for the bytes, or "" on failure. The export overloads store the
 * field-control rules and entity id, then call createPdf. createPdf applies column visibility,
 * works out column widths and builds one PdfPTable: a header row, the detail rows and an optional
 * summary row. It then draws slices of that table onto each page with writeSelectedRows, and
 * splits the columns across extra pages when their total width exceeds the page. Each detail value
 * is masked by field-control rules and then desensitized before it is written. Instance state
 * (entityId, fieldControlRules and the cached mainEntityType) is shared by these steps, so it must
 * be set before createPdf runs.
 */
package kd.bos.mvc.export;

import com.kingdee.bos.ctrl.print.io.PrintFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.export.IExporter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.inte.api.IInteService;
import kd.bos.list.CheckBoxListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.MergeListColumn;
import kd.bos.list.TimeListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.print.PrintDesensitive;
import kd.bos.svc.util.print.PrintFileUtil;

/**
 * 列表数据导出,生成pdf
 */
public class ListPdfExporter<T extends IBaseColumn> implements IExporter<T> {
	// 日志
	private static final Log LOG = LogFactory.getLog(ListPdfExporter.class);
	// 别名
	private static final String ALIAS = "alias";
	/**
	 * A value of -1 means the screen resolution has not been read yet. This field must be declared
	 * before CURRENT_PIXEL_PER_LOMETRIC, because that static initializer calls getCurrentDpi.
	 * Otherwise the field would still hold its default 0, 0 would be cached and returned as the
	 * dpi, and the ratio would be 0.
	 */
	private static int currentDotsPerInch = -1;
	/**
	 * Pixels per tenth of a millimetre: dpi divided by 254.3, close to the 254 tenths of a
	 * millimetre in an inch. At 96 dpi this is about 0.3775. The value is fixed once the class
	 * loads.
	 */
	private static final float CURRENT_PIXEL_PER_LOMETRIC =
			getCurrentDpi() / 254.3F;

	/**
	 * Used as the key for the metadata lookup in getMainEntityType, as the form id given to the
	 * header/footer, and as the entity id in the upload done by the seven-argument export.
	 */
	private String entityId;
	/**
	 * When this is null, getFieldControlRule returns null and isCanPrint lets every field print
	 * unmasked.
	 */
	private FieldControlRules fieldControlRules;

	// 加密
	private static final String REPLACE_CHARS_FOR_ENCRYPTION = "******";

	// 纸张选择
	private static final String B5 = "b5";// B5

	// 横向纵向
	private static final String VERTICAL = "vertical";// 纵向

	// 列宽设置
	private static final String PAGEWIDE = "pagewide";// 适应页面
	/**
	 * Under this width mode, column widths and all three font sizes are scaled by the paper
	 * setting's wideProportion percentage.
	 */
	private static final String CUSTOMWIDE = "customwide";// 自定义占比

	/**
	 * Placeholder text for every cell that has no value to show.
	 */
	private static final String EMPTY_LINE = " ";

	/**
	 * Filled lazily by getMainEntityType and kept for the life of this instance. It is never
	 * cleared, even when a later export call assigns a different entityId.
	 */
	private MainEntityType mainEntityType = null;

	/**
	 * Exporter for list pdf.
	 */
	public ListPdfExporter() {
	}

	/**
	 * daily used init
	 * 
	 * @param fieldControlRules
	 *            field control for list
	 * @param entityId
	 *            the form id
	 */
	public ListPdfExporter(FieldControlRules fieldControlRules, String entityId) {
		this.fieldControlRules = fieldControlRules;
		this.entityId = entityId;
	}

	/**
	 * 获取当前屏幕的dpi
	 * 
	 * @return current dpi
	 */
	public static int getCurrentDpi() {
		// The screen resolution is read once and cached. Toolkit throws a HeadlessException on a
		// headless JVM, and any exception falls back to 96 dpi.
		if (currentDotsPerInch == -1) {
			try {
				currentDotsPerInch =
						Toolkit.getDefaultToolkit().getScreenResolution();
			} catch (Exception e) {
				currentDotsPerInch = 96;
			}
		}
		return currentDotsPerInch;
	}

	/**
	 * 像素转0.1毫米单位
	 * 
	 * @param pixels
	 *            pixel
	 * @return 0.1毫米单位的值
	 */
	public static final float pixel2Lom(Float pixels) {
		// Divides by the pixel-per-lometric ratio and adds 0.5 without truncating, so the result
		// is offset rather than rounded. At 96 dpi, 100 pixels gives about 264.9 + 0.5 = 265.4.
		return (float) (pixels / CURRENT_PIXEL_PER_LOMETRIC + 0.5);
	}

	/**
	 * 0.1毫米单位转像素
	 * 
	 * @param lom
	 *            0.1毫米单位的值
	 * @return 像素值
	 */
	public static final float lom2Pixel(float lom) {
		// Multiplies by the ratio and adds the same 0.5 offset. At 96 dpi, a 10 mm margin passed
		// as 100 lometric gives about 37.75 + 0.5 = 38.25. createPdf uses these results directly
		// as iText margin units.
		return (float) (lom * CURRENT_PIXEL_PER_LOMETRIC + 0.5);
	}

	@Override
	public String export(List<IListColumn> columns, QueryResult queryReslt,
			Map<String, Object> columnSetting, PaperSetting info) {
		// Stays empty when the PDF has no bytes or generation throws, so callers get "" rather
		// than an exception.
		String tempUrl = "";
		try {
			// No custom parameters reach the header/footer from this overload.
			ByteArrayOutputStream fos =
					createPdf(columns, queryReslt, columnSetting, info, new HashMap<>(0));
			byte[] pdfByte = fos.toByteArray();
			if (pdfByte.length > 0) {
				// This overload uploads with null app and entity ids, unlike the overload that
				// receives an entityId.
				tempUrl = PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf",
						null, null, pdfByte);
			} else {
				LOG.error("列表打印--生成了空PDF");
			}
		} catch (IOException | DocumentException e) {
			LOG.error("列表打印--生成pdf失败：" + e);
		}
		return tempUrl;
	}

	@Override
	public String export(FieldControlRules fieldControlRules, String entityId,
			List<IListColumn> columns, QueryResult queryReslt,
			Map<String, Object> columnSetting, PaperSetting info,
			Map<String, Object> customParams) {
		// Both fields must be set before createPdf. The metadata lookup, the header/footer and the
		// per-row masking all read them.
		this.fieldControlRules = fieldControlRules;
		this.entityId = entityId;
		String tempUrl = "";
		try {
			ByteArrayOutputStream fos =
					createPdf(columns, queryReslt, columnSetting, info, customParams);
			byte[] pdfByte = fos.toByteArray();
			if (pdfByte.length > 0) {
				tempUrl = PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf",
						info.getAppId(), entityId, pdfByte);
			} else {
				LOG.error("列表打印--生成了空PDF");
			}
		} catch (IOException | DocumentException e) {
			LOG.error("列表打印--生成pdf失败：" + e);
		}
		return tempUrl;
	}

	@Override
	public String export(FieldControlRules fieldControlRules, String entityId,
			List<IListColumn> columns, QueryResult queryReslt,
			Map<String, Object> columnSetting, PaperSetting info) {
		// Delegates with an empty custom-parameter map.
		return export(fieldControlRules, entityId, columns, queryReslt, columnSetting, info,
				new HashMap(0));
	}

	/**
	 * 生成pdf
	 * 
	 * @param columns
	 *            列标题
	 * @param queryReslt
	 *            查询结果
	 * @param columnSetting
	 *            列相关设置（列宽等）
	 * @param pSetting
	 *            打印设置（纸张等）
	 * @return pdf的字节流
	 * @throws DocumentException
	 *             文档生成异常
	 * @throws IOException
	 *             pdf生成异常
	 */
	private ByteArrayOutputStream createPdf(List<IListColumn> columns, QueryResult queryReslt,
			Map<String, Object> columnSetting, PaperSetting pSetting, Map<String, Object> customParams)
			throws IOException, DocumentException {
		// The whole document is buffered in memory. Its bytes are only complete after
		// document.close() at the end of this method.
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		// 针对不同的视图,存储的隐藏列key可能不一样,此处需兼容处理
		Map<String, Object> columnWidth = (Map<String, Object>) columnSetting.getOrDefault("cw", new HashMap<>(0));
		Map<String, Object> columnVisible = (Map<String, Object>) columnSetting.get("cv");

		// The visible flags set on the caller's column objects here drive every later step: width
		// calculation, header, detail and summary cells. This loop must therefore run first, and
		// it leaves the flags changed after export returns.
		for (int i = 0; i < columns.size(); i++) {
			IListColumn column = columns.get(i);
			String replaceName = column.getListFieldKey();
			String listFieldKey = column.getListFieldKey();

			// 列key中的"."替换为"_"后再匹配
			if (listFieldKey != null && listFieldKey.contains(".")) {
				replaceName = column.getListFieldKey().replace('.', '_');
			}
			if (columnVisible != null && columnVisible.containsKey(replaceName)) {
				// The stored value is unboxed as a boolean. A null or non-Boolean entry throws
				// instead of being treated as hidden.
				boolean visible = (boolean) columnVisible.get(replaceName);
				if (!visible) {
					column.setVisible(0);
				} else {
					column.setVisible(1);
				}
			} else if (columnVisible != null && !columnVisible.containsKey(replaceName)) {
				// 可见设置中没有的列不打印
				column.setVisible(0);
			}

			// Any column whose parent is a ListColumnGroup is hidden, whatever its saved
			// visibility.
			if (column.getParent() instanceof ListColumnGroup) {
				// 列组下的列不打印
				column.setVisible(0);
			}
		}

		List<FormatRowData> rowDatas = queryReslt.getFormatRowDatas();

		// 设置页面大小为A4
		Rectangle pageSize = PageSize.A4;
		// Any paper type other than "b5", including null, keeps A4.
		String paperType = pSetting.getPaperType();
		if (B5.equals(paperType)) {
			pageSize = PageSize.B5;
		}
		Rectangle rotatePage = new Rectangle(pageSize);
		String orentation = pSetting.getOrentation();
		// 页面方向:横向、纵向
		if (!VERTICAL.equals(orentation)) {
			rotatePage = pageSize.rotate();
		}
		// 设置边距，单位：毫米，换算成像素
		float marginLeft = lom2Pixel(pSetting.getMarginLeft() * 10);
		float marginRight = lom2Pixel(pSetting.getMarginRight() * 10);
		float marginTop = lom2Pixel(pSetting.getMarginTop() * 10);
		float marginBottom = lom2Pixel(pSetting.getMarginBottom() * 10);
		// Horizontal space between the margins. It is used to cap oversized columns and to decide
		// the horizontal page splits.
		float usableWidth = rotatePage.getWidth() - marginLeft - marginRight;
		float[] relativeWidths =
				getrelativeWidths(usableWidth, columns, columnWidth);
		// 列宽
		if (PAGEWIDE.equals(pSetting.getWideType())) {
			float allRelativeWidths = 0;
			// 待分页表格列宽总和
			for (float relativeWidth : relativeWidths) {
				allRelativeWidths += relativeWidth;
			}
			// 列宽占比
			float[] newRelativeWidths = new float[relativeWidths.length];
			for (int i = 0; i < relativeWidths.length; i++) {
				newRelativeWidths[i] =
						relativeWidths[i] * (usableWidth / allRelativeWidths);
			}
			relativeWidths = newRelativeWidths;
		} else if (CUSTOMWIDE.equals(pSetting.getWideType())) {
			float wideProportion = pSetting.getWideProportion();
			// 列宽占比
			float[] newRelativeWidths = new float[relativeWidths.length];
			for (int i = 0; i < relativeWidths.length; i++) {
				newRelativeWidths[i] =
						relativeWidths[i] * (wideProportion / 100);
			}
			relativeWidths = newRelativeWidths;
		}

		Document document = new Document(rotatePage, marginLeft, marginRight, marginTop,
				marginBottom);

		// The writer must be bound to the document before open() so that page events and the
		// direct content are available.
		PdfWriter writer = PdfWriter.getInstance(document, fos);

		// 页眉页脚
		BaseFont bfChinese = null;
		// If mapping the bundled font fails, a built-in CJK font name with the UniGB-UCS2-H
		// encoding is used instead. A failure there propagates as IOException or
		// DocumentException.
		try {
			bfChinese = createBaseFont();
		} catch (Exception ex) {
			LOG.error(
					"列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
			bfChinese = BaseFont.createFont("STSongStd-Light",
					"UniGB-UCS2-H", false);
		}
		// Registered before document.open() so that its page events also fire for the first page.
		// The page total is filled in later, before any rows are drawn.
		PdfHeaderFooter headerFooter = new PdfHeaderFooter(bfChinese, 16, 12, rotatePage);
		headerFooter.setHeaderText(pSetting.getTitle());
		headerFooter.setFormId(entityId);
		headerFooter.setCustomParams(customParams);
		writer.setPageEvent(headerFooter);
		document.open();
		// The table has one column per visible column. Cells fill rows in the order they are
		// added, so each builder below must add exactly one cell per visible column per row. Row 0
		// is the header, rows 1 to n are details, and the last row is the summary when there is
		// one.
		PdfPTable tbl = new PdfPTable(relativeWidths);
		// 列标题
		createHead(columns, tbl, pSetting);
		// 明细数据
		createDetailRow(columns, rowDatas, tbl, pSetting);
		// The summary font size is scaled like the header and detail fonts but is not clamped to
		// at least 1. If font creation throws, the error is logged and summaryfont stays null.
		Font summaryfont = null;
		try {
			int fontSize = (int) pSetting.getListFieldFont();
			if (CUSTOMWIDE.equals(pSetting.getWideType())) {
				fontSize = (int) (pSetting.getListFieldFont() * pSetting.getWideProportion() / 100);
			}
			summaryfont = getPdfChineseFont(fontSize);
		} catch (Exception e) {
			LOG.error(e);
		}

		List<SummaryResult> summayDatas = queryReslt.getSummaryResults();
		// 合计数据
		if (!summayDatas.isEmpty()) {
			createSummaryRow(summaryfont, columns, summayDatas, tbl, pSetting);
		}
		// count is the number of table rows: the header plus the detail rows, plus one for the
		// summary. The loops below visit rows 1 to count-1. For example, 3 details and a summary
		// give count 5 and body rows 1 to 4.
		int count = rowDatas.size() + 1;
		if (!summayDatas.isEmpty()) {
			count++;
		}
		// 分页代码开始
		float totalWidth = 0, tempWidth = 0;
		int numCols = relativeWidths.length;
		List<Integer> splitColIndex = new ArrayList<>(10);
		// 计算行需要拆分的地方
		for (int k = 0; k < numCols; k++) {
			totalWidth += relativeWidths[k];
			tempWidth += relativeWidths[k];
			// 累计列宽超出页面可用宽度时横向拆分，适应页面时不拆分
			if (tempWidth > rotatePage.getWidth() - marginLeft - marginRight
					&& !PAGEWIDE.equals(pSetting.getWideType())) {
				splitColIndex.add(k);
				tempWidth = relativeWidths[k];
			}
		}
		// Fixes the absolute table width to the full sum of the widths, not just one slice. The
		// row heights read below depend on these widths, and writeSelectedRows needs an absolute
		// width.
		tbl.setTotalWidth(totalWidth);
		// Rows are drawn at absolute positions on the page canvas rather than added to the
		// document, so the pagination below is done entirely by hand.
		PdfContentByte canvas = writer.getDirectContent();

		// 设置打印表格的下边位置和左边位置
		// top：表格上边要打印的位置,以页面下边界为基点
		float top = document.top() - 20 - 15 - tbl.getRowHeight(0);
		float yPos = top;

		// 设定第n行的时候,刚好要超越下边,此时,记录刚刚的 行为相对行、最后一行,记为stop
		int start = 1, stop = 1;
		int pageTotal = 0;
		// 必须预留下一页空间否则会卡在下边缘上,此处控制全局页码数;
		float tableAreaHeight = document.bottomMargin() + 20;
		float splitColIndexSize = splitColIndex.size();
		// 页数计算
		pageTotal =
				getPageTotal(tbl, count, top, tableAreaHeight, splitColIndexSize);
		headerFooter.setPageNumber(pageTotal);
		// 计算单独行太高无法在一页打出时候使用
		float largeRowHeight = top - tableAreaHeight;
		int pageNumber = 0;
		yPos = top;
		// Walks the body rows, subtracting each height from yPos. When a row would cross the
		// bottom limit, the rows from start up to but not including that row are flushed onto
		// pages. One page is used per column slice.
		for (int i = 1; i < count; i++) {
			if (tbl.getRowHeight(i) > largeRowHeight) {
				tbl.getRow(i).setMaxHeights(largeRowHeight);
				// A capped row that is the first on its page sets yPos exactly to the limit.
				// Because the overflow test is strict (<), the row stays on this page, and the
				// next row forces a new page.
				if (start == i) {
					yPos = tableAreaHeight;
				} else {
					yPos -= tbl.getRowHeight(i);
				}
			} else {
				yPos -= tbl.getRowHeight(i);
			}
			// 比如第1页写完第三行时将无法再写第四行
			if (yPos < tableAreaHeight) {
				stop = i;
				int preSplitColIndex = 0, curSplitColIndex = -1;
				// For each split, the header and body for columns [previous split, this split) are
				// drawn and a new page is started. After the last split, the remaining columns up
				// to the end (-1) are drawn on that new page. k splits therefore use k+1 pages per
				// band of rows.
				for (int index = 0; index < splitColIndex.size(); index++) {
					curSplitColIndex = splitColIndex.get(index);
					// 设置打印表头
					tbl.writeSelectedRows(preSplitColIndex,
							curSplitColIndex, 0, 1,
							document.leftMargin(), top + tbl.getRowHeight(0),
							canvas);
					// 打印纵向分页的内容，跳过第1行，第１行为表头且已经打印在上面。
					tbl.writeSelectedRows(preSplitColIndex,
							curSplitColIndex, start, stop,
							document.leftMargin(), top, canvas);
					document.newPage();
					pageNumber++;
					preSplitColIndex = curSplitColIndex;
					if (index == splitColIndex.size() - 1) {
						// 设置打印表头
						tbl.writeSelectedRows(preSplitColIndex, -1, 0,
								1, document.leftMargin(),
								top + tbl.getRowHeight(0),
								canvas);
						// 打印纵向分页的内容，跳过第1行，第１行为表头且已经打印在上面。
						tbl.writeSelectedRows(preSplitColIndex, -1, start, stop,
								document.leftMargin(), top,
								canvas);
					}
				}

				// With no splits, the full width of the band is drawn on one page.
				if (splitColIndex.isEmpty()) {
					// 设置打印表头
					tbl.writeSelectedRows(preSplitColIndex, -1, 0,
							1, document.leftMargin(),
							top + tbl.getRowHeight(0), canvas);
					// 打印纵向分页的内容，跳过第1行，第１行为表头且已经打印在上面。
					tbl.writeSelectedRows(preSplitColIndex, -1, start, stop,
							document.leftMargin(), top, canvas);
				}
				// The row that overflowed becomes the first row of the next band.
				start = stop;
				document.newPage();
				// 第n行由于carrotY不足放不下
				yPos = top - tbl.getRowHeight(i);
				pageNumber++;
			}
			// The last body row flushes the remaining band. If the same row also overflowed above,
			// the earlier band was already flushed and this band holds only that row. stop is set
			// past the last row index so the slice covers through the table's final row. With
			// count equal to 1 (no details and no summary), the loop never runs and no table rows
			// are drawn.
			if (i == count - 1) {
				stop = i + 2;
				int preSplitColIndex = 0, curSplitColIndex = -1;
				for (int index = 0; index < splitColIndex.size(); index++) {
					curSplitColIndex = splitColIndex.get(index);
					// 设置打印表头
					tbl.writeSelectedRows(preSplitColIndex,
							curSplitColIndex, 0, 1,
							document.leftMargin(), top + tbl.getRowHeight(0),
							canvas);
					// 打印纵向分页的内容，跳过第1行，第１行为表头且已经打印在上面。
					tbl.writeSelectedRows(preSplitColIndex,
							curSplitColIndex, start, stop,
							document.leftMargin(), top, canvas);
					document.newPage();
					pageNumber++;
					preSplitColIndex = curSplitColIndex;
					if (index == splitColIndex.size() - 1) {
						// 设置打印表头
						tbl.writeSelectedRows(preSplitColIndex, -1, 0,
								1, document.leftMargin(),
								top + tbl.getRowHeight(0),
								canvas);
						// 打印纵向分页的内容，跳过第1行，第１行为表头且已经打印在上面。
						tbl.writeSelectedRows(preSplitColIndex, -1, start, stop,
								document.leftMargin(), top,
								canvas);
					}
				}

				if (splitColIndex.isEmpty()) {
					// 设置打印表头
					tbl.writeSelectedRows(preSplitColIndex, -1, 0,
							1, document.leftMargin(),
							top + tbl.getRowHeight(0), canvas);
					// 打印纵向分页的内容，跳过第1行，第１行为表头且已经打印在上面。
					tbl.writeSelectedRows(preSplitColIndex, -1, start, stop,
							document.leftMargin(), top, canvas);
				}
				pageNumber++;
			}
		}

		document.addTitle(pSetting.getTitle() + ".pdf");
		// Closing finishes writing the PDF into fos. export reads the byte array only after this
		// returns.
		document.close();

		return fos;
	}

	/**
	 * Repeats the drawing loop's height walk to count pages: each band of rows adds 1 page plus
	 * one per split. For example, one split and one overflow give 2 bands, each taking 2 pages, so
	 * 4 pages. The float split count is narrowed to int by the compound assignment.
	 */
	private int getPageTotal(PdfPTable tbl, int count, float top,
			float tableAreaHeight, float splitColIndexSize) {
		int pageTotal = 0;
		float yPos = top;
		for (int i = 1; i < count; i++) {
			yPos -= tbl.getRowHeight(i);
			if (yPos < tableAreaHeight) {
				pageTotal++;
				pageTotal += splitColIndexSize;
				yPos = top - tbl.getRowHeight(i);
			}
			if (i == count - 1) {
				pageTotal++;
				pageTotal += splitColIndexSize;
			}
		}
		return pageTotal;
	}

	/**
	 * 合计数据
	 * 
	 * @param font
	 *            字体
	 * @param columns
	 *            列标题
	 * @param summayDatas
	 *            合计数据
	 * @param tbl
	 *            表格
	 * @param pSetting
	 *            参数
	 */
	private void createSummaryRow(Font font, List<IListColumn> columns,
			List<SummaryResult> summayDatas, PdfPTable tbl, PaperSetting pSetting) {

		// If no entity metadata is found, no summary cells are added.
		MainEntityType mainEntityType = getMainEntityType();
		if (mainEntityType == null) {
			return;
		}

		Map<String, IDataEntityProperty> allFields =
				mainEntityType.getAllFields();
		for (int i = 0; i < columns.size(); i++) {
			IListColumn lstColumn = columns.get(i);
			// Adds one cell per visible column, in the same order as the header, so the summary
			// fills exactly one table row.
			if (lstColumn.getVisible() != 0) {
				PdfPCell pdfCell = new PdfPCell();
				pdfCell.setHorizontalAlignment(getHorizontalAlignment(lstColumn));
				pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				pdfCell.setBackgroundColor(Color.WHITE);
				pdfCell.setBorder(Rectangle.NO_BORDER);

				pdfCell.setBorderWidthTop(0.1f);
				pdfCell.setBorderWidthBottom(0.1f);
				pdfCell.setBorderWidthLeft(0.1f);
				pdfCell.setBorderWidthRight(0.1f);
				pdfCell.setFixedHeight(20);
				String text = EMPTY_LINE;
				// The label goes in the column at index 0 of the full list, not the first visible
				// one. If that column is hidden, no label is printed.
				if (i != 0) {
					// Looks for the summary whose field name equals this column's key exactly.
					// Each non-matching entry resets the text to blank, and a match breaks out, so
					// a column with no summary prints blank.
					for (int r = 0; r < summayDatas.size(); r++) {
						SummaryResult row = summayDatas.get(r);
						String fieldName = row.getFieldName();
						if (lstColumn.getListFieldKey().contentEquals(fieldName)) {
							text = row.toString();

							// Only the part of the key before the first dot is looked up among the
							// entity's fields. Basedata fields are desensitized by entity name and
							// full key, other fields by their property object.
							String[] fieldArr = fieldName.split("\\.");
							IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
							if (fieldProp instanceof BasedataProp) {
								Object desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldName, text);
								if (desensitizeObj != null) {
									text = desensitizeObj.toString();
								}
								break;
							}

							Object desensitizeObj =
									PrintDesensitive.desensitize(fieldProp, text);
							if (desensitizeObj != null) {
								text = desensitizeObj.toString();
							}
							break;
						}
						text = EMPTY_LINE;
					}
				} else {
					text = ResManager.loadKDString("合计", "ListPdfExporter_0",
							"bos-noteprint");
				}
				Paragraph paragraph = new Paragraph(text, font);
				pdfCell.setPhrase(paragraph);

				// 设置自动换行和最小行高
				if (pSetting.isWrap()) {
					pdfCell.setMinimumHeight(pSetting.getListLineHeight());
					pdfCell.setNoWrap(false);
				}

				tbl.addCell(pdfCell);
			}
		}
	}

	private MainEntityType getMainEntityType() {

		// Returns the cached type. A null result is not cached, so the lookup is retried on each
		// call.
		if (mainEntityType != null) {
			return mainEntityType;
		}

		// If the lookup by entityId throws, entityId is treated as a form id and the form config's
		// entity type id is used instead. A failure in that fallback propagates to the caller.
		try {
			mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		} catch (Exception e) {
			String entityTypeId = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
			mainEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
		}

		return mainEntityType;
	}

	/**
	 * 获取相对宽度
	 *
	 * @param usableWidth
	 *            可用宽度
	 * @param columns
	 *            列标题
	 * @param columnWidth
	 *            列宽
	 * @return 相对宽度
	 */
	private float[] getrelativeWidths(float usableWidth,
			List<IListColumn> columns,
			Map<String, Object> columnWidth) {
		// The first pass counts visible columns so the width array matches the number of table
		// columns built later. The second pass fills it in the same column order.
		int length = 0;
		// 获取可见列的个数
		for (int i = 0; i < columns.size(); i++) {
			IListColumn column = columns.get(i);
			if (column.getVisible() != 0) {
				length++;
			}
		}

		float[] relativeWidths = new float[length];
		int j = 0;
		for (int i = 0; i < columns.size(); i++) {
			IListColumn column = columns.get(i);
			if (column.getVisible() != 0) {
				// 针对不同的视图,存储的隐藏列key可能不一样,此处需兼容处理
				String replaceName = column.getListFieldKey();
				// 列key中的"."替换为"_"后再匹配
				if (column.getListFieldKey() != null && column.getListFieldKey().contains(".")) {
					replaceName = column.getListFieldKey().replace('.', '_');
				}

				float width = 0;
				//列宽是按像素传递过来的
				if (columnWidth.containsKey(replaceName)) {
					// A saved pixel width is reduced by a quarter of itself, using integer
					// division. 120 becomes 120 - 30 = 90, and 150 becomes 150 - 37 = 113. The
					// second read casts the value to int, so it must be an Integer.
					width = Float.parseFloat(String.valueOf(columnWidth.get(replaceName))) - (int) columnWidth.get(replaceName) / 4;
				} else if (column.getWidth() == null) {
					width = 30;
				} else {
					// Drops the last two characters of the declared width text. For example,
					// "80px" yields 80.
					String w = column.getWidth().toString();
					width = Float.parseFloat(w.substring(0, w.length() - 2));
				}
				//列宽不小于可用宽度时减半
				if (width >= usableWidth) {
					width = width / 2;
				}
				relativeWidths[j] = width;
				j++;
			}

		}

		return relativeWidths;
	}

	/**
	 * 列标题渲染
	 * 
	 * @param columns
	 *            列标题
	 * @param table
	 *            表格
	 * @param pSetting
	 *            参数
	 */
	private void createHead(List<IListColumn> columns, PdfPTable table,
			PaperSetting pSetting) {
		// The font size comes from the paper setting, is scaled by the custom percentage when that
		// mode is on, and is clamped to at least 1. For example, 10 at 75% gives (int)7.5 = 7. If
		// font creation throws, the font stays null.
		Font font = null;
		try {
			int fontSize = (int) pSetting.getListFieldFont();
			if (CUSTOMWIDE.equals(pSetting.getWideType())) {
				fontSize = (int) (pSetting.getListFieldFont() * pSetting.getWideProportion() / 100);
			}
			font = getPdfChineseFont(Math.max(fontSize, 1));
		} catch (Exception e) {
			LOG.error(e);
		}

		for (int i = 0; i < columns.size(); i++) {
			IListColumn lstColumn = columns.get(i);
			if (lstColumn.getVisible() != 0) {
				PdfPCell pdfCell = new PdfPCell();
				pdfCell.setMinimumHeight(30);
				pdfCell.setHorizontalAlignment(getHorizontalAlignment(lstColumn));
				pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				pdfCell.setBackgroundColor(Color.WHITE);
				pdfCell.setBorder(Rectangle.NO_BORDER);

				pdfCell.setBorderWidthTop(0.1f);
				pdfCell.setBorderWidthBottom(0.1f);
				pdfCell.setBorderWidthLeft(0.1f);
				pdfCell.setBorderWidthRight(0.1f);

				Paragraph paragraph;
				// Sequence columns show "#" instead of their caption.
				if ("fseq".equals(lstColumn.getListFieldKey())
						|| "seq".equals(lstColumn.getListFieldKey())) {
					paragraph = new Paragraph("#", font);
				} else {
					paragraph = new Paragraph(lstColumn.getCaption().toString(), font);
				}

				pdfCell.setPhrase(paragraph);
				table.addCell(pdfCell);
			}
		}
	}

	/**
	 * 明细数据
	 * 
	 * @param columns
	 *            列标题
	 * @param rowDatas
	 *            行数据
	 * @param table
	 *            表格
	 * @param setting
	 *            参数
	 */
	private void createDetailRow(List<IListColumn> columns, List<FormatRowData> rowDatas,
			PdfPTable table, PaperSetting setting) {
		Font font = null;
		try {
			int fontSize = (int) setting.getListFieldFont();
			if (CUSTOMWIDE.equals(setting.getWideType())) {
				fontSize = (int) (setting.getListFieldFont() * setting.getWideProportion() / 100);
			}
			font = getPdfChineseFont(Math.max(fontSize, 1));
		} catch (Exception e) {
			LOG.error(e);
		}

		// Without entity metadata, no detail cells are added.
		MainEntityType mainEntityType = getMainEntityType();
		if (mainEntityType == null) {
			return;
		}

		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		// Each row's main organisation id is read from the "<mainOrg>.id" field and parsed as a
		// long. Rows without it use 0, which merges the rules for every organisation.
		String mainOrg = mainEntityType.getMainOrg();

		for (int r = 0; r < rowDatas.size(); r++) {
			FormatRowData row = rowDatas.get(r);
			long mainOrgId = 0L;
			if (StringUtils.isNotBlank(mainOrg)) {
				FormatFieldData formatFieldData = row.get(mainOrg + ".id");
				if (formatFieldData != null && formatFieldData.getFieldValue() != null) {
					mainOrgId = Long.parseLong((formatFieldData.getFieldValue()).toString());
				}
			}
			// The applicable field-control rule is rebuilt for every row, because rows can belong
			// to different organisations.
			FieldControlRule fieldControlRule = getFieldControlRule(mainOrgId);

			for (int i = 0; i < columns.size(); i++) {
				IListColumn lstColumn = columns.get(i);
				if (lstColumn.getVisible() != 0) {
					PdfPCell pdfCell = new PdfPCell();
					pdfCell.setHorizontalAlignment(getHorizontalAlignment(lstColumn));
					pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					pdfCell.setBackgroundColor(Color.WHITE);
					pdfCell.setBorder(Rectangle.NO_BORDER);

					pdfCell.setBorderWidthTop(0.1f);
					pdfCell.setBorderWidthBottom(0.1f);
					pdfCell.setBorderWidthLeft(0.1f);
					pdfCell.setBorderWidthRight(0.1f);

					// 设置自动换行和最小行高
					if (setting.isWrap()) {
						pdfCell.setMinimumHeight(setting.getListLineHeight());
						pdfCell.setNoWrap(false);
					} else {
						pdfCell.setFixedHeight(setting.getListLineHeight());
					}

					// A merged column becomes a single outer cell containing a nested table with
					// one column per merged item. With no items, the nested table has one column
					// and no cells.
					if (lstColumn instanceof MergeListColumn) {
						List<Control> items = ((MergeListColumn) lstColumn).getItems();
						int itemsSize = 1;
						if (!items.isEmpty()) {
							itemsSize = items.size();
						}
						PdfPTable t = new PdfPTable(itemsSize);
						for (Control item : items) {
							// Each merged item is cast to ListColumn, so items of any other type
							// throw here.
							String fieldKey = ((ListColumn) (item)).getListFieldKey();
							FormatFieldData fieldData = row.get(fieldKey);
							Object text = null;
							if (fieldData != null) {
								// The decimal description is [formatted text, raw value].
								// Formatted text wins, with a full-width yen sign swapped for ¥.
								// Otherwise a BigDecimal is printed only when it is positive, so
								// [null, -5] or [null, 0] prints blank.
								if (item instanceof DecimalListColumn) {
									Object value = fieldData.getFieldValueDesc();
									if (value instanceof Object[]) {
										Object[] objArry = (Object[]) value;
										if (objArry[0] != null) {
											text = objArry[0].toString().replace('￥', '¥');
										} else if (objArry[1] != null) {
											BigDecimal ret = null;
											if (objArry[1] instanceof BigDecimal) {
												ret = (BigDecimal) objArry[1];
											}
											if (ret != null) {
												int cp = ret.compareTo(BigDecimal.ZERO);
												if (cp > 0) {
													text = ret.toString();
												} else {
													text = EMPTY_LINE;
												}
											} else {
												text = EMPTY_LINE;
											}
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = EMPTY_LINE;
									}
								} else if (item instanceof DateListColumn) {
									Object value = fieldData.getFieldValueDesc();
									if (value instanceof Object[]) {
										Object[] objArry = (Object[]) value;
										if (objArry[0] != null) {
											if (objArry[0] instanceof Object[]) {
												Object[] subArry = (Object[]) objArry[0];
												String dd = subArry[0].toString();
												String zone = subArry[1].toString();
												text = dd + "," + zone;
											} else {
												text = objArry[0].toString();
											}
										} else if (objArry[1] != null) {
											text = new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss").format(objArry[1]);
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = EMPTY_LINE;
									}
								} else if (item instanceof TimeListColumn) {
									Object value = fieldData.getFieldValue();
									if (!ObjectUtils.isEmpty(value)) {
										// A time field holds seconds as an Integer and is
										// formatted in the current user's time format.
										text = formatTime((Integer) value);
									} else {
										text = EMPTY_LINE;
									}
								} else if (item instanceof ComboListColumn
										|| item instanceof CheckBoxListColumn) {
									Object value = fieldData.getFieldValueDesc();
									if (!ObjectUtils.isEmpty(value)) {
										text = value;
									} else {
										text = EMPTY_LINE;
									}
								} else if (item instanceof FlexListColumn) {
									StringBuilder flexText = new StringBuilder();
									if (StringUtils.isNotBlank(fieldData.getFieldValue())) {

										ArrayList values
												= (ArrayList) fieldData.getFieldValue();
										for (Object it : values) {
											Map<String, Object> mp = (Map<String, Object>) it;
											if (StringUtils.isBlank(flexText)) {
												flexText.append((String) mp.get(ALIAS));
											} else {
												if (StringUtils.isNotBlank(mp.get(ALIAS))) {
													flexText.append("; ");
													flexText.append((String) mp.get(ALIAS));
												}
											}
										}

									}
									if (flexText.length() > 0) {
										text = flexText.toString();
									} else {
										text = EMPTY_LINE;
									}
								} else {
									// For other columns an array description prefers element [1]
									// over [0], the reverse of the decimal and date branches.
									Object value = fieldData.getFieldValueDesc();
									if (!ObjectUtils.isEmpty(value)) {
										if (value instanceof Object[]) {
											Object[] objArry = (Object[]) value;
											if (objArry[1] != null) {
												text = objArry[1].toString();
											} else if (objArry[0] != null) {
												text = objArry[0].toString();
											} else {
												text = EMPTY_LINE;
											}
										} else {
											text = value;
										}
									} else {
										text = EMPTY_LINE;
									}
								}
							}
							// text is null only when the row has no data for this key. That prints
							// blank and skips masking. Otherwise fields in the can-not-read set
							// are replaced by asterisks.
							String fieldResult = EMPTY_LINE;
							if (text != null) {
								if (!isCanPrint(fieldControlRule, fieldKey)) {
									fieldResult = REPLACE_CHARS_FOR_ENCRYPTION;
								} else {
									fieldResult = text.toString();
								}
							}
							// Sequence columns always show the 1-based row position, overriding
							// masked or empty text.
							if ("fseq".equals(((ListColumn) (item)).getFieldName())
									|| "seq".equals(((ListColumn) (item)).getFieldName())) {
								fieldResult = String.valueOf(r + 1);
							}

							// Desensitizing runs last, on the final text, which includes the
							// asterisks or the row number.
							String[] fieldArr = fieldKey.split("\\.");
							IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
							if (fieldProp instanceof BasedataProp) {
								Object desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldKey, fieldResult);
								if (desensitizeObj != null) {
									fieldResult = desensitizeObj.toString();
								}
							} else {
								Object desensitizeObj =
										PrintDesensitive.desensitize(fieldProp, fieldResult);
								if (desensitizeObj != null) {
									fieldResult = desensitizeObj.toString();
								}
							}

							PdfPCell c = new PdfPCell(new Phrase(fieldResult, font));
							c.setHorizontalAlignment(getHorizontalAlignment((ListColumn) item));
							c.setVerticalAlignment(Element.ALIGN_MIDDLE);
							c.setBackgroundColor(Color.WHITE);
							// Nested cells have no borders, so only the outer cell's border is
							// drawn around the merged group.
							c.disableBorderSide(Rectangle.BOX);
							t.addCell(c);
						}
						// Adding an element switches the outer cell to holding the nested table as
						// its content.
						pdfCell.addElement(t);
						table.addCell(pdfCell);
					} else {
						String fieldKey = lstColumn.getListFieldKey();
						FormatFieldData fieldData = row.get(fieldKey);
						Object text = null;
						if (fieldData != null) {
							// Same decimal rule as the merged-item branch: formatted text first,
							// otherwise only a positive BigDecimal raw value is printed.
							if (lstColumn instanceof DecimalListColumn) {
								Object value = fieldData.getFieldValueDesc();
								if (value instanceof Object[]) {
									Object[] objArry = (Object[]) value;
									if (objArry[0] != null) {
										text = objArry[0].toString().replace('￥', '¥');
									} else if (objArry[1] != null) {
										BigDecimal ret = null;
										if (objArry[1] instanceof BigDecimal) {
											ret = (BigDecimal) objArry[1];
										}
										if (ret != null) {
											int cp = ret.compareTo(BigDecimal.ZERO);
											if (cp > 0) {
												text = ret.toString();
											} else {
												text = EMPTY_LINE;
											}
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = EMPTY_LINE;
									}
								} else {
									text = EMPTY_LINE;
								}
							} else if (lstColumn instanceof DateListColumn) {
								Object value = fieldData.getFieldValueDesc();
								if (value instanceof Object[]) {
									Object[] objArry = (Object[]) value;
									if (objArry[0] != null) {
										if (objArry[0] instanceof Object[]) {
											Object[] subArry = (Object[]) objArry[0];
											String dd = subArry[0].toString();
											String zone = subArry[1].toString();
											text = dd + "," + zone;
										} else {
											text = objArry[0].toString();
										}
									} else if (objArry[1] != null) {
										text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
												.format(objArry[1]);
									} else {
										text = EMPTY_LINE;
									}
								} else {
									text = EMPTY_LINE;
								}
							} else if (lstColumn instanceof TimeListColumn) {
								Object value = fieldData.getFieldValue();
								if (!ObjectUtils.isEmpty(value)) {
									text = formatTime((Integer) value);
								} else {
									text = EMPTY_LINE;
								}
							} else if (lstColumn instanceof ComboListColumn
									|| lstColumn instanceof CheckBoxListColumn) {
								Object value = fieldData.getFieldValueDesc();
								if (!ObjectUtils.isEmpty(value)) {
									text = value;
								} else {
									text = EMPTY_LINE;
								}
							} else if (lstColumn instanceof FlexListColumn) {
								StringBuilder flexText = new StringBuilder();
								if (StringUtils.isNotBlank(fieldData.getFieldValue())) {

									ArrayList values = (ArrayList) fieldData.getFieldValue();
									for (Object item : values) {
										Map<String, Object> mp = (Map<String, Object>) item;
										if (StringUtils.isBlank(flexText)) {
											flexText.append((String) mp.get(ALIAS));
										} else {
											if (StringUtils.isNotBlank(mp.get(ALIAS))) {
												flexText.append("; ");
												flexText.append((String) mp.get(ALIAS));
											}
										}
									}

								}
								if (flexText.length() > 0) {
									text = flexText.toString();
								} else {
									text = EMPTY_LINE;
								}
							} else {
								Object value = fieldData.getFieldValueDesc();
								if (!ObjectUtils.isEmpty(value)) {
									if (value instanceof Object[]) {
										Object[] objArry = (Object[]) value;
										if (objArry[1] != null) {
											text = objArry[1].toString();
										} else if (objArry[0] != null) {
											text = objArry[0].toString();
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = value;
									}
								} else {
									text = EMPTY_LINE;
								}
							}
						}
						// Masking, the sequence override and then desensitizing follow the same
						// order as for merged items.
						String fieldResult = EMPTY_LINE;
						if (text != null) {
							if (!isCanPrint(fieldControlRule, fieldKey)) {
								fieldResult = REPLACE_CHARS_FOR_ENCRYPTION;
							} else {
								fieldResult = text.toString();
							}
						}
						if ("fseq".equals(lstColumn.getFieldName())
								|| "seq".equals(lstColumn.getFieldName())) {
							fieldResult = String.valueOf(r + 1);
						}

						String[] fieldArr = fieldKey.split("\\.");
						IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
						if (fieldProp instanceof BasedataProp) {
							Object desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldKey, fieldResult);
							if (desensitizeObj != null) {
								fieldResult = desensitizeObj.toString();
							}
						} else {
							Object desensitizeObj =
									PrintDesensitive.desensitize(fieldProp, fieldResult);
							if (desensitizeObj != null) {
								fieldResult = desensitizeObj.toString();
							}
						}

						Paragraph paragraph = new Paragraph(fieldResult, font);
						pdfCell.setPhrase(paragraph);
						table.addCell(pdfCell);
					}
				}
			}
		}
	}

	/**
	 * A new base font is built on every call. createPdf and each of the three cell builders call
	 * this separately, so the fallback can be logged several times in one export.
	 */
	private Font getPdfChineseFont(int size) throws Exception {
		BaseFont bfChinese = null;
		try {
			bfChinese = createBaseFont();
		} catch (Exception ex) {
			LOG.error(
					"列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- "
							+ ex.getCause());
			bfChinese = BaseFont.createFont("STSongStd-Light",
					"UniGB-UCS2-H", false);
		}
		return new Font(bfChinese, size, Font.NORMAL);
	}

	/**
	 * 获取指定字体 （动态创建）
	 * @return basefont
	 */
	private static BaseFont createBaseFont() throws Exception {
		// 默认为宋体，字号为12
		java.awt.Font kf = KDFont.loadFontFromJAR("宋体", java.awt.Font.PLAIN, 12);
		BaseFont baseFont = PrintFontMapper.createInstance().awtToPdf(kf);
		return baseFont;
	}

	/**
	 * 汇总适用于指定组织的字段控制规则
	 *
	 * @param orgId
	 *            主组织id，为0时汇总全部规则
	 * @return 字段控制规则，未设置规则时为null
	 */
	private FieldControlRule getFieldControlRule(long orgId) {
		// Null rules mean no restrictions. The caller then gets null, and isCanPrint returns true
		// for every field.
		if (fieldControlRules == null) {
			return null;
		}
		// Starts from empty collections so the matching rules can be merged by union. A DTO with a
		// null rule contributes nothing.
		FieldControlRule fieldControlRule = new FieldControlRule();
		fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotReadFields(new HashSet<>());
		fieldControlRule.setCanNotWriteFields(new HashSet<>());
		// For a known organisation, only DTOs for that main organisation, or DTOs that include
		// sub-organisations and list this id, are merged.
		if (orgId != 0L) {
			for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
				if (Objects.equals(listField.getMainOrgId(), orgId) || (
						listField.getIncludeSubOrg() && listField.getSubOrgId().contains(orgId))) {
					FieldControlRule temp = listField.getFieldControlRule();
					if (temp != null) {
						fieldControlRule.getCanNotReadRuleFields()
								.addAll(temp.getCanNotReadRuleFields());
						fieldControlRule.getCanNotWriteRuleFields()
								.addAll(temp.getCanNotWriteRuleFields());
						fieldControlRule.getCanNotReadFields()
								.addAll(temp.getCanNotReadFields());
						fieldControlRule.getCanNotWriteFields()
								.addAll(temp.getCanNotWriteFields());
					}
				}
			}
		} else {
			// With organisation id 0, every DTO's rule is merged.
			for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
				FieldControlRule temp = listField.getFieldControlRule();
				if (temp != null) {
					fieldControlRule.getCanNotReadRuleFields()
							.addAll(temp.getCanNotReadRuleFields());
					fieldControlRule.getCanNotWriteRuleFields()
							.addAll(temp.getCanNotWriteRuleFields());
					fieldControlRule.getCanNotReadFields()
							.addAll(temp.getCanNotReadFields());
					fieldControlRule.getCanNotWriteFields()
							.addAll(temp.getCanNotWriteFields());
				}
			}
		}

		return fieldControlRule;
	}

	/**
	 * 判断字段是否可以打印
	 *
	 * @param fieldControlRule
	 *            字段控制规则
	 * @param field
	 *            字段名
	 * @return true:可以打印，false:不可以打印
	 */
	private boolean isCanPrint(FieldControlRule fieldControlRule, String field) {
		// Only the can-not-read set is consulted. The write restrictions collected above do not
		// affect printing.
		if (fieldControlRule == null) {
			return true;
		}
		Set<String> canNotReadFields = fieldControlRule.getCanNotReadFields();
		if (canNotReadFields == null || canNotReadFields.isEmpty()) {
			return true;
		} else {
			// Only the part before the first dot is compared. "org.name" is blocked when "org" is
			// unreadable.
			String[] fieldArr = field.split("\\.");
			if (canNotReadFields.contains(fieldArr[0])) {
				return false;
			} else {
				return true;
			}
		}

	}

	/**
	 * 将秒数转为HH:mm:ss格式
	 *
	 * @param time
	 *            秒
	 * @return HH:mm:ss格式的时间，无效时为"0"
	 */
	private String getTime(Integer time) {
		// Null or negative input gives "0". Each part is zero-padded to two digits, so 3725
		// seconds gives 1 h, 125 s left, 2 min and 5 s, which is "01:02:05". Hours of 100 or more
		// print with more digits.
		if (time == null || time < 0) {
			return "0";
		}
		Integer hour = time / 3600;
		time = time % 3600;
		Integer minutes = time / 60;
		Integer second = time % 60;
		String result =
				(hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes + ":" +
						(second < 10 ? "0" : "") + second;
		return result;
	}

	/**
	 * 按当前用户的时间格式格式化秒数
	 *
	 * @param time
	 *            秒
	 * @return 格式化后的时间
	 */
	private String formatTime(Integer time) {
		// Null or negative input gives "". Otherwise the seconds are rendered as HH:mm:ss and then
		// reformatted with the user's pattern.
		if (time == null || time < 0) {
			return "";
		}

		String result = getTime(time);
		IInteService inteService =
				ServiceFactory.getService(IInteService.class);
		Long userId = RequestContext.get().getCurrUserId();
		Map<String, String> timeFormat = inteService.getTimeFormat(userId);
		try {
			// SimpleDateFormat parses leniently by default, so 25 hours ("25:00:00") rolls into
			// the next day and prints like 01:00:00. A parse failure returns "".
			Date data = new SimpleDateFormat("HH:mm:ss").parse(result);
			return new SimpleDateFormat(timeFormat.get("timeFormat")).format(data);
		} catch (ParseException e) {
			return "";
		}
	}

	private int getHorizontalAlignment(IListColumn lstColumn) {
		int hAlignment = Element.ALIGN_LEFT;
		String tAlign = lstColumn.getTextAlign();
		// Switching on a null text-align string throws a NullPointerException.
		switch (tAlign) {
			case "right":
				hAlignment = Element.ALIGN_RIGHT;
				break;
			case "left":
				hAlignment = Element.ALIGN_LEFT;
				break;
			case "center":
				hAlignment = Element.ALIGN_CENTER;
				break;
			// With no explicit alignment, integer, decimal, bigint, amount and price source fields
			// align right. Sequence fields are centred, and everything else, including columns
			// that are not ListColumn, aligns left.
			default:
				if (lstColumn instanceof ListColumn) {
					if (((ListColumn) lstColumn).getSrcFieldProp() instanceof IntegerProp
							|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof DecimalProp
							|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof BigIntProp
							|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof AmountProp
							|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof PriceProp) {
						hAlignment = Element.ALIGN_RIGHT;
					} else if ("fseq".equals(((ListColumn) lstColumn).getFieldName())
							|| "seq".equals(((ListColumn) lstColumn).getFieldName())) {
						hAlignment = Element.ALIGN_CENTER;
					} else {
						hAlignment = Element.ALIGN_LEFT;
					}
				}
				break;
		}
		return hAlignment;
	}

}
