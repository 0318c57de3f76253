// Stand-in for the host platform: a record of a runtime type. Names are case-insensitive, getters
// coerce, a reference property keeps its pk under "<name>_id" and loads its record when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    /** The records this one's references (and its rows') point at, as read. */
    private Map<String, Object> refs;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(key(p.getName()), ((DynamicCollectionProperty) p).newCollection(this));
            } else {
                values.put(key(p.getName()), ((DynamicProperty) p).getDefaultValue());
            }
            if (p instanceof DynamicComplexProperty) {
                values.put(key(p.getName()) + "_id", 0L);
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values of names the type does not declare (plain values), by lower-case name. */
    public Map<String, Object> getPlainValues() {
        Map<String, Object> plain = new HashMap<>();
        values.forEach((k, v) -> {
            if (type.getProperty(k) == null && !isRefId(k)) {
                plain.put(k, v);
            }
        });
        return plain;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public void set(int ordinal, Object value) {
        set(type.getProperties().get(ordinal).getName(), value);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object get(String name) {
        String k = key(name);
        DynamicProperty p = type.getProperty(k);
        if (p == null && isRefId(k)) {
            Object pk = values.get(k);
            return pk == null ? 0L : pk;
        }
        // An undeclared name with no stored value and no dotted path gives null here, unlike the
        // platform's DynamicObject, which throws for a property its type does not declare.
        if (p == null && !values.containsKey(k)) {
            int dot = k.indexOf('.');
            if (dot > 0) {
                Object head = get(k.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
            }
            return null;
        }
        Object v = values.get(k);
        if (v == null && p instanceof DynamicComplexProperty) {
            Object pk = values.get(k + "_id");
            if (!Values.isEmptyPk(pk)) {
                v = root().resolved((DynamicComplexProperty) p, pk);
                values.put(k, v);
            }
        }
        return v;
    }

    /** The record at the top of this one's rows. */
    private DynamicObject root() {
        return parent instanceof DynamicObject ? ((DynamicObject) parent).root() : this;
    }

    /** A referenced record, read once for a record and its rows: rows referring to the same record share it. */
    private Object resolved(DynamicComplexProperty p, Object pk) {
        if (refs == null) {
            refs = new HashMap<>();
        }
        return refs.computeIfAbsent(p.getName() + "#" + pk, key -> p.resolveReference(pk));
    }

    public void set(String name, Object value) {
        String k = key(name);
        DynamicProperty p = type.getProperty(k);
        if (p == null && isRefId(k)) {
            values.put(k.substring(0, k.length() - 3), null);
            values.put(k, value == null ? 0L : Values.normalizePk(value));
            return;
        }
        if (p == null) {
            int dot = k.indexOf('.');
            if (dot > 0 && !values.containsKey(k) && get(k.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(k.substring(0, dot))).set(k.substring(dot + 1), value);
            } else {
                values.put(k, value);
            }
            return;
        }
        Object v = p.convert(value);
        if (p instanceof DynamicComplexProperty) {
            if (v instanceof DynamicObject) {
                values.put(k, v);
                values.put(k + "_id", ((DynamicObject) v).getPkValue());
            } else {
                values.put(k, null);
                values.put(k + "_id", v == null ? 0L : v);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(k);
            rows.clear();
            if (v != null) {
                rows.addAll((DynamicObjectCollection) v);
            }
        } else {
            values.put(k, v);
        }
    }

    private boolean isRefId(String k) {
        return k.endsWith("_id") && type.getProperty(k.substring(0, k.length() - 3)) instanceof DynamicComplexProperty;
    }

    /** Starts filling the record without change notices (the stand-in's records give none). */
    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(Values.pkOf(get(name)));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }
}
