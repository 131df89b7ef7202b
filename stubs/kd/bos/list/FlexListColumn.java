// Stand-in for the host platform's list column showing flex (multi-dimension) values.
package kd.bos.list;

public class FlexListColumn extends ListColumn {
}
