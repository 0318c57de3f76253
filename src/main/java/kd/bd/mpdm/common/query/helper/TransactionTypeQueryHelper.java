package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads production transaction types (mpdm_transactproduct) through the data cache.
 */
public class TransactionTypeQueryHelper {
    /** The record with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
    }

    /** Whether a transaction type is for rework: its business type is a rework one. */
    public static boolean isReworkTransType(DynamicObject transactionType) {
        DynamicObject bizType = transactionType.getDynamicObject("transactiontype");
        return bizType != null && bizType.getBoolean("isrework");
    }
}
