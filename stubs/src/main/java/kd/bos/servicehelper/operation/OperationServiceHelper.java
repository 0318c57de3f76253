// Stand-in for the host platform: runs an operation of an entity on records, on the server side (no form plug-ins):
// save, submit, audit, unsubmit and unaudit save the records (the last four setting their status first).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        String kind = FormMeta.get(entityNumber).operation(operationKey)[0];
        if (kind.matches("save|submit|audit|unsubmit|unaudit")) {
            for (DynamicObject obj : objs) {
                FormView.saveWithStatus(obj, kind);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }
}
