// Stand-in for the plan app's (msplan) service IPlanScopeService: its plan-scope setting.
package kd.mpscmm.msplan;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanScopeService {
    /** Whether planning by plan scope is on: a plan parameter record (msplan_planparam) says so. */
    public Boolean isEnablePlanScope() {
        return QueryServiceHelper.exists("msplan_planparam", new QFilter[] {new QFilter("isenableplanscope", "=", Boolean.TRUE)});
    }
}
