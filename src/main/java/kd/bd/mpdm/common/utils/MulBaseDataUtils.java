package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Helpers for multi-select base data values.
 */
public class MulBaseDataUtils {
    /** The pks of the records a multi-select value holds (each row's fbasedataid). */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection values) {
        List<Long> pks = new ArrayList<>();
        if (values != null) {
            for (DynamicObject value : values) {
                pks.add(value.getLong("fbasedataid_id"));
            }
        }
        return pks;
    }

    /** A multi-select value of the entity's field holding the records (of baseEntity), a row each (fbasedataid). */
    public static DynamicObjectCollection getMulBaseDataDyColl(String entity, DynamicObject[] values, String field, String baseEntity) {
        DynamicCollectionProperty prop = (DynamicCollectionProperty) EntityMetadataCache.getDataEntityType(entity).getProperty(field);
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), null);
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
