// Stand-in for the host platform: the value of a multi-select base-data field: one row per chosen record
// (fbasedataid, read as fbasedataid_id for its pk).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
