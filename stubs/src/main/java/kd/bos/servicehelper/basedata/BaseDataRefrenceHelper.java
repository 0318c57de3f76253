// Stand-in for the host platform: whether any stored record refers to a record.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BaseDataRefrenceHelper {
    /**
     * True when a reference field of any stored record (header or entry row) points at the record. An empty
     * reference points at no record, so a record not yet saved (pk 0) is referenced by nothing.
     */
    public static boolean isRefrenced(String entityNum, Object pk) {
        for (String entity : Store.get().entities()) {
            for (DynamicObject obj : Store.get().all(entity)) {
                if (refers(obj, entityNum, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entityNum, Object pk) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp && entityNum.equalsIgnoreCase(((BasedataProp) p).getBaseEntityId())
                    && !Values.isEmptyPk(obj.get(p.getName() + "_id")) && Query.eq(obj.get(p.getName() + "_id"), pk)) {
                return true;
            }
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (refers(row, entityNum, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
