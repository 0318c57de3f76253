package kd.bd.mpdm.common.utils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * 日历日期计算
 */
public class TimeUtil {
    /** The whole calendar days from the first date to the second (the time of day is ignored); 0 for the same day. */
    public static int daysBetween(Calendar from, Calendar to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /** True when both fall on the same year, month and day. */
    public static boolean isSameDate(Calendar a, Calendar b) {
        return toLocalDate(a).equals(toLocalDate(b));
    }

    private static LocalDate toLocalDate(Calendar cal) {
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
}
