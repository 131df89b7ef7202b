// Stand-in for the host platform's currency display format: a plain bean read from the user's format settings.
package kd.bos.entity.format;

public class CurrencyFormatObject {
}
