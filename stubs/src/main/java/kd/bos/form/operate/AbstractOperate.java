// Stand-in for the host platform: an operation's key, kind, view, option variables and selected rows.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final OperateOption option;
    private final ListSelectedRowCollection listSelectedData;

    protected AbstractOperate(String operateKey, String type, IFormView view, OperateOption option,
            ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        this.option = option;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
