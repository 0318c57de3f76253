// Stand-in for the host platform: a multi-select base-data field; it is set from pks (an array, a
// collection, or a text of pks separated by commas) or from its rows.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Sets the entity the field refers to; its rows hold the reference as fbasedataid. */
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        DynamicObjectType item = new DynamicObjectType(getName());
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        item.registerProperty(ref);
        setItemType(item);
    }

    @Override
    public DynamicObjectCollection newCollection(Object parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        Collection<?> pks = value == null ? Arrays.asList()
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value
                : Arrays.asList(value.toString().split(","));
        DynamicObjectCollection rows = newCollection(null);
        for (Object pk : pks) {
            DynamicObject row = new DynamicObject(getItemType());
            row.set("fbasedataid", pk instanceof String ? ((String) pk).trim() : pk);
            rows.add(row);
        }
        return rows;
    }
}
