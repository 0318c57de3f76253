// Stand-in for the host platform: a reference to a currency.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
