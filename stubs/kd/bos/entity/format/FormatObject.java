// Stand-in for the host platform's user display format: holds the number, time, currency and date formats set on it.
package kd.bos.entity.format;

public class FormatObject {
    private NumberFormatObject numberFormat;
    private TimeFormatObject timeFormat;
    private CurrencyFormatObject currencyFormat;
    private DateFormatObject dateFormat;

    public NumberFormatObject getNumberFormat() { return numberFormat; }
    public void setNumberFormat(NumberFormatObject v) { this.numberFormat = v; }
    public TimeFormatObject getTimeFormat() { return timeFormat; }
    public void setTimeFormat(TimeFormatObject v) { this.timeFormat = v; }
    public CurrencyFormatObject getCurrencyFormat() { return currencyFormat; }
    public void setCurrencyFormat(CurrencyFormatObject v) { this.currencyFormat = v; }
    public DateFormatObject getDateFormat() { return dateFormat; }
    public void setDateFormat(DateFormatObject v) { this.dateFormat = v; }
}
