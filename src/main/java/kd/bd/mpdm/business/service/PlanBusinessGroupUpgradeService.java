/*
 * Loads every plan business group with its operator rows and, for rows lacking a department,
 * copies the department and position from the operator's first post row; only groups with a change
 * are saved, in one call.
 */
package kd.bd.mpdm.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划业务组升级：业务员所在部门、岗位未记录在分录上的计划业务组，按业务员（用户）第一行任职信息补齐
 */
public class PlanBusinessGroupUpgradeService {
    private static final String PLAN_BUSINESS_GROUP = "mpdm_planbusinessgroup";
    private static final String ENTRYENTITY = "entryentity";

    /** Fills the department and position of every row whose operator has them and the row does not; saves the groups changed. */
    public void executePlanBusinessGroupUggrade() {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject group : BusinessDataServiceHelper.load(PLAN_BUSINESS_GROUP, "id,entryentity.operator,entryentity.dpt,entryentity.position", null)) {
            boolean upgraded = false;
            for (DynamicObject row : group.getDynamicObjectCollection(ENTRYENTITY)) {
                DynamicObject user = row.getDynamicObject("operator");
                DynamicObjectCollection posts = user == null ? null : user.getDynamicObjectCollection(ENTRYENTITY);
                // A row is left alone when it has no operator, the operator has no post rows, or a
                // department is already set; a row with a department keeps whatever position it
                // has.
                if (posts == null || posts.isEmpty() || row.getDynamicObject("dpt") != null) {
                    continue;
                }
                // Only the first post row is used, even when the user holds several.
                row.set("dpt", posts.get(0).getDynamicObject("dpt"));
                row.set("position", posts.get(0).getLocaleString("position"));
                upgraded = true;
            }
            if (upgraded) {
                changed.add(group);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
