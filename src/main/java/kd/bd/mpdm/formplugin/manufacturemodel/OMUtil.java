/*
 * Applies one must-input flag or one enabled state to several controls of a form view, given by
 * key, in a single call.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bos.form.IFormView;

/**
 * Field states of the outsourcing settings.
 */
public class OMUtil {
    /**
     * Each key gets its own call; with no keys the loop makes no calls.
     */
    public void setMustInput(IFormView view, Boolean mustInput, String... keys) {
        for (String key : keys) {
            ControlUtil.setControlMustInput(view, key, null, mustInput);
        }
    }

    public void setEnable(IFormView view, Boolean enable, String... keys) {
        view.setEnable(enable, keys);
    }
}
