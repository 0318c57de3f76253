// Stand-in for the host platform: a property holding a record of another type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The record a stored reference points at; the host's reference properties look it up. */
    public Object resolveReference(Object pk) {
        return null;
    }
}
