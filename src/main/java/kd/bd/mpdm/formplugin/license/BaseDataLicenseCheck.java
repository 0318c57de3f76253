package kd.bd.mpdm.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 功能：按应用检查表单的许可权限<br>
 */
public class BaseDataLicenseCheck {
    /**
     * Asks the licence service whether the app is licensed. A refusal names the form that was
     * refused, so the cancel message tells the user what could not be opened.
     */
    public static LicenseCheckResult checkLicense(String appId, String formId) {
        LicenseCheckResult result = LicenseServiceHelper.checkByApp(appId);
        if (!result.getHasLicense()) {
            result.setMsg(String.format(ResManager.loadKDString("表单%1$s无法打开：%2$s", "BaseDataLicenseCheck_0",
                    "bd-mpdm-formplugin", new Object[0]), formId, result.getMsg()));
        }
        return result;
    }
}
