/*
 * Renders report grid rows into a PDF and returns the temporary-file URL that PrintFileUtil gives
 * for the bytes. export takes page size, orientation and margins from the PaperSetting and column
 * widths from the cwg column settings. It then fills one PdfPTable with a header row
 * (createHeadNew, which may nest group headers) and one row per record (createDetailRow, which
 * gets text from getCellValue). Rows are placed page by page with writeSelectedRows, which repeats
 * the header and slices columns onto extra pages when the table is wider than the page.
 * getPageTotal predicts the page count first, and the static font and DPI values are shared by
 * every instance.
 */
package kd.bos.mvc.export;

import com.kingdee.bos.ctrl.print.io.PrintFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.IColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.export.IExporter;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.entity.TreeNode;
import kd.bos.mvc.export.entity.TreeNodeUtil;
import kd.bos.svc.util.print.PrintFileUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements IExporter for column type T, but the width and body code casts each column of the
 * columns list to ReportColumn, so that list must hold only ReportColumn instances.
 */
public class GridPdfExporter<T extends IBaseColumn> implements IExporter<T> {

    private static final Log log = LogFactory.getLog(GridPdfExporter.class);

    /**
     * Cached screen resolution; -1 means not read yet. It is declared before PIXEL_PER_LOMETRIC so
     * that it already holds -1 when that constant's initializer calls getCurrentDpi; declared
     * after it, the field would still be 0 during that call, the constant would become 0, and the
     * -1 initializer would run afterwards.
     */
    private static int currentDpi = -1;
    // 每0.1毫米对应的像素数
    private static final float PIXEL_PER_LOMETRIC = getCurrentDpi() / 254.3f;

    /**
     * Shared PDF font built once from the bundled font; it stays null if loading fails, and export
     * and getPdfChineseFont then fall back to the STSongStd-Light CJK font.
     */
    private static BaseFont baseFont = null;

    static {
        // Loads a plain 12pt font from the jar and maps it through PrintFontMapper to an iText
        // BaseFont; only the base font is kept, and sizes are set later per Font.
        try {
            Font kdFont = KDFont.loadFontFromJAR("宋体", Font.PLAIN, 12);
            baseFont = PrintFontMapper.createInstance().awtToPdf(kdFont);
        } catch (Exception e) {
            // A failure is only logged, so class loading still succeeds and the null baseFont
            // triggers the fallback paths.
            log.error(e.getCause());
        }
    }

    /**
     * Lazily reads the screen DPI once; this static cache has no synchronization, so concurrent
     * first calls may both query the toolkit.
     */
    public static int getCurrentDpi() {
        if (currentDpi == -1) {
            try {
                // In a headless JVM the AWT toolkit throws instead of returning a resolution, and
                // the catch below then pins the value at 96.
                currentDpi = Toolkit.getDefaultToolkit().getScreenResolution();
            } catch (Exception e) {
                // 默认96dpi
                currentDpi = 96;
            }
        }
        return currentDpi;
    }

    /**
     * 0.1毫米单位转换成像素
     */
    public static final float lom2Pixel(float lom) {
        // Multiplies by pixels per 0.1 mm and adds 0.5; the result stays a float, so the 0.5 is
        // kept rather than used for rounding. At 96 dpi the factor is about 0.3775, so 100 (10 mm)
        // gives about 38.25.
        return (float) (lom * PIXEL_PER_LOMETRIC + 0.5);
    }

    /**
     * 像素转换成0.1毫米单位
     */
    public static final float pixel2Lom(Float pixel) {
        // Inverse of lom2Pixel plus 0.5: at 96 dpi, 38 pixels gives about 100.66 + 0.5 = 101.16.
        // The boxed Float is unboxed, so a null argument throws NullPointerException.
        return (float) (pixel / PIXEL_PER_LOMETRIC + 0.5);
    }

    @Override
    public String export(List<T> columns, DynamicObjectCollection rowDatas,
                         NumberFormatProvider numberFormatProvider, PaperSetting pSetting,
                         Map<String, Object> columnSetting, List<T> rawColumns) {
        // Delegates with an empty custom-parameter map, so header/footer customization is simply
        // absent.
        return export(columns, rowDatas, numberFormatProvider, pSetting, columnSetting, rawColumns, new HashMap<String, Object>(0));
    }

