package kd.bd.mpdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织关账日期
 */
public class AcctOrgCloseDateUtil {
    /** The last day of the org's last closed period (im_closeaccount records), or null when none is closed. */
    public static Date getAcctOrgCloseDate(long orgId) {
        DynamicObjectCollection closes = QueryServiceHelper.query("im_closeaccount", "closedate",
                new QFilter[] {new QFilter("org", "=", orgId)}, "closedate desc");
        return closes.isEmpty() ? null : closes.get(0).getDate("closedate");
    }
}
