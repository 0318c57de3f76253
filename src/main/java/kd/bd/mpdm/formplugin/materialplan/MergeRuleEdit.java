/*
 * Keeps the merge-rule form's fields consistent with its cycle type and merge mode. A change to
 * either field runs the matching handler, and the same two handlers run after new data is created
 * and after data is bound, so required marks and enablement match the stored values. The
 * cycle-type handler makes exactly one of the dynamic, fixed or chosen cycle fields required and
 * clears the other two. The merge-mode handler locks or frees the date offset. When replayed on
 * load, the cycle handler runs before the merge handler, which still uses the merge mode read
 * beforehand.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.util.EventObject;

import kd.bd.mpdm.common.enums.CycleTypeEnum;
import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 合并规则
 *
 */
public class MergeRuleEdit extends AbstractBillPlugIn {

    // 周期类型
    private static final String CYCLE_TYPE = "cycletype";
    // 动态周期
    private static final String DYNAMIC_CYCLE = "dynamiccycle";
    // 固定周期
    private static final String FIXED_CYCLE = "fixedcycle";
    // 指定周期
    private static final String CHOOSE_CYCLE = "choosecycle";

    // 合并模式
    private static final String MERGE_TYPE = "mergetype";
    // 日期偏移(天)
    private static final String DATE_OFFSETDAY = "date_offsetday";

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldObj = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            // Only the first matching branch runs, and other property changes are ignored.
            if (StringUtils.equalsIgnoreCase(propertyName, CYCLE_TYPE)) {
                // 1. 当周期类型为动态时，“动态周期”为必填。
                cycleTypeChange(newObject);
            } else if (StringUtils.equalsIgnoreCase(propertyName, MERGE_TYPE)) {
                // 2. 合并模式：1）后端优先，当前日期偏移值为0，且日期偏移不可填 2）前端优先，日期偏移可填
                mergeTypeChange(newObject);
            }
        }
    }

    /**
     * Mode "B" forces the offset to 0 and disables it, and mode "A" enables it. Any other value,
     * including a non-String, becomes "" and leaves the offset's state as it was.
     */
    private void mergeTypeChange(Object newObject) {
        String mergeType = newObject instanceof String ? (String)newObject : "";
        if (StringUtils.equalsIgnoreCase(mergeType, "B")) {// 后端优先
            getView().setEnable(Boolean.FALSE, new String[] {DATE_OFFSETDAY});
            getModel().setValue(DATE_OFFSETDAY, 0);
        } else if (StringUtils.equalsIgnoreCase(mergeType, "A")) {// 前端优先
            getView().setEnable(Boolean.TRUE, new String[] {DATE_OFFSETDAY});
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both values are read before either handler runs. For example, if a loaded rule has the
        // chosen cycle type and mode "B", cycleTypeChange clears the merge mode, yet
        // mergeTypeChange still receives "B" and disables the offset.
        String cycleType = DynamicObjDataUtil.getDataModelStringData(getModel(), CYCLE_TYPE);
        String mergeType = DynamicObjDataUtil.getDataModelStringData(getModel(), MERGE_TYPE);
        cycleTypeChange(cycleType);
        mergeTypeChange(mergeType);

    }

    @Override
    public void afterBindData(EventObject e) {
        // Re-applies the same rules to an existing bill, since required marks and enablement are
        // view state rather than data.
        super.afterBindData(e);
        String cycleType = DynamicObjDataUtil.getDataModelStringData(getModel(), CYCLE_TYPE);
        String mergeType = DynamicObjDataUtil.getDataModelStringData(getModel(), MERGE_TYPE);
        cycleTypeChange(cycleType);
        mergeTypeChange(mergeType);
    }

    /**
     * In the dynamic and fixed branches, merge mode is required and the two unused cycle fields
     * are set to null. The chosen-cycle branch also makes merge mode optional, clears it and sets
     * the offset to 0. Any other value, including an empty one, makes all four fields optional and
     * nulls them together with the offset.
     */
    private void cycleTypeChange(Object newObject) {
        String cycleType = newObject instanceof String ? (String)newObject : "";
        // 动态周期
        if (StringUtils.equalsIgnoreCase(CycleTypeEnum.DYNAMIC.getValue(), cycleType)) {
            ControlUtil.setControlMustInput(getView(), DYNAMIC_CYCLE,
                ResManager.loadKDString("“动态周期”不能为空", "MergeRuleEdit_0", "bd-mpdm-formplugin", new Object[0]), true);
            ControlUtil.setControlMustInput(getView(), FIXED_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), CHOOSE_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), MERGE_TYPE, "", true);
            getModel().setValue(FIXED_CYCLE, null);
            getModel().setValue(CHOOSE_CYCLE, null);
        } else if (StringUtils.equalsIgnoreCase(CycleTypeEnum.FIXED.getValue(), cycleType)) {
            // 固定周期
            ControlUtil.setControlMustInput(getView(), FIXED_CYCLE,
                ResManager.loadKDString("“固定周期”不能为空", "MergeRuleEdit_1", "bd-mpdm-formplugin", new Object[0]), true);
            ControlUtil.setControlMustInput(getView(), DYNAMIC_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), CHOOSE_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), MERGE_TYPE, "", true);
            getModel().setValue(DYNAMIC_CYCLE, null);
            getModel().setValue(CHOOSE_CYCLE, null);
        } else if (StringUtils.equalsIgnoreCase(CycleTypeEnum.CHOOSE.getValue(), cycleType)) {
            // 指定周期
            ControlUtil.setControlMustInput(getView(), CHOOSE_CYCLE,
                ResManager.loadKDString("“指定周期”不能为空", "MergeRuleEdit_2", "bd-mpdm-formplugin", new Object[0]), true);
            ControlUtil.setControlMustInput(getView(), DYNAMIC_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), FIXED_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), MERGE_TYPE, "", false);
            getModel().setValue(DYNAMIC_CYCLE, null);
            getModel().setValue(FIXED_CYCLE, null);
            getModel().setValue(MERGE_TYPE, null);
            getModel().setValue(DATE_OFFSETDAY, 0);
        } else {
            ControlUtil.setControlMustInput(getView(), CHOOSE_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), DYNAMIC_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), FIXED_CYCLE, "", false);
            ControlUtil.setControlMustInput(getView(), MERGE_TYPE, "", false);
            getModel().setValue(DYNAMIC_CYCLE, null);
            getModel().setValue(FIXED_CYCLE, null);
            getModel().setValue(CHOOSE_CYCLE, null);
            getModel().setValue(MERGE_TYPE, null);
            getModel().setValue(DATE_OFFSETDAY, null);
        }

    }

}
