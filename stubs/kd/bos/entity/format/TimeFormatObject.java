// Stand-in for the host platform's time display format: a plain bean read from the user's format settings.
package kd.bos.entity.format;

public class TimeFormatObject {
}
