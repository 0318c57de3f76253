/*
 * Stored one-letter codes of the cycle units; getValue gives "A" for DAY and "C" for YEAR.
 */
package kd.bd.mpdm.common.enums;

/**
 * 周期单位：日、月、年（"D" 为时分，按分钟计）
 */
public enum CycleUnitEnum {
    DAY("A"),
    MONTH("B"),
    YEAR("C");

    private final String value;

    CycleUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
