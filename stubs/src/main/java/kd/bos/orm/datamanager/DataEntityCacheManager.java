// Stand-in for the host platform: the data-entity cache of a type. The stand-in reads every record
// from its in-memory store and caches none, so there is nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
    }
}
