/*
 * Maps each weekday to its Calendar.DAY_OF_WEEK code and a display label.
 */
package kd.bd.mpdm.common.calendar;

/**
 * 日历的每周固定休息日：名称为星期几（Calendar.DAY_OF_WEEK，周日为1），值为其显示文字。
 */
public enum CalendarWeekEnum {
    ISSUNREST("1", "周日"),
    ISMONREST("2", "周一"),
    ISTUEREST("3", "周二"),
    ISWEDREST("4", "周三"),
    ISTHUREST("5", "周四"),
    ISFRIREST("6", "周五"),
    ISSATREST("7", "周六");

    /**
     * getName() returns this code, e.g. "1" for ISSUNREST, while the enum's own name() still
     * returns "ISSUNREST".
     */
    private final String name;
    private final String value;

    CalendarWeekEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
