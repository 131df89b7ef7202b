// Stand-in for the host platform's list column showing dates.
package kd.bos.list;

public class DateListColumn extends ListColumn {
}
