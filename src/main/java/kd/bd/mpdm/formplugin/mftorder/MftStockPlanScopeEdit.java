/*
 * Shows or hides the planscope and supplyrule fields after a bill loads, only when the bill's
 * entity is pom_mftstock or om_mftstock. Visibility follows PlanScopeHelper.isUsePlanscope, and
 * bills of other entities are left unchanged.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.FieldEdit;

public class MftStockPlanScopeEdit extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String entityname = getModel().getDataEntityType().getName();
        Set<String> nameSet = new HashSet<>(16);
        nameSet.add("pom_mftstock");
        nameSet.add("om_mftstock");
        // The entity is matched by exact name against a set rebuilt on each load.
        if (nameSet.contains(entityname)) {
            //如果开这个功能，就把字段显示出来
            if (PlanScopeHelper.isUsePlanscope()) {
                FieldEdit planscopeEdit = this.getView().getControl("planscope");
                // The null checks skip a control the view does not return, so a layout lacking
                // either field still loads.
                if (planscopeEdit != null) {
                    planscopeEdit.setVisible("", true);
                }
                FieldEdit supplyruleEdit = this.getView().getControl("supplyrule");
                if (supplyruleEdit != null) {
                    supplyruleEdit.setVisible("", true);
                }
            } else { //关闭就隐藏
                FieldEdit planscopeEdit = this.getView().getControl("planscope");
                if (planscopeEdit != null) {
                    planscopeEdit.setVisible("", false);
                }
                FieldEdit supplyruleEdit = this.getView().getControl("supplyrule");
                if (supplyruleEdit != null) {
                    supplyruleEdit.setVisible("", false);
                }
            }
        }
    }
}
