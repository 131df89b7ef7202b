// Stand-in for the host platform's report column: field key, type, property, width, hide flag and style.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.IColumn;
import kd.bos.entity.NumberFormatProvider;

public class ReportColumn extends AbstractReportColumn implements IColumn {
    private String fieldKey;
    private String fieldType;
    private IDataEntityProperty fieldProperty;
    private boolean hide;
    private LocaleString width;
    private ColumnStyle style;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, String fieldType, LocaleString caption) {
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        setCaption(caption);
    }

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public IDataEntityProperty getFieldProperty() { return fieldProperty; }
    public void setFieldProperty(IDataEntityProperty fieldProperty) { this.fieldProperty = fieldProperty; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public ColumnStyle getStyle() { return style; }
    public void setStyle(ColumnStyle style) { this.style = style; }

    /** A plain number format provider; the stand-in keeps no per-column precision. */
    public static NumberFormatProvider initNumberFormatProvider(DynamicObjectCollection rows, List<ReportColumn> columns) {
        return new NumberFormatProvider();
    }
}
