// Stand-in for the host platform: the ORM's id generation (ids come from the in-memory store).
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Count new ids for rows of the entity (or "entity.entry"), increasing. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
