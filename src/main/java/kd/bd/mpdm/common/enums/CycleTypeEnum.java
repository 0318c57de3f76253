/*
 * Maps each cycle type to its stored one-letter code, read through getValue, e.g. "B" for FIXED.
 */
package kd.bd.mpdm.common.enums;

/**
 * 周期类型：动态周期、固定周期、指定周期
 */
public enum CycleTypeEnum {
    DYNAMIC("A"),
    FIXED("B"),
    CHOOSE("C");

    private final String value;

    CycleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
