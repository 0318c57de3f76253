/*
 * Cancels opening a list when the "pmpd" application license check fails for the list's bill form,
 * passing on the check's message and replacement form parameter.
 */
package kd.bd.mpdm.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class LicenseCheckPmpdPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The cast requires this plugin to be attached only to lists; any other show parameter
        // throws ClassCastException.
        ListShowParameter ls = (ListShowParameter)e.getFormShowParameter();
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", ls.getBillFormId());
        if(!lr.getHasLicense()){
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }
}
