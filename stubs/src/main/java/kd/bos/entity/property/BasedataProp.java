// Stand-in for the host platform: a reference to a base-data record, set from its pk or the record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object resolveReference(Object pk) {
        return Store.get().loadCopy(baseEntityId, pk);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        return Values.isEmptyPk(value) ? null : Values.normalizePk(value);
    }
}
