// Stand-in for the host platform's unit field property: reference to a measure unit.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
