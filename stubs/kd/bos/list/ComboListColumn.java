// Stand-in for the host platform's list column showing combo values.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
}
