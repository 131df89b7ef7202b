// Stand-in for the host platform's entry entity metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
}
