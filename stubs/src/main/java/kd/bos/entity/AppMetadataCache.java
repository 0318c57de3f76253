// Stand-in for the host platform: apps by number (bos_app records in the store).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "id,number", new QFilter[] {new QFilter("number", "=", appNumber)});
        if (app == null) {
            throw new IllegalArgumentException("no app " + appNumber);
        }
        return new AppInfo(app.getString("id"), appNumber);
    }
}
