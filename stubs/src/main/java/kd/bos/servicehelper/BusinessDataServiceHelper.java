// Stand-in for the host platform: loads whole records (copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** A new record of the entity (not stored). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().loadCopy(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        DynamicObject[] found = load(entity, selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** A record's header fields, without its entries. */
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        StringBuilder fields = new StringBuilder("id");
        type.getProperties().forEach(p -> {
            if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                fields.append(',').append(p.getName());
            }
        });
        return loadSingle(pk, type.getName(), fields.toString());
    }

    /**
     * No cache in this stub: each FromCache call loads from the store exactly as the matching
     * loadSingle or load does, so it sees the latest saved data, where the platform can return a
     * cached copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity, selectProperties);
    }

    /** The first whole record that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entity, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /** Records that pass the filters, holding only the properties selected. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Store.partialType(EntityMetadataCache.getDataEntityType(entity), selectProperties);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.get().all(entity)) {
            if (Query.matches(obj, filters, null)) {
                result.add(obj);
            }
        }
        // Sorted as the database does, on any field, selected or not.
        Query.sort(result, orderBy);
        result.replaceAll(obj -> Store.project(obj, type));
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadCopy(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * Like the single-record FromCache calls, this reads the store on every call and keeps nothing
     * cached.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, selectProperties, filters, null);
    }

    /** The records that pass the filters, by pk, in the order given. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectProperties, filters, orderBy)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
