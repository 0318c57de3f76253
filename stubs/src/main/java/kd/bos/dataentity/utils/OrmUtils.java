// Stand-in for the host platform: record copies.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrmUtils {
    /** A deep copy of a record (every property here is stored); its pk cleared if asked. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy(obj);
        if (clearPrimaryKeyValue && copy.getDataEntityType().getProperty("id") != null) {
            copy.set("id", null);
        }
        return copy;
    }
}
