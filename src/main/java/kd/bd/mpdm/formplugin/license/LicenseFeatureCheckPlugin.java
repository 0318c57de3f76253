/*
 * Cancels opening the list it is attached to when the product configuration feature group
 * "PRO_MMC_PC" is not licensed, whatever form is being opened.
 */
package kd.bd.mpdm.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 功能：校验产品选配特性分组的许可权限<br>
 */
public class LicenseFeatureCheckPlugin extends AbstractListPlugin{

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //校验产品选配特性分组
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_PC");
        if(!checkResult.getHasLicense()){
            // The cancel flag is set whenever the license is missing; the message, with the group
            // key replaced by its localized name, and the replacement form are only supplied when
            // the license service returned text.
            e.setCancel(!checkResult.getHasLicense());
            String msg = checkResult.getMsg();
            if(StringUtils.isNotEmpty(msg)){
                String resMsg = msg.replace("PRO_MMC_PC", ResManager.loadKDString("产品选配", "LicenseFeatureCheckPlugin_0",
                    "bd-mpdm-formplugin", new Object[0]));
                e.setCancelMessage(resMsg);
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }
}
