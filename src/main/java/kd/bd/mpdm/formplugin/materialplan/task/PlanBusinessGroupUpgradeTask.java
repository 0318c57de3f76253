/*
 * Runs a one-time upgrade by invoking the remote service PlanBusinessGroupUpgradeService in the
 * "bd"/"mpdm" app with no arguments. It then looks up the schedule record numbered
 * "mpdm_PlanBusinessGroupUpgrade_SKDP_S" and runs the "disable" operation on it.
 */
package kd.bd.mpdm.formplugin.materialplan.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 需求计划专属业务组升级任务
 */
public class PlanBusinessGroupUpgradeTask extends AbstractTask {
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 执行迁移
		DispatchServiceHelper.invokeBizService("bd", "mpdm", "PlanBusinessGroupUpgradeService", "executePlanBusinessGroupUggrade", new Object[] { });
		// 停用升级任务
		QFilter qF = new QFilter("number", QCP.equals, "mpdm_PlanBusinessGroupUpgrade_SKDP_S");
		DynamicObject sch_schedule = BusinessDataServiceHelper.loadSingle("sch_schedule", "status,id", new QFilter[] { qF });
		if (sch_schedule != null) {
			OperationResult operationResult = OperationServiceHelper.executeOperate("disable", "sch_schedule", new Object[]{sch_schedule.getPkValue()} , OperateOption.create() );
			// If the disable operation reports failure, status is set to "0" on the loaded record
			// and saved directly. A missing record skips both steps.
			if (!operationResult.isSuccess()) {
				sch_schedule.set("status", "0");
				SaveServiceHelper.update( sch_schedule);
			}
		}
	}
	
}
