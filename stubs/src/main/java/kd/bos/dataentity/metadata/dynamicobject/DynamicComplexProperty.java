// Stand-in for the host platform: a property holding a record of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** The record a stored reference points at; the host's reference properties look it up. */
    public Object resolveReference(Object pk) {
        return null;
    }
}
