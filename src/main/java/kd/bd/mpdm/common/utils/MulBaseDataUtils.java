package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
}
