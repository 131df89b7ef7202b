// Stand-in for the host platform's list column showing numbers.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
}
