// Stand-in for the host platform's list column showing times of day (seconds).
package kd.bos.list;

public class TimeListColumn extends ListColumn {
}
