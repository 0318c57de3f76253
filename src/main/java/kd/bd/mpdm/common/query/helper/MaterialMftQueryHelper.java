package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads materials' manufacturing information (bd_materialmftinfo) through the data cache.
 */
public class MaterialMftQueryHelper {
    /** The record with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_materialmftinfo");
    }

    /** The records with the ids, by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The records with the ids, holding the properties selected, by id. */
    public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> ids, String selectProperties) {
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", selectProperties, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
