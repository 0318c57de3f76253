package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers shared by the plug-ins.
 */
public class DateUtils {
    /** 1 January of the year, 00:00:00. */
    public static Date getYearFirstDate(int year) {
        return getFirstDayOfMonth(year, 1);
    }

    /** 31 December of the year, 00:00:00. */
    public static Date getYearLastDate(int year) {
        return getLastDayOfMonth(year, 12);
    }

    /** The date at 00:00:00. */
    public static Date getStartOfDay(Date date) {
        return getMinMaxDate(date, true);
    }

    /** The first day of a month (month 1-12), at 00:00:00. */
    public static Date getFirstDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getTime();
    }

    /** The last day of a month (month 1-12), at 00:00:00. */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /** The date's start of day (min) or its last second (not min). */
    public static Date getMinMaxDate(Date date, boolean min) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, min ? 0 : 23);
        cal.set(Calendar.MINUTE, min ? 0 : 59);
        cal.set(Calendar.SECOND, min ? 0 : 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The date without its time (00:00:00 of its day). */
    public static Date getShortDate(Date date) {
        return getStartOfDay(date);
    }

    /** The date moved by a number of days (negative: back). */
    public static Date getAddDate(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
