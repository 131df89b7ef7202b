// Stand-in for the host platform's link entry property: rows that record source links.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
