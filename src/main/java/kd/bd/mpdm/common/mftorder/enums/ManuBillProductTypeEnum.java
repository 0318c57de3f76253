package kd.bd.mpdm.common.mftorder.enums;

/**
 * Product types of an order row.
 */
public enum ManuBillProductTypeEnum {
    /** The main product: a top-level row of the tree entry. */
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