    @Override
    public String export(List<T> columns, DynamicObjectCollection rowDatas,
                         NumberFormatProvider numberFormatProvider, PaperSetting pSetting,
                         Map<String, Object> columnSetting, List<T> rawColumns, Map<String, Object> customParams) {
        // The row type's name becomes the form id, used both for the header/footer and for naming
        // the temporary file.
        DynamicObjectType dynamicObjectType = rowDatas.getDynamicObjectType();
        // PDF打印所需的参数，如标题、文件大小、页面方向等
        String formName = pSetting.getTitle();
        String formId = dynamicObjectType.getName();

        String appId = pSetting.getAppId();

        // 将PDF输出至字节流
        ByteArrayOutputStream fos = new ByteArrayOutputStream();

        // 增加表格列宽
        Map<String, Float> columnWidth = getColumnWidth(columnSetting);
        // A4 595宽
        Rectangle pageSize = PageSize.A4;
        String paperType = pSetting.getPaperType();
        // Only the exact value "b5" selects B5; any other paper type, including null, stays on A4.
        if ("b5".equals(paperType)) {
            pageSize = PageSize.B5;
        }
        Rectangle rotatePage = new Rectangle(pageSize);
        String orentation = pSetting.getOrentation();
        // Anything other than "vertical", null included, produces a landscape page; rotate()
        // returns a new rectangle with width and height swapped.
        if (!("vertical".equals(orentation))) {
            rotatePage = pageSize.rotate();
        }
        // 边距(毫米)读取并转成像素
        float marginLeft = GridPdfExporter.lom2Pixel(pSetting.getMarginLeft() * 10);
        float marginRight = GridPdfExporter.lom2Pixel(pSetting.getMarginRight() * 10);
        float marginTop = GridPdfExporter.lom2Pixel(pSetting.getMarginTop() * 10);
        float marginBottom = GridPdfExporter.lom2Pixel(pSetting.getMarginBottom() * 10);

        // 根据列宽设置每个列的宽度
        float usableWidth = rotatePage.getWidth() - marginLeft - marginRight;
        // 整表按列相对宽度占比
        float[] relativeWidths = getrelativeWidths(usableWidth, columns, columnWidth);
        // 重新计算相对列宽
        if("pagewide".equals(pSetting.getWideType())) {
            float allRelativeWidths = 0;
            for (float relativeWidth : relativeWidths) {
                allRelativeWidths += relativeWidth;
            }
            // 文件可用的宽度
            float[] newRelativeWidths = new float[relativeWidths.length];
            for (int i = 0; i < relativeWidths.length; i++) {
                newRelativeWidths[i] = relativeWidths[i] * (usableWidth / allRelativeWidths);
            }
            relativeWidths = newRelativeWidths;
        }else if("customwide".equals(pSetting.getWideType())){
            float wideProportion = pSetting.getWideProportion();
            float[] newRelativeWidths = new float[relativeWidths.length];
            for (int i = 0; i < relativeWidths.length; i++) {
                // 文档宽度 可根据算出的比例缩放
                newRelativeWidths[i] = relativeWidths[i] * (wideProportion / 100);
            }
            relativeWidths = newRelativeWidths;
        }

        // 文档结构:文件大小 左间距 右间距 头间距 底间距
        Document document = new Document(rotatePage, marginLeft, marginRight, marginTop, marginBottom);
        try {
            // 取得writer的实例
            PdfWriter writer = PdfWriter.getInstance(document, fos);
            // Same fallback as getPdfChineseFont: if the static font failed to load, a CJK font is
            // created for the header and footer.
            BaseFont bfChinese = baseFont;
            if(bfChinese==null) {
                try {
                    // 添加中文字体
                    bfChinese = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
                } catch (Exception ex) {
                    log.error("列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
                }
            }

            PdfHeaderFooter headerFooter = new PdfHeaderFooter(bfChinese, 16, 12, rotatePage);

            headerFooter.setHeaderText(pSetting.getTitle());
            headerFooter.setFormId(dynamicObjectType.getName());
            // Registered before document.open() so that page events fire for the first page as
            // well.
            writer.setPageEvent(headerFooter);
            // 设置额外页眉参数
            headerFooter.setCustomParams(customParams);
            // 打开文档
            document.open();
            // 实例化表格与表格的初始设置
            PdfPTable tbl = new PdfPTable(relativeWidths);
            float allWidth = 0;
            for (float temp : relativeWidths) {
                allWidth += temp;
            }
            tbl.setTotalWidth(allWidth);

            // 创建表格标题
            createHeadNew(rawColumns, tbl, usableWidth, columnWidth, pSetting);
            // 每行数据依次添加
            for (DynamicObject row : rowDatas) {
                // 创建表格内容
                // 含有对于数据格式的处理以及某些字段的特殊处理在方法createDetailRow中
                createDetailRow(columns, row, tbl, pSetting, numberFormatProvider);
            }

            // Number of table rows: one header row plus one per record; row indexes 1 through
            // count-1 are data.
            int count = rowDatas.size() + 1;
            int firstDataRow = 1;
            float totalWidth = 0;
            float tempWidth = 0;
            int numCols = relativeWidths.length;
            // Scans the column widths and records each index where the running width first goes
            // past the usable width, except in page-wide mode, where everything already fits. With
            // 500 usable and widths 200, 200, 200 the sum reaches 600 at index 2, so 2 is recorded
            // and the running width restarts at 200.
            List<Integer> splitColIndex = new ArrayList<>();
            for (int k = 0; k < numCols; k++) {
                totalWidth += relativeWidths[k];
                tempWidth += relativeWidths[k];
                if (tempWidth > (rotatePage.getWidth() - marginLeft - marginRight)
                        && !"pagewide".equals(pSetting.getWideType())) {
                    splitColIndex.add(k);
                    tempWidth = relativeWidths[k];
                }
            }
            // Same sum as allWidth, so the table width is unchanged.
            tbl.setTotalWidth(totalWidth);

            PdfContentByte canvas = writer.getDirectContent();
            // 起始行y坐标
            float top = document.top() - 20 - 15 - tbl.getRowHeight(0);
            // 行y坐标
            float yPos = top;

            int start = firstDataRow;
            int stop = firstDataRow;
            int pageTotal = 0;
            // 表格底部需要留出20份(1/72英寸)
            float tableAreaHeight = document.bottomMargin() + 20;
            float splitColIndexSize = splitColIndex.size();
            // Computed before any row is written so that the page event already has the total.
            pageTotal = getPageTotal(tbl, count, top, tableAreaHeight, splitColIndexSize);
            // 设置总页码
            headerFooter.setPageNumber(pageTotal);
            // 行高大于表格底部剩余高度，则重新设置该行高度
            float largeRowHeight = top - tableAreaHeight;
            int pageNumber = 0;
            for (int i = 1; i < count; i++) {
                // An over-tall row is capped to the available height. If it starts the current
                // page, yPos is set exactly to the limit, which is not below it, so the row stays
                // on this page and the next row forces the break.
                if (tbl.getRowHeight(i) > largeRowHeight) {
                    tbl.getRow(i).setMaxHeights(largeRowHeight);
                    if (start == i) {
                        yPos = tableAreaHeight;
                    } else {
                        yPos -= tbl.getRowHeight(i);
                    }
                } else {
                    yPos -= tbl.getRowHeight(i);
                }
                // Row i does not fit. writeSelectedRows treats its end indexes as exclusive, so
                // rows start through i-1 are written here and row i opens the next page.
                if (yPos < tableAreaHeight) {
                    stop = i;
                    // 写入单元到指定位置
                    // writeSelectedRows(colStart, colEnd, rowStart, rowEnd, x, y, canvas)
                    // startIndex,endIndex 为列范围，start,stop 为行范围
                    int startIndex = 0;
                    int endIndex = -1;
                    // Each recorded split index ends one column slice. With splits [2, 4] on 6
                    // columns, slices 0-1 and 2-3 each get their own page, and the last slice from
                    // 4 to the end (-1 means all remaining columns) is written on the page that
                    // the newPage after this loop closes.
                    for (int index = 0; index < splitColIndex.size(); index++) {
                        endIndex = splitColIndex.get(index);
                        // Row 0 (the header) is redrawn for each slice and page; its top edge is
                        // placed one header height above top.
                        tbl.writeSelectedRows(startIndex, endIndex, 0, 1, document.leftMargin(),
                                top + tbl.getRowHeight(0), canvas);
                        tbl.writeSelectedRows(startIndex, endIndex, start, stop, document.leftMargin(),
                                top, canvas);
                        document.newPage();
                        pageNumber++;
                        startIndex = endIndex;
                        if (index == (splitColIndex.size() - 1)) {
                            tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(),
                                    top + tbl.getRowHeight(0), canvas);
                            tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(),
                                    top, canvas);
                        }
                    }
                    // Without splits the whole width is written at once: the header, then the data
                    // rows.
                    if (splitColIndex.isEmpty()) {
                        tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(),
                                top + tbl.getRowHeight(0), canvas);
                        tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(),
                                top, canvas);
                    }
                    // The row that overflowed becomes the first row of the next page, and yPos
                    // already accounts for its height there.
                    start = stop;
                    document.newPage();
                    yPos = top - tbl.getRowHeight(i);
                    pageNumber++;

                }

