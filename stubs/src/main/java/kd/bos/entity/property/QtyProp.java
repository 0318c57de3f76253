// Stand-in for the host platform: a Qty field, a decimal.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
