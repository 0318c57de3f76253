// Stand-in for the host platform: a Amount field, a decimal.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
