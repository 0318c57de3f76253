// Stand-in for the host platform: an entity's operation run by code on records, with no form.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /** Runs the operation the entity's metadata declares under the key (its kind) on the records. */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        return run(FormMeta.get(entity).operation(operateKey)[0], objs);
    }

    /** The same on the stored records with these pks. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(operateKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    /**
     * Runs an operation kind on each record: the saving kinds (save, submit, audit, unsubmit, unaudit)
     * first refuse a record that leaves a must-input field empty (the save validator); disable
     * sets enable to false (status "0" where there is no enable) and saves; delete deletes. The
     * result lists the records it went through and an error for each refused one.
     */
    static OperationResult run(String kind, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if (kind.matches("save|submit|audit|unsubmit|unaudit") && !FormView.validateMustInput(obj, result)) {
                continue;
            }
            switch (kind) {
                case "save":
                case "submit":
                case "audit":
                case "unsubmit":
                case "unaudit":
                    FormView.saveWithStatus(obj, kind);
                    break;
                case "disable":
                    if (obj.getDataEntityType().getProperty("enable") != null) {
                        obj.set("enable", false);
                    } else {
                        obj.set("status", "0");
                    }
                    Store.get().save(obj);
                    break;
                case "delete":
                    Store.get().delete(obj.getDataEntityType().getName(), obj.getPkValue());
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
