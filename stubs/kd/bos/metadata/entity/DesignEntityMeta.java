// Stand-in for the host platform's design-time entity metadata record type (only named as a class by the callers).
package kd.bos.metadata.entity;

public class DesignEntityMeta {
}
