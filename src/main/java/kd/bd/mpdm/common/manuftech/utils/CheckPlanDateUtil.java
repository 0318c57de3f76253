package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks the plan times of a process plan's operations.
 */
public class CheckPlanDateUtil {
    /**
     * A line (ending "\n") for each operation that starts after it finishes; empty when all are right.
     */
    public static StringBuilder checkPlanDate(DynamicObjectCollection operations, Date planBegin, Date planFinish) {
        StringBuilder messages = new StringBuilder();
        for (DynamicObject opr : operations) {
            Date begin = opr.getDate("oprplanbegintime");
            Date finish = opr.getDate("oprplanfinishtime");
            if (begin != null && finish != null && begin.after(finish)) {
                messages.append(String.format(ResManager.loadKDString("工序%1$s的计划开工时间晚于计划完工时间。", "CheckPlanDateUtil_0",
                        "bd-mpdm-common"), opr.getString("oprno"))).append('\n');
            }
        }
        return messages;
    }
}