                // 最后一行
                if (i == (count - 1)) {
                    stop = i + firstDataRow + firstDataRow;
                    int startIndex = 0;
                    int endIndex = 0;
                    for (int index = 0; index < splitColIndex.size(); index++) {
                        endIndex = splitColIndex.get(index);
                        tbl.writeSelectedRows(startIndex, endIndex, 0, 1, document.leftMargin(),
                                top + tbl.getRowHeight(0), canvas);
                        tbl.writeSelectedRows(startIndex, endIndex, start, stop, document.leftMargin(),
                                top, canvas);
                        document.newPage();
                        pageNumber++;
                        startIndex = endIndex;
                        if (index == (splitColIndex.size() - 1)) {
                            tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(),
                                    top + tbl.getRowHeight(0), canvas);
                            tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(),
                                    top, canvas);
                        }
                    }
                    if (splitColIndex.isEmpty()) {
                        tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(),
                                top + tbl.getRowHeight(0), canvas);
                        tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(),
                                top, canvas);
                    }

                    pageNumber++;
                }
            }
            document.addTitle(formName + ".pdf");
            // 关闭文档(不关闭流，生成的PDF无法打开)
            document.close();
        } catch (Exception ex) {
            // Any failure while building the PDF is logged and rethrown, so no file is written.
            log.error(ex);
            // The exception is wrapped unchecked because the IExporter signature declares no
            // checked exceptions.
            throw new RuntimeException(ex);
        }
        // 写入临时文件并返回文件路径
        return writeToFile(fos, formName, formId, appId);
    }

    /**
     * Replays the row placement of export without writing anything: each page break and the final
     * flush count one page plus one per column split. Two row pages with one split give
     * (1+1)+(1+1) = 4. Unlike export, this count does not cap over-tall rows.
     */
    private int getPageTotal(PdfPTable tbl, int count, float top, float tableAreaHeight, float splitColIndexSize) {
        int pageTotal = 0;
        float yPos = top;
        for (int i = 1; i < count; i++) {
            yPos -= tbl.getRowHeight(i);
            if (yPos < tableAreaHeight) {
                pageTotal++;
                pageTotal = (int) (pageTotal + splitColIndexSize);
                yPos = top - tbl.getRowHeight(i);
            }
            if (i == (count - 1)) {
                pageTotal++;
                pageTotal = (int) (pageTotal + splitColIndexSize);
            }
        }
        return pageTotal;
    }

    /**
     * 计算相对列宽占比
     *
     * @param usableWidth 可打印宽度
     * @param columns     所有列
     * @param columnWidth 用户设置的列宽
     * @return 各列相对宽度
     */
    private float[] getrelativeWidths(float usableWidth, List<T> columns, Map<String, Float> columnWidth) {
        // The result has one width per column, in column order, and it feeds PdfPTable directly,
        // so its length sets the table's column count.
        int length = columns.size();
        float[] relativeWidths = new float[length];
        int j = 0;
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn column = (ReportColumn) columns.get(i);
            float width = 60;

            // A width saved for the field key is in pixels and is multiplied by 3/4 to get points
            // (96 px per inch against 72 pt), so 120 px becomes 90; columns without a saved width
            // get 30.
            if (columnWidth.containsKey(column.getFieldKey())) {
                // 像素按3/4换算为磅
                width = columnWidth.get(column.getFieldKey()) * 3 / 4;
            } else {
                if (column.getWidth() == null) {
                    // 默认大小
                    width = 30;
                } else {
                    width = 30;
                }
            }
            // A single column as wide as the page or wider is halved; 800 px becomes 600 pt, and
            // with 500 usable it becomes 300. This is applied only once, so the result can still
            // exceed the page and then triggers a column split in export.
            if (width >= usableWidth) {
                width = width / 2;
            }
            relativeWidths[j] = width;
            j++;
        }
        return relativeWidths;
    }

    /**
     * 创建主体,时间字段的格式转换，某些字段的处理是在该方法发生
     *
     * @param columns
     * @param rowData
     * @param table
     * @param setting
     * @param numberFormatProvider
     */
    private void createDetailRow(List<T> columns, DynamicObject rowData, PdfPTable table,
                                 PaperSetting setting, NumberFormatProvider numberFormatProvider) {
        // One font per row, sized from the list font setting and scaled by the custom percentage.
        // Math.max keeps it at least 1, so a size of 1 at 50% gives 1 instead of 0. If font
        // creation fails, font stays null.
        com.lowagie.text.Font font = null;
        try {
            int fontSize = (int)setting.getListFieldFont();
            if ("customwide".equals(setting.getWideType())) {
                fontSize = (int) (setting.getListFieldFont() * setting.getWideProportion() / 100);
            }
            font = getPdfChineseFont(Math.max(fontSize, 1));
        } catch (Exception e) {
            log.error(e);
        }
        for (int i = 0; i < columns.size(); i++) {
            ReportColumn rptColumn = (ReportColumn) columns.get(i);
            PdfPCell pdfCell = new PdfPCell();
            // 默认居中，数值类型为right
            pdfCell.setMinimumHeight(30);
            int hAlignment = Element.ALIGN_CENTER;
            // The first column is centered and the second left-aligned whatever their style; from
            // the third column on, the style's text alignment applies and then the field type
            // decides.
            if (i == 0) {
                hAlignment = Element.ALIGN_CENTER;
            } else if (i == 1) {
                hAlignment = Element.ALIGN_LEFT;
            } else if (rptColumn.getStyle() != null) {
                String tAlign = rptColumn.getStyle().getTextAlign();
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
                    default:
                        // An unrecognized alignment value falls back to the field type: numbers
                        // and amounts align right, currency left, and everything else centered.
                        // The same rule applies below when the column has no style.
                        if ((rptColumn.getFieldProperty() instanceof IntegerProp)
                                || (rptColumn.getFieldProperty() instanceof DecimalProp)
                                || (rptColumn.getFieldProperty() instanceof BigIntProp)
                                || (rptColumn.getFieldProperty() instanceof AmountProp)
                                || (rptColumn.getFieldProperty() instanceof PriceProp)) {
                            hAlignment = Element.ALIGN_RIGHT;
                        } else if (rptColumn.getFieldProperty() instanceof CurrencyProp) {
                            // 货币类型默认为left
                            hAlignment = Element.ALIGN_LEFT;
                        } else {
                            hAlignment = Element.ALIGN_CENTER;
                        }
                        break;
                }
            } else {
                if ((rptColumn.getFieldProperty() instanceof IntegerProp)
                        || (rptColumn.getFieldProperty() instanceof DecimalProp)
                        || (rptColumn.getFieldProperty() instanceof BigIntProp)
                        || (rptColumn.getFieldProperty() instanceof AmountProp)
                        || (rptColumn.getFieldProperty() instanceof PriceProp)) {
                    hAlignment = Element.ALIGN_RIGHT;
                } else if (rptColumn.getFieldProperty() instanceof CurrencyProp) {
                    hAlignment = Element.ALIGN_LEFT;
                } else {
                    hAlignment = Element.ALIGN_CENTER;
                }
            }
            pdfCell.setHorizontalAlignment(hAlignment);
            pdfCell.setVerticalAlignment(Element.ALIGN_CENTER);
            pdfCell.setBackgroundColor(Color.WHITE);
            // Clearing all borders and then setting each side's width turns every side back on at
            // 0.1 points, giving thin grid lines.
            pdfCell.setBorder(Rectangle.NO_BORDER);

            pdfCell.setBorderWidthTop(0.1f);
            pdfCell.setBorderWidthBottom(0.1f);
            pdfCell.setBorderWidthLeft(0.1f);
            pdfCell.setBorderWidthRight(0.1f);
            // 是否换行显示：true 换行，单元格高度自适应；false 固定行高
            if(setting.isWrap()){
                pdfCell.setMinimumHeight(setting.getListLineHeight());
                pdfCell.setNoWrap(false);
            }else {
                // 行高
                pdfCell.setFixedHeight(setting.getListLineHeight());
            }

            if (rptColumn.getStyle() != null) {
                // A style font size other than 12 replaces the row font before this cell's text is
                // created.
                if (rptColumn.getStyle().getFontSize() != 12) {
                    try {
                        font = getPdfChineseFont(rptColumn.getStyle().getFontSize());
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }
            String text = getCellValue(rptColumn, rowData, numberFormatProvider);
            // Text and font are combined in a Paragraph that becomes the cell's phrase; cells are
            // added in column order, so each call fills exactly one table row.
            Paragraph paragraph = new Paragraph(text, font);
            pdfCell.setPhrase(paragraph);
            table.addCell(pdfCell);
        }
    }

    protected String getCellValue(IColumn col, DynamicObject rowData,
                                  NumberFormatProvider numberFormatProvider) {
        // The default of a single space matters: per the existing note below, a cell with an empty
        // string prints no border lines.
        String result = " ";
        Object value = col.getValue(rowData, numberFormatProvider);
        // For combo fields the stored value is replaced by its item name. The final else branch
        // then converts that replaced value to the same text, so the replacement has to happen
        // before the type chain below.
        if ((col instanceof ReportColumn) && ((ReportColumn) col).getFieldProperty() instanceof ComboProp) {
            if (value != null) {
                ComboProp combo = (ComboProp) ((ReportColumn) col).getFieldProperty();
                value = combo.getItemByName((String) value);
                result = (String) value;
            }
        }
        // Flex fields ignore the column value and are formatted from the whole row; a null display
        // value becomes an empty string.
        if ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof FlexProp)) {
            value = FlexValueFormatUtils.getReportDisplayValue(rowData,
                    (FlexProp) ((ReportColumn) col).getFieldProperty());
            result = value == null ? "" : value.toString();
        } else {
            // The sequence column and big integers are printed with plain toString, without the
            // currency-symbol replacement used for other numbers.
            if ("fseq".equals(col.getFieldKey())) {
                result = value == null ? "" : value.toString();
            } else if (((ReportColumn) col).getFieldProperty() instanceof BigIntProp) {
                result = value == null ? "" : value.toString();
            } else if (((col instanceof ReportColumn)
                    && ((((ReportColumn) col).getFieldProperty() instanceof IntegerProp)
                    || (((ReportColumn) col).getFieldProperty() instanceof DecimalProp)
                    || (((ReportColumn) col).getFieldProperty() instanceof BigIntProp)
                    || (((ReportColumn) col).getFieldProperty() instanceof AmountProp)
                    || (((ReportColumn) col).getFieldProperty() instanceof PriceProp)))) {
                if (value != null) {
                    // 全角￥替换为半角¥
                    result = value.toString().replace('\uFFE5', '\u00A5');
                } else {
                    // value 为空, 赋值空格字符，再暂不打印单元格框线的情况下，效果类似空字符串，但是空字符串打印不出单元格框线
                    result = " ";
                }

            } else if ((col instanceof ReportColumn) && ((((ReportColumn) col).getFieldProperty() instanceof DateProp)
                    || (((ReportColumn) col).getFieldProperty() instanceof DateTimeProp))) {

                // Date columns may return an array, and only its first element is printed.
                if (value instanceof Object[]) {
                    Object[] val = (Object[]) value;
                    result = val[0].toString();
                } else {
                    result = value == null ? "" : value.toString();
                }
            } else if ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof BooleanProp)) {
                // Null prints nothing; a Boolean true prints the localized "是" text, and any other
                // value, including false or a non-Boolean, prints the localized "否" text.
                result = value == null ? "" : ((value instanceof Boolean) && ((Boolean) value)) ? ResManager.loadKDString("是", "GridPdfExporter_0", "bos-form-mvc") : ResManager.loadKDString("否", "GridPdfExporter_1", "bos-form-mvc");
            } else {
                result = value == null ? "" : value.toString();
            }
        }
        return result;
    }

    /**
     * 写入临时文件并返回文件路径
     *
     * @param fos      PDF文件
     * @param formName PDF文件名
     * @param formId   标识
     * @param appId    应用标识
     * @return 临时文件路径
     */
    private String writeToFile(ByteArrayOutputStream fos, String formName, String formId, String appId) {
        try {
            fos.flush();
        } catch (IOException e) {
            log.error(e);
        }
        // The bytes are copied after export has already closed the document, so they hold the
        // finished PDF.
        byte[] bytes = fos.toByteArray();
        // The PDF bytes are stored as a temporary file named after the form title, and its URL is
        // returned. Only a PDF that export finished building reaches this point.
        return PrintFileUtil.byteToTempUrl(formName + ".pdf", appId, formId, bytes);
    }

    /**
     * 返回指定大小的中文字体
     *
     * @param size 字体大小
     * @return 字体
     * @throws Exception
     */
    private com.lowagie.text.Font getPdfChineseFont(int size) throws Exception {
        // Returns a Font of the requested size on the shared base font. If that is null, a CJK
        // base font is tried instead; if that also fails, the error is logged and the Font is
        // built on a null base font.
        BaseFont bfChinese = baseFont;
        if (bfChinese == null) {
            try {
                // 添加中文字体
                bfChinese = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
            } catch (Exception ex) {
                log.error("列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
            }
        }
        return new com.lowagie.text.Font(bfChinese, size, com.lowagie.text.Font.NORMAL);
    }


    /***
     * 解析表格表头各列宽度
     * @param columnSetting 列设置，列宽取自其中的cwg
     * @return 列标识与宽度的映射
     */
    private Map<String, Float> getColumnWidth(Map<String, Object> columnSetting) {
        // Reads the cwg entry of the column settings as a list of column maps. Any failure, such
        // as a missing cwg entry or an unparsable width, discards the partial result and returns
        // an empty map, so every column falls back to its default width.
        try {
            List<Map<String, Object>> widthMap = (List<Map<String, Object>>) columnSetting.get("cwg");
            Map<String, Float> resultWidths = new HashMap<>(16);
            parseColumnWidth(widthMap, resultWidths);
            return resultWidths;
        } catch (Exception e) {
            log.error("解析表格表头宽度出现异常：", e);
            return Collections.emptyMap();
        }
    }

    private void parseColumnWidth(List<Map<String, Object>> widthMap, Map<String, Float> resultWidths) {
        // A map without children, or with null children, is a leaf and maps colId to its parsed
        // width, for example {colId: "qty", width: "120"} gives qty → 120. Lists of children are
        // walked recursively, and a repeated colId keeps the last width.
        for (Map<String, Object> column : widthMap) {
            if (!column.containsKey("children") || column.get("children") == null) {
                resultWidths.put(column.get("colId").toString(), Float.parseFloat(column.get("width").toString()));
            } else {
                Object value = column.get("children");
                if (value instanceof List) {
                    parseColumnWidth((List<Map<String, Object>>) value, resultWidths);
                }
            }
        }
    }

    /**
     * Flattens a column group depth-first into its visible leaf columns, skipping hidden ones and
     * walking nested groups, so the leaf order matches the grouped header.
     */
    private void parseColumnGroup(List<AbstractReportColumn> children, List<ReportColumn> results) {
        for (AbstractReportColumn temp : children) {
            if (temp instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) temp;
                if (reportColumn.isHide()) {
                    continue;
                } else {
                    results.add((ReportColumn) temp);
                }
            } else if (temp instanceof ReportColumnGroup) {
                parseColumnGroup(((ReportColumnGroup) temp).getChildren(), results);
            }
        }
    }

    /***
     * 创建表格标题
     * @param columns 表格各列
     * @param table pdf表格页面
     * @param usableWidth 可使用的最大宽度
     * @param columnWidth 各列配置的宽度
     * @param setting 打印设置
     */
    private void createHeadNew(List<T> columns, PdfPTable table, float usableWidth, Map<String, Float> columnWidth, PaperSetting setting) {
        com.lowagie.text.Font font = null;
        try {
            // Same font sizing rule as in createDetailRow, so header and body scale together.
            int fontSize = (int)setting.getListFieldFont();
            if ("customwide".equals(setting.getWideType())) {
                fontSize = (int) (setting.getListFieldFont() * setting.getWideProportion() / 100);
            }
            font = getPdfChineseFont(Math.max(fontSize, 1));
        } catch (Exception e) {
            log.error(e);
        }
        for (int i = 0; i < columns.size(); i++) {
            //如果是多级表头
            if (columns.get(i) instanceof ReportColumnGroup) {
                // 根节点
                TreeNode rootTreeNode = TreeNodeUtil.buildTree((ReportColumnGroup) columns.get(i), true);
                // 广度优先遍历
                List<TreeNode> treeNodes = TreeNodeUtil.breadthFirst(rootTreeNode);
                if (CollectionUtils.isNotEmpty(treeNodes)) {

                    // The first node is the root, so its colspan is the number of leaf columns
                    // under the group; the outer cell spans that many columns of the main table.
                    int maxColspan = treeNodes.get(0).getColspan();
                    List<ReportColumn> actualColumn = new ArrayList<>(maxColspan);
                    parseColumnGroup(((ReportColumnGroup) columns.get(i)).getChildren(), actualColumn);

                    // The inner table's widths come from the visible leaves, so the inner header
                    // columns follow the same width rules as the body columns under them.
                    float[] width = getrelativeWidths(usableWidth, (List<T>) (List) actualColumn, columnWidth);
                    PdfPTable innerTable = new PdfPTable(width);

                    for (TreeNode treeNode : treeNodes) {
                        PdfPCell cell = null;
                        Object value = treeNode.getValue();
                        int hAlignment = Element.ALIGN_LEFT;
                        if (value instanceof ReportColumn) {
                            cell = new PdfPCell(new Paragraph(((ReportColumn) value).getCaption().toString(),
                                    font));
                            hAlignment = Element.ALIGN_LEFT;
                            if (((ReportColumn) value).getStyle() != null) {
                                String tAlign = ((ReportColumn) value).getStyle().getTextAlign();
                                // Leaf captions inside a group default to left; an unrecognized
                                // alignment aligns DecimalReportColumn captions right and others
                                // left.
                                switch (tAlign) {
                                    case "right":
                                        hAlignment = Element.ALIGN_RIGHT;
                                        break;
                                    case "center":
                                        hAlignment = Element.ALIGN_CENTER;
                                        break;
                                    case "left":
                                        hAlignment = Element.ALIGN_LEFT;
                                        break;
                                    default:
                                        if (value instanceof DecimalReportColumn) {
                                            hAlignment = Element.ALIGN_RIGHT;
                                        } else {
                                            hAlignment = Element.ALIGN_LEFT;
                                        }
                                        break;
                                }
                            }
                        } else if (value instanceof ReportColumnGroup) {
                            cell = new PdfPCell(new Paragraph(((ReportColumnGroup) value).getCaption().toString(),
                                    font));
                            hAlignment = Element.ALIGN_CENTER;
                            // Group captions default to centered, and any alignment other than
                            // right or left stays centered.
                            String align = ((ReportColumnGroup) value).getTextAlign();
                            switch (align) {
                                case "right":
                                    hAlignment = Element.ALIGN_RIGHT;
                                    break;
                                case "left":
                                    hAlignment = Element.ALIGN_LEFT;
                                    break;
                                case "center":
                                    hAlignment = Element.ALIGN_CENTER;
                                    break;
                                default:
                                    hAlignment = Element.ALIGN_CENTER;
                                    break;
                            }
                        }
                        if (cell != null) {
                            cell.setHorizontalAlignment(hAlignment);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            // The colspan and rowspan from the tree let a group caption stretch
                            // over its children and let a leaf reach down through the remaining
                            // header levels.
                            cell.setColspan(treeNode.getColspan());
                            cell.setRowspan(treeNode.getRowspan());
                            cell.setNoWrap(false);
                            innerTable.addCell(cell);
                        }
                    }
                    // The whole nested header is one cell of the outer table's header row, so row
                    // 0 stays a single row even when it shows several header levels.
                    PdfPCell outCell = new PdfPCell(innerTable);
                    outCell.setColspan(maxColspan);
                    outCell.setRowspan(1);
                    table.addCell(outCell);
                }
            }
            //单表头
            else {
                // A plain header cell spans one column; its alignment follows the style and
                // field-type rule of the body cells, but without the fixed first- and
                // second-column cases.
                ReportColumn rptColumn = (ReportColumn) columns.get(i);
                PdfPCell pdfCell = new PdfPCell();
                pdfCell.setMinimumHeight(30);
                int hAlignment = Element.ALIGN_LEFT;
                if (rptColumn.getStyle() != null) {
                    String tAlign = rptColumn.getStyle().getTextAlign();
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
                        default:
                            if ((rptColumn.getFieldProperty() instanceof IntegerProp)
                                    || (rptColumn.getFieldProperty() instanceof DecimalProp)
                                    || (rptColumn.getFieldProperty() instanceof BigIntProp)
                                    || (rptColumn.getFieldProperty() instanceof AmountProp)
                                    || (rptColumn.getFieldProperty() instanceof PriceProp)) {
                                hAlignment = Element.ALIGN_RIGHT;
                            } else if (rptColumn.getFieldProperty() instanceof CurrencyProp) {
                                hAlignment = Element.ALIGN_LEFT;
                            } else {
                                hAlignment = Element.ALIGN_CENTER;
                            }
                            break;
                    }
                }
                pdfCell.setHorizontalAlignment(hAlignment);
                pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfCell.setBackgroundColor(Color.WHITE);
                pdfCell.setBorder(Rectangle.NO_BORDER);

                pdfCell.setBorderWidthTop(0.1f);
                pdfCell.setBorderWidthBottom(0.1f);
                pdfCell.setBorderWidthLeft(0.1f);
                pdfCell.setBorderWidthRight(0.1f);
                pdfCell.setColspan(1);
                pdfCell.setRowspan(1);

                Paragraph paragraph = new Paragraph(((ReportColumn) columns.get(i)).getCaption().toString(),
                        font);
                // The sequence column's caption is replaced by "#".
                if ("fseq".equals(rptColumn.getFieldKey())) {
                    // 序号列表头显示为#
                    paragraph = new Paragraph("#", font);
                }
                pdfCell.setPhrase(paragraph);
                table.addCell(pdfCell);
            }
        }
    }
}
