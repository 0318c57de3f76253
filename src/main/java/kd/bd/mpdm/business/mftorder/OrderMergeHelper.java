/*
 * Fills the caller's push arguments, runs the conversion push and, on success, loads the generated
 * target bills. It then saves them when auto-save is set and opens each one in its own main tab.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单合并：按转换规则下推生成合并单
 */
public class OrderMergeHelper {
    /**
     * Pushes the selected order rows by the rule to the target bills and shows each in a new tab:
     * saved first when the push arguments ask for it, else unsaved. A failed push shows its message.
     */
    public static void pushTo(IFormView view, List<ListSelectedRow> selectedRows, String ruleId, String sourceEntity,
            String targetEntity, PushArgs pushArgs) {
        // The caller's pushArgs is changed in place: these four settings overwrite whatever it
        // already carried.
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // On failure nothing is loaded, saved or opened; only the message is shown.
        if (!result.isSuccess()) {
            view.showErrorNotification(String.format(ResManager.loadKDString("下推失败：%1$s", "OrderMergeHelper_0",
                    "bd-mpdm-business"), result.getMessage()));
            return;
        }
        // The targets are built from the push result using the target entity's type and the
        // reference loader.
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(targetEntity));
        // All targets are saved in one call before any tab opens, so each tab opens a bill that is
        // already stored under its pk.
        if (pushArgs.isAutoSave()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        }
        for (DynamicObject target : targets) {
            BillShowParameter param = new BillShowParameter();
            param.setFormId(targetEntity);
            param.setPkId(target.getPkValue());
            // Saved bills open in EDIT status; unsaved ones open in ADDNEW status by their
            // generated pk.
            param.setStatus(pushArgs.isAutoSave() ? OperationStatus.EDIT : OperationStatus.ADDNEW);
            // Each target gets its own main tab, so a push that yields three bills opens three
            // tabs.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(param);
        }
    }
}
