// Stand-in for the host platform: a Qty field, a decimal, measured in the unit of its unit field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String unitProp;

    /** The key of the unit field the quantity is measured in (metadata "unit"), or null. */
    public String getUnitProp() {
        return unitProp;
    }

    public void setUnitProp(String unitProp) {
        this.unitProp = unitProp;
    }
}
