package kd.bd.mpdm.business.helper;

import java.util.Date;

import kd.bd.mpdm.common.utils.DateUtils;

/**
 * 业务日期转记账日期
 */
public class DateChangeProHelper {
    /**
     * The book date of a business date for an org: the business date's day (all orgs share the
     * session's time zone here). Null when there is no business date.
     */
    public static Date getBookDate(Date bizDate, long orgId) {
        return bizDate == null ? null : DateUtils.getShortDate(bizDate);
    }
}
