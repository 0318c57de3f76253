package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * Field states of the outsourcing settings.
 */
public class OMUtil {
    public void setMustInput(IFormView view, Boolean mustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    public void setEnable(IFormView view, Boolean enable, String... keys) {
        view.setEnable(enable, keys);
    }
}
