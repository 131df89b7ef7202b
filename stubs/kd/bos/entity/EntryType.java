// Stand-in for the host platform's entry type: rows in their own table, linked to the parent row by a parent-id column.
package kd.bos.entity;

public class EntryType extends EntityType {
    private String parentIdColumn = "fid";
    private String seqColumn;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** Column of this entry's table holding the parent row's id (schema key "fk"). */
    public String getParentIdColumn() {
        return parentIdColumn;
    }

    public void setParentIdColumn(String parentIdColumn) {
        this.parentIdColumn = parentIdColumn;
    }

    /** Column holding the row order (schema key "seq"), or null. */
    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }
}
