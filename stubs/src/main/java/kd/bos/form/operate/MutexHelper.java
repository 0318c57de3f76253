// Stand-in for the host platform: the data mutex (network lock) service, held in memory. A lock is
// taken on one record of an entity for an operation; while it is held, no one takes it again.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class MutexHelper {
    /** "entity|id|operation" to the holder's user. */
    private static final Map<String, String> LOCKS = new HashMap<>();

    public static synchronized void reset() {
        LOCKS.clear();
    }

    /** Takes the lock of a record; false (with the reason in errInfo) when it is held already. */
    public static synchronized boolean require(String entityKey, Object dataObjId, String operationKey, boolean isStrict,
            StringBuilder errInfo) {
        String key = entityKey + "|" + dataObjId + "|" + operationKey;
        if (LOCKS.containsKey(key)) {
            errInfo.append(String.format("The data %s of %s is locked by the operation %s.", dataObjId, entityKey, operationKey));
            return false;
        }
        LOCKS.put(key, String.valueOf(RequestContext.get().getCurrUserId()));
        return true;
    }

    public static synchronized boolean release(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.remove(entityKey + "|" + dataObjId + "|" + operationKey) != null;
    }
}
