// Stand-in for the host platform's price field property: decimal controlled by a currency field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
