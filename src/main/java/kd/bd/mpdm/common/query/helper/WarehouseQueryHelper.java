package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads warehouses (bd_warehouse) through the data cache.
 */
public class WarehouseQueryHelper {
    /** The record with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_warehouse");
    }
}
