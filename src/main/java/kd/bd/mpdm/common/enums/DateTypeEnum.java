/*
 * Stored one-letter codes for how a merge date is chosen; getValue yields "A" for FIXED_DATE.
 */
package kd.bd.mpdm.common.enums;

/**
 * 合并日期类型：固定日期（开始日期加偏移天数）、周期最早日期、周期最晚日期
 */
public enum DateTypeEnum {
    FIXED_DATE("A"),
    EARLY_CYCLE("B"),
    LATEST_CYCLE("C");

    private final String value;

    DateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
