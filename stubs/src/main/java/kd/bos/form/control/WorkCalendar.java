// Stand-in for the host platform: a work calendar: a year of days, each with its date type. The user
// selects days and a date type, then clicks it (the console's `mark`).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    /** What the client shows: date to date type. */
    private final Map<String, String> shown = new TreeMap<>();
    private List<String> dateList = new ArrayList<>();
    private String dateType;

    public void setYear(int year) {
        this.year = year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    /** Sends the year and its days to the client. */
    public void setData() {
        shown.clear();
        for (Map<String, String> day : workDataList) {
            shown.put(day.get("workDate"), day.get("dateType"));
        }
    }

    /** The user's selection: the dates (yyyy-MM-dd) and the date type chosen for them. */
    public void select(List<String> dates, String type) {
        dateList = new ArrayList<>(dates);
        dateType = type;
    }

    public List<String> getDateList() {
        return dateList;
    }

    public String getDateType() {
        return dateType;
    }

    /** Shows the dates with the date type. */
    public void setDateTypeCallBack(List<String> dates, String type) {
        dates.forEach(d -> shown.put(d, type));
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe()).append(" year ").append(year);
        shown.forEach((d, t) -> sb.append(' ').append(d).append('=').append(t));
        return sb.toString();
    }
}
