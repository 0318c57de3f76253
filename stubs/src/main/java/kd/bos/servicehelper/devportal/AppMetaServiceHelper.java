// Stand-in for the host platform's app service: an app's metadata from its bos_app record (menus entry:
// formnumber).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataById(String appId, boolean withInherited) {
        AppMetadata metadata = new AppMetadata();
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_app");
        for (DynamicObject menu : app.getDynamicObjectCollection("menus")) {
            AppMenuElement element = new AppMenuElement();
            element.setFormNumber(menu.getString("formnumber"));
            metadata.getAppMenus().add(element);
        }
        return metadata;
    }
}
