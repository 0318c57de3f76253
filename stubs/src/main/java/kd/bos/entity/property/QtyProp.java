// Stand-in for the host platform: a Qty field, a decimal, measured in the unit of its unit field; a
// base-quantity field may follow it.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String unitProp;
    private String baseQtyProp;

    /** The key of the unit field the quantity is measured in (metadata "unit"), or null. */
    public String getUnitProp() {
        return unitProp;
    }

    public void setUnitProp(String unitProp) {
        this.unitProp = unitProp;
    }

    /** The key of the base-quantity field that follows this quantity (metadata "base"), or null. */
    public String getBaseQtyProp() {
        return baseQtyProp;
    }

    public void setBaseQtyProp(String baseQtyProp) {
        this.baseQtyProp = baseQtyProp;
    }
}
