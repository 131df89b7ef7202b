// Stand-in for the host platform's list column showing check boxes.
package kd.bos.list;

public class CheckBoxListColumn extends ListColumn {
}
