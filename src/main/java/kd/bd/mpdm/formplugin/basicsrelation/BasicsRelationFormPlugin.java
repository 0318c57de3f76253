/*
 * Blocks the delete-entry operation when any selected row of the "entryentity" grid has
 * "ispresetentity" set. It shows one tip line for each such row and cancels the operation; any
 * other operation key passes through unchanged.
 */
package kd.bd.mpdm.formplugin.basicsrelation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BasicsRelationFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "deleteentry" is handled; any other key falls through the switch and the operation
        // goes ahead as normal.
        switch (operateKey) {
            // 删除校验是否为系统预置
            case "deleteentry":
                deleteEntryValidator(args);
        }
    }

    private void deleteEntryValidator(BeforeDoOperationEventArgs args) {
        StringBuilder sb = new StringBuilder();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Grid row indexes start at zero, so the message adds one: a selected index of 2 is
        // reported as row 3.
        for (int selectRow : selectRows) {
            DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
            boolean isPresetEntity = entryEntity.getBoolean("ispresetentity");
            if (isPresetEntity) {
                sb.append(String.format(ResManager.loadKDString("关联关系分录第%s行数据为系统预置数据，不允许删除；", "BasicsRelationFormPlugin_0",
                    "bd-mpdm-formplugin", new Object[0]), selectRow + 1));
                sb.append("\n");
            }
        }
        // Cancelling stops the whole delete, including any non-preset rows selected along with the
        // preset ones.
        if (sb.length() != 0) {
            this.getView().showTipNotification(sb.toString());
            args.setCancel(true);
        }
    }
}
