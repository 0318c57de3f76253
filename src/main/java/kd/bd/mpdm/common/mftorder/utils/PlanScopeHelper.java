package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Whether orders are planned by plan scope (the plan app's setting).
 */
public class PlanScopeHelper {
    public static boolean isUsePlanscope() {
        return (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", new Object[0]);
    }
}
