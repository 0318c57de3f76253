// Stand-in for the host platform: a runtime entity type with named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, DynamicProperty> byName = new HashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        byName.put(property.getName().toLowerCase(), property);
        if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getItemType() != null) {
            ((DynamicCollectionProperty) property).getItemType().setParent(this);
        }
    }

    /** Adds a property; one of the same name goes. */
    public void addProperty(DynamicProperty property) {
        properties.remove(getProperty(property.getName()));
        registerProperty(property);
    }

    /** A deep copy: its own copies of the properties and of the entries' row types. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.byName = new HashMap<>();
        for (IDataEntityProperty p : properties) {
            DynamicProperty cp = ((DynamicProperty) p).copy();
            if (cp instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) cp).getItemType() != null) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) cp;
                entry.setItemType((DynamicObjectType) entry.getItemType().clone());
            }
            copy.registerProperty(cp);
        }
        return copy;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
