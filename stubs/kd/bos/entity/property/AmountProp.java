// Stand-in for the host platform's amount field property: decimal controlled by a currency field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
