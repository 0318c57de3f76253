// Stand-in for the host platform: reads a whole record of a runtime type from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().loadCopy(type.getName(), pk);
    }

    /** Loads the records the references of the records (of the type) point at. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object obj : objs) {
            for (IDataEntityProperty p : ((DynamicObject) obj).getDataEntityType().getProperties()) {
                if (p instanceof DynamicComplexProperty) {
                    ((DynamicObject) obj).get(p.getName());
                }
            }
        }
    }
}
