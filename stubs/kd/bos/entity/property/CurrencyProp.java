// Stand-in for the host platform's currency field property: reference to a currency.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
