// Stand-in for the host platform's report column base: caption, user format and header flags set by callers.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn implements IBaseColumn {
    private LocaleString caption;
    private FormatObject userFormat;
    private boolean hideSingleColumnRow;

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public FormatObject getUserFormat() { return userFormat; }
    public void setUserFormat(FormatObject userFormat) { this.userFormat = userFormat; }
    public boolean isHideSingleColumnRow() { return hideSingleColumnRow; }
    public void setHideSingleColumnRow(boolean hideSingleColumnRow) { this.hideSingleColumnRow = hideSingleColumnRow; }
}
