// Stand-in for the host platform: the save operation, as plug-ins see it (an operation of kind save).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view, OperateOption option, ListSelectedRowCollection listSelectedData) {
        super(operateKey, "save", view, option, listSelectedData);
    }
}
