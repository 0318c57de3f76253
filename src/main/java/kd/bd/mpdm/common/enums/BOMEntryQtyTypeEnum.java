/*
 * Quantity-type codes; the component-list calculation uses a base of 1 for "B" and the order
 * quantity otherwise.
 */
package kd.bd.mpdm.common.enums;

/**
 * BOM分录用量类型：变动、固定、阶梯
 */
public enum BOMEntryQtyTypeEnum {
    VARIABLE("A"),
    FIXED("B"),
    STEP("C");

    public final String value;

    BOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
