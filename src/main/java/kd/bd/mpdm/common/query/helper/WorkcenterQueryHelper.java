package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads work centres (mpdm_workcentre).
 */
public class WorkcenterQueryHelper {
    /** The work centre with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_workcentre");
    }
}
