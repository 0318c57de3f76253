package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads BOM versions (bd_bomversion) through the data cache.
 */
public class BomVersionQueryHelper {
    /** The record with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_bomversion");
    }
}
