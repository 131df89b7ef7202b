// Stand-in for the host platform's report column group: a multi-level header holding child columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private String fieldKey;
    private String textAlign;
    private List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public List<AbstractReportColumn> getChildren() { return children; }
    public void setChildren(List<AbstractReportColumn> children) { this.children = children; }
}
