// Stand-in for the host platform's main (head) entity metadata.
package kd.bos.metadata.entity;

public class MainEntity extends Entity<Object, Object> {
}
