package kd.bd.mpdm.common.mftorder.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Work days of an org's production calendar (CalendarHelper) for order dates.
 */
public class CalendarUtils {
    /** The toDays-th work day after the start date, same time of day; the start date for 0 days; null when the calendar ends first. */
    public static Date getToWorkDateToDate(int toDays, Date startDate, Long orgId) {
        if (toDays <= 0) {
            return startDate;
        }
        return CalendarHelper.getRecentlyWorkDate(orgId, "A", null, null, startDate, toDays);
    }

    /**
     * The date itself when it is a work day (whole or half) of the org's calendar, else the next work
     * day; null when the org has no calendar or the calendar has no such day. Answers are kept in the
     * cache by org and day.
     */
    public static Date getRecentleWorkDateNew(DynamicObject org, Date date, Map<String, Date> cache) {
        if (org == null || date == null) {
            return null;
        }
        Long orgId = (Long) org.getPkValue();
        String key = orgId + "@" + new SimpleDateFormat("yyyy-MM-dd").format(date);
        if (!cache.containsKey(key)) {
            String type = CalendarHelper.getWorkDateType(orgId, "A", null, null, date);
            Date workDate = type == null ? null : "1".equals(type) || "2".equals(type) ? date
                    : CalendarHelper.getRecentlyWorkDate(orgId, "A", null, null, date, 1);
            cache.put(key, workDate);
        }
        return cache.get(key);
    }

    /** Whether the two dates are the same day. */
    public static boolean compateDateAccurateDay(Date first, Date second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return day.format(first).equals(day.format(second));
    }
}
