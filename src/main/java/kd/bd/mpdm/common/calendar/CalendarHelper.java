package kd.bd.mpdm.common.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The work calendar service for other modules. An org (A), workshop (B) or work centre (C) takes its
 * calendars from its calendar setting (mpdm_calendarset); a workshop or work centre without one takes
 * those of its org. A day's type is the setting's mark for it (dateentry), else the calendar's:
 * "1" work day, "2" half work day, "3" holiday, "4" rest day.
 */
public class CalendarHelper {
    /** The module that plans; any other module is production. */
    private static final String MODEL_PLAN = "plan";

    /** The calendars of the object's setting. */
    public static Set<Long> getCalendarIdSet(Long bizId, String objType, String fromModel) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject set = getCalendarSet(bizId, objType);
        if (set != null) {
            for (DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("calendar") != 0L) {
                    ids.add(row.getLong("calendar"));
                }
            }
        }
        return ids;
    }

    /** The days (yyyy-MM-dd) from one date to the other, both included, with their types. */
    public static Map<String, String> getCalendarData(Long bizId, String objType, String fromModel, Long calendarId, Date from, Date to) {
        Map<String, String> days = new TreeMap<>();
        DynamicObject set = getCalendarSet(bizId, objType);
        Long id = getCalendarId(set, fromModel, calendarId);
        if (id == null || from == null || to == null) {
            return days;
        }
        String first = format(from);
        String last = format(to);
        getDays(set, id).forEach((day, type) -> {
            if (day.compareTo(first) >= 0 && day.compareTo(last) <= 0) {
                days.put(day, type);
            }
        });
        return days;
    }

    /** The type of the day, or null when the calendar has no such day. */
    public static String getWorkDateType(Long bizId, String objType, String fromModel, Long calendarId, Date date) {
        DynamicObject set = getCalendarSet(bizId, objType);
        Long id = getCalendarId(set, fromModel, calendarId);
        return id == null || date == null ? null : getDays(set, id).get(format(date));
    }

    /** The days-th work day (whole or half) after the date, or null when the calendar ends first. */
    public static Date getRecentlyWorkDate(Long bizId, String objType, String fromModel, Long calendarId, Date date, int days) {
        DynamicObject set = getCalendarSet(bizId, objType);
        Long id = getCalendarId(set, fromModel, calendarId);
        if (id == null || date == null) {
            return null;
        }
        int count = 0;
        for (Map.Entry<String, String> day : getDays(set, id).entrySet()) {
            if (day.getKey().compareTo(format(date)) > 0 && ("1".equals(day.getValue()) || "2".equals(day.getValue())) && ++count >= days) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                String[] ymd = day.getKey().split("-");
                cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                return cal.getTime();
            }
        }
        return null;
    }

    /** The setting of the object, or for a workshop or work centre without one, that of its org. */
    private static DynamicObject getCalendarSet(Long bizId, String objType) {
        if (bizId == null || bizId == 0L) {
            return null;
        }
        String field = "C".equals(objType) ? "workcenter" : "B".equals(objType) ? "workshop" : "org";
        String type = "C".equals(objType) || "B".equals(objType) ? objType : "A";
        DynamicObject set = BusinessDataServiceHelper.loadSingle("mpdm_calendarset", "",
                new QFilter[] {new QFilter("objecttype", "=", type), new QFilter(field, "=", bizId)});
        if (set == null && !"A".equals(type)) {
            DynamicObject data = QueryServiceHelper.queryOne("C".equals(type) ? "mpdm_workcentre" : "mpdm_workshopsetup",
                    "createorg", new QFilter[] {new QFilter("id", "=", bizId)});
            return data == null ? null : getCalendarSet(data.getLong("createorg"), "A");
        }
        return set;
    }

    /** The calendar asked for, else the setting's row in effect for the module. */
    private static Long getCalendarId(DynamicObject set, String fromModel, Long calendarId) {
        if (calendarId != null && calendarId != 0L) {
            return calendarId;
        }
        if (set == null) {
            return null;
        }
        String flag = MODEL_PLAN.equals(fromModel) ? "iseffectplan" : "iseffectproduct";
        for (DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean(flag) && row.getLong("calendar") != 0L) {
                return row.getLong("calendar");
            }
        }
        return null;
    }

    /** The calendar's days with their types, the setting's marks for that calendar over them. */
    private static Map<String, String> getDays(DynamicObject set, Long calendarId) {
        Map<String, String> days = new TreeMap<>();
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle(calendarId, "mpdm_calendar", "dateentry.workdate,dateentry.datetype");
        if (calendar != null) {
            for (DynamicObject day : calendar.getDynamicObjectCollection("dateentry")) {
                if (day.getDate("workdate") != null) {
                    days.put(format(day.getDate("workdate")), day.getString("datetype"));
                }
            }
        }
        if (set != null) {
            for (DynamicObject mark : set.getDynamicObjectCollection("dateentry")) {
                if (mark.getDate("workdate") != null && mark.getLong("entrycalendar") == calendarId) {
                    days.put(format(mark.getDate("workdate")), mark.getString("datetype"));
                }
            }
        }
        return days;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
