// Stand-in for the host platform's sub-entry property: rows of an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
