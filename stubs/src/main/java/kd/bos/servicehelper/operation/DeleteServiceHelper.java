// Stand-in for the host platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject obj : objs) {
            Store.get().delete(entity, obj.getPkValue());
        }
        return objs.length;
    }
}
