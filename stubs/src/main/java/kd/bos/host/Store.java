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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class Store {
    private static Store current = new Store();

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private long nextId = 100000L;
    /** Records made but not saved (a push's target bills): a bill opened on one's pk shows it, unsaved. */
    private final Map<Object, DynamicObject> unsaved = new HashMap<>();
    /** The links (botp_bflink) to each unsaved record, stored with the record's save. */
    private final Map<Object, List<DynamicObject>> unsavedLinks = new HashMap<>();

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    /** A copy of every table (a transaction's state at its start). */
    public synchronized Store snapshot() {
        Store copy = new Store();
        copy.nextId = nextId;
        tables.forEach((entity, rows) -> {
            LinkedHashMap<Object, DynamicObject> table = copy.table(entity);
            rows.forEach((pk, obj) -> table.put(pk, copy(obj)));
        });
        return copy;
    }

    /** Puts back a snapshot: a rolled back transaction's changes are gone; ids stay used. */
    public static synchronized void restore(Store snapshot) {
        snapshot.nextId = Math.max(snapshot.nextId, current.nextId);
        current = snapshot;
    }

    public synchronized long newId() {
        return ++nextId;
    }

    /** An entity's records; a table starts with the records of its form's metadata ("records"). */
    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        LinkedHashMap<Object, DynamicObject> table = tables.get(entity.toLowerCase());
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(entity.toLowerCase(), table);
            FormMeta meta = FormMeta.find(entity);
            if (meta != null && meta.json.getJSONArray("records") != null) {
                for (Object record : meta.json.getJSONArray("records")) {
                    save(fromJson(meta.getType(), (JSONObject) record));
                }
            }
        }
        return table;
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

    public synchronized Collection<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public synchronized Collection<DynamicObject> all(String entity) {
        FormMeta meta = FormMeta.find(entity);
        if (meta != null && meta.json.getString("view") != null) {
            return viewRecords(meta);
        }
        return new ArrayList<>(table(entity).values());
    }

    public synchronized DynamicObject find(String entity, Object pk) {
        FormMeta meta = FormMeta.find(entity);
        if (meta != null && meta.json.getString("view") != null) {
            return viewRecords(meta).stream().filter(r -> Query.eq(r.getPkValue(), pk)).findFirst().orElse(null);
        }
        return table(entity).get(Values.normalizePk(pk));
    }

    /**
     * The records of a query entity over the rows of another entity's entry (metadata "view":
     * "entity.entry", as a picker of order rows has): one per row, with the row's id; each field reads
     * the row's field of its name (or of its "from"), else the header's.
     */
    private List<DynamicObject> viewRecords(FormMeta meta) {
        String[] source = meta.json.getString("view").split("\\.");
        JSONObject fields = meta.json.getJSONObject("fields");
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject head : all(source[0])) {
            for (DynamicObject row : head.getDynamicObjectCollection(source[1])) {
                DynamicObject record = new DynamicObject(meta.getType());
                record.set("id", row.getPkValue());
                fields.forEach((field, spec) -> {
                    String from = spec instanceof JSONObject && ((JSONObject) spec).getString("from") != null
                            ? ((JSONObject) spec).getString("from") : field;
                    record.set(field, (row.getDataEntityType().getProperty(from) != null ? row : head).get(from));
                });
                records.add(record);
            }
        }
        return records;
    }

    /** A copy of a stored record, or null. */
    public DynamicObject loadCopy(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copy(stored);
    }

    /**
     * Stores a copy of the record, giving it and its rows ids (and rows their seq) where they have none.
     * A partly loaded record only updates the properties it holds in the stored one.
     */
    public synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        obj.getDataEntityState().setFromDatabase(true);
        String entity = obj.getDataEntityType().getName();
        Object pk = Values.normalizePk(obj.getPkValue());
        DynamicObject stored = table(entity).get(pk);
        if (stored != null && obj.getDataEntityType() != EntityMetadataCache.getDataEntityType(entity)) {
            merge(obj, stored);
        } else {
            table(entity).put(pk, copy(obj));
        }
        List<DynamicObject> links = unsavedLinks.remove(pk);
        if (links != null) {
            links.forEach(this::save);
        }
        return obj;
    }

    private static void merge(DynamicObject from, DynamicObject into) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                // The entry's rows become those loaded: rows saved again are merged, new rows added, missing rows deleted.
                DynamicObjectCollection rows = into.getDynamicObjectCollection(name);
                List<DynamicObject> kept = new ArrayList<>();
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    DynamicObject stored = rows.stream().filter(r -> Query.eq(r.getPkValue(), row.getPkValue())).findFirst().orElse(null);
                    if (stored == null) {
                        kept.add(project(row, rows.getDynamicObjectType()));
                    } else {
                        merge(row, stored);
                        kept.add(stored);
                    }
                }
                rows.clear();
                rows.addAll(kept);
            } else if (p instanceof DynamicComplexProperty) {
                into.set(name + "_id", from.get(name + "_id"));
            } else {
                into.set(name, from.get(name));
            }
        }
    }

    /**
     * The type of a record loaded with only some properties ("id,number,entry.field", or an entry
     * field's bare name): id (and a base data's number and name), the named header properties, and each
     * named entry with id and its named fields. A blank list or "*" is the whole type.
     */
    public static DynamicObjectType partialType(DynamicObjectType full, String selectProperties) {
        if (selectProperties == null || selectProperties.isBlank() || selectProperties.contains("*")) {
            return full;
        }
        MainEntityType partial = new MainEntityType(full.getName());
        partial.setDisplayName(full.getDisplayName());
        partial.registerProperty(full.getProperty("id").copy());
        FormMeta meta = FormMeta.find(full.getName());
        if (meta != null && "base".equals(meta.kind)) {
            selectProperties = "number,name," + selectProperties;
        }
        for (String field : selectProperties.split(",")) {
            String path = field.trim().split("\\s+")[0];
            if (path.isEmpty()) {
                continue;
            }
            String[] segs = path.split("\\.");
            DynamicProperty p = full.getProperty(segs[0]);
            if (p == null && full instanceof MainEntityType) {
                p = ((MainEntityType) full).findProperty(segs[0]);
            }
            if (p == null) {
                continue;
            }
            if (p.getParent() != full) {
                include(partial, full, p.getParent().getName(), p.getName());
            } else if (p instanceof DynamicCollectionProperty) {
                include(partial, full, p.getName(), segs.length > 1 ? segs[1] : "*");
            } else if (partial.getProperty(p.getName()) == null) {
                partial.registerProperty(p.copy());
            }
        }
        return partial;
    }

    /** Adds an entry (with id) to a partial type, and a field of it ("*": all of them). */
    private static void include(DynamicObjectType partial, DynamicObjectType full, String entry, String field) {
        DynamicCollectionProperty fullEntry = (DynamicCollectionProperty) full.getProperty(entry);
        if (fullEntry == null) {
            return;
        }
        DynamicCollectionProperty entryProp = (DynamicCollectionProperty) partial.getProperty(entry);
        if (entryProp == null) {
            entryProp = (DynamicCollectionProperty) fullEntry.copy();
            EntryType item = new EntryType(entry);
            item.registerProperty(fullEntry.getItemType().getProperty("id").copy());
            entryProp.setItemType(item);
            partial.registerProperty(entryProp);
        }
        DynamicObjectType item = entryProp.getItemType();
        for (IDataEntityProperty p : fullEntry.getItemType().getProperties()) {
            if (("*".equals(field) || p.getName().equalsIgnoreCase(field)) && item.getProperty(p.getName()) == null) {
                item.registerProperty(((DynamicProperty) p).copy());
            }
        }
    }

    public synchronized void keepUnsaved(DynamicObject obj, DynamicObject link) {
        unsaved.put(Values.normalizePk(obj.getPkValue()), obj);
        unsavedLinks.computeIfAbsent(Values.normalizePk(obj.getPkValue()), k -> new ArrayList<>()).add(link);
    }

    /** A copy of an unsaved record kept by its pk, or null. */
    public synchronized DynamicObject unsaved(Object pk) {
        DynamicObject obj = unsaved.get(Values.normalizePk(pk));
        return obj == null ? null : copy(obj);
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

    /**
     * A deep copy: rows are copied, references keep their pk and load their record again when read;
     * the header's plain values (names the metadata does not declare) are kept too.
     */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = project(source, source.getDataEntityType());
        source.getPlainValues().forEach(copy::set);
        return copy;
    }

    /** A deep copy holding only the properties of the given type (the source's, or a part of it). */
    public static DynamicObject project(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(project(row, ((DynamicCollectionProperty) p).getItemType()));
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
