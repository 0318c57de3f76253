// Stand-in for the host platform: the in-memory database. Records per entity, loaded from JSON data
// files ({"entity": [ {record}, ... ]}, references given as pks, entries as arrays of rows).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class Store {
    private static Store current = new Store();

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private long nextId = 100000L;

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    public synchronized long newId() {
        return ++nextId;
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** Loads every entity of a data file; records with the pk of a stored one replace it. */
    public void load(JSONObject data) {
        data.forEach((entity, rows) -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object row : (JSONArray) rows) {
                save(fromJson(type, (JSONObject) row));
            }
        });
    }

    public DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((key, value) -> {
            IDataEntityProperty p = type.getProperties().get(key);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson(((DynamicCollectionProperty) p).getItemType(), (JSONObject) row));
                }
            } else if (p instanceof DynamicComplexProperty && value instanceof JSONObject) {
                obj.set(key, ((JSONObject) value).get("id"));
            } else {
                obj.set(key, value);
            }
        });
        return obj;
    }

    public synchronized Collection<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public synchronized DynamicObject find(String entity, Object pk) {
        return table(entity).get(Values.normalizePk(pk));
    }

    /** A copy of a stored record, or null. */
    public DynamicObject loadCopy(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copy(stored);
    }

    /** Stores a copy of the record, giving it and its rows ids (and rows their seq) where they have none. */
    public synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(Values.normalizePk(obj.getPkValue()), copy(obj));
        return obj;
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.normalizePk(pk)) != null;
    }

    private void assignIds(DynamicObject obj) {
        if (Values.isEmptyPk(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<DynamicObject> rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: rows are copied, references keep their pk and load their record again when read. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(copy(row));
                }
            } else if (p instanceof DynamicComplexProperty) {
                copy.set(name + "_id", source.get(name + "_id"));
            } else {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
