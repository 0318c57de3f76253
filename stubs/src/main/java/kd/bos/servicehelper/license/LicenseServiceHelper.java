// Stand-in for the host platform's licence service. There is no licence server here: every check
// refuses, with a message naming what was checked and the licence notice form to show instead.
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    /** A feature group's licence. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("No licence for the feature group " + groupNumber + ".");
    }

    /** An app's licence. */
    public static LicenseCheckResult checkByApp(String appId) {
        return refuse("No licence for the app " + appId + ".");
    }

    private static LicenseCheckResult refuse(String msg) {
        FormShowParameter notice = new FormShowParameter();
        notice.setFormId("bos_licensenotice");
        return new LicenseCheckResult(false, msg, notice);
    }
}
