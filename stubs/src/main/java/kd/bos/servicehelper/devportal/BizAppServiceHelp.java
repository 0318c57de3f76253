// Stand-in for the host platform's app service: apps are bos_app records in the store.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    /** The id of the app with the number, or null when there is none. */
    public static String getAppIdByAppNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "id", new QFilter[] {new QFilter("number", "=", number)});
        return app == null ? null : app.getString("id");
    }

    /** The id of the app the form belongs to (its metadata's app), or null. */
    public static String getAppIdByFormNum(String formNumber) {
        FormMeta meta = FormMeta.find(formNumber);
        return meta == null ? null : getAppIdByAppNumber(meta.json.getString("app"));
    }
}
