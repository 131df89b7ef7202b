// Stand-in for the host platform's referenced (base data) entity type.
package kd.bos.entity;

/** A base data type is a bill type too (callers cast a base data list's entity type to BillEntityType). */
public class RefEntityType extends BillEntityType {
    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }
}
