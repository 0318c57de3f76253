// Stand-in for the host platform: a reference to a base-data record, set from its pk or the record.
// An entity given as "<bill>.<entry>" refers to a row of the bill's entry (by the row's pk).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
        int dot = baseEntityId.indexOf('.');
        if (dot > 0) {
            DynamicProperty entry = EntityMetadataCache.getDataEntityType(baseEntityId.substring(0, dot)).getProperty(baseEntityId.substring(dot + 1));
            return ((DynamicCollectionProperty) entry).getItemType();
        }
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object resolveReference(Object pk) {
        int dot = baseEntityId.indexOf('.');
        if (dot > 0) {
            for (DynamicObject bill : Store.get().all(baseEntityId.substring(0, dot))) {
                for (DynamicObject row : bill.getDynamicObjectCollection(baseEntityId.substring(dot + 1))) {
                    if (Values.normalizePk(row.getPkValue()).equals(Values.normalizePk(pk))) {
                        return Store.copy(row);
                    }
                }
            }
            return null;
        }
        return Store.get().loadCopy(baseEntityId, pk);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            // A record of the referred type is kept; a partly loaded one (or a query row) refers by its pk.
            DynamicObject record = (DynamicObject) value;
            return record.getDataEntityType() == getComplexType() ? value : convert(record.getPkValue());
        }
        return Values.isEmptyPk(value) ? null : Values.normalizePk(value);
    }
}
