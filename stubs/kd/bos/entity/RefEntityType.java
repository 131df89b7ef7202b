// Stand-in for the host platform's referenced (base data) entity type.
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }
}
