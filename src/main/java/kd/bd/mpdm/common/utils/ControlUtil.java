package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * 界面控件控制
 */
public class ControlUtil {
    /** Makes a field's edit control must-input, or not; the tip tells the user what to fill in. */
    public static void setControlMustInput(IFormView view, String key, String tip, boolean mustInput) {
        FieldEdit edit = view.getControl(key);
        edit.setMustInput(mustInput);
    }

    /** Puts a field's previous value back on the record it was changed on, without raising the change again. */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String key, Object oldValue) {
        model.beginInit();
        dataEntity.set(key, oldValue);
        model.endInit();
        view.updateView(key);
    }
}
