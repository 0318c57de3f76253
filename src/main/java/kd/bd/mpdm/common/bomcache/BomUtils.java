package kd.bd.mpdm.common.bomcache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operate.MutexHelper;

/**
 * Data lock checks.
 */
public class BomUtils {
    /** The ids of the entity's records that are locked for the operation now (taken and given back to test each). */
    public static List<String> checkEntityIsLock(List<String> ids, String entity, String operation) {
        List<String> locked = new ArrayList<>();
        for (String id : ids) {
            if (MutexHelper.require(entity, id, operation, true, new StringBuilder())) {
                MutexHelper.release(entity, operation, id);
            } else {
                locked.add(id);
            }
        }
        return locked;
    }
}
