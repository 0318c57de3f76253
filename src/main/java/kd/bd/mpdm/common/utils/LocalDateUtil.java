/*
 * Converts between Date and LocalDate in the JVM default zone, returning null for null input.
 */
package kd.bd.mpdm.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date 与 LocalDate 互转（系统默认时区）
 */
public class LocalDateUtil {
    public static LocalDate date2LocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDate2Date(LocalDate localDate) {
        // Gives midnight at the start of that day, so any time of day is lost.
        return localDate == null ? null : Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
