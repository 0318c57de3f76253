package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads manufacturing versions (pdm_manuversion) through the data cache.
 */
public class MsManuVersionQueryHelper {
    /** The record with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_manuversion");
    }
}
