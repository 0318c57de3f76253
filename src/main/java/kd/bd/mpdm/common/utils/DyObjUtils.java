package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * 动态对象工具
 */
public class DyObjUtils {
    /** The pks of the records a multi-select base-data value holds, in order; none for no value. */
    public static List<Object> getMulBasedataIdLst(MulBasedataDynamicObjectCollection values) {
        List<Object> ids = new ArrayList<>();
        if (values != null) {
            for (DynamicObject value : values) {
                ids.add(value.get("fbasedataid_id"));
            }
        }
        return ids;
    }

    /** The id of a record, or of a pk given as a number or numeric text; 0 for anything else. */
    public static Long getDyObjId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) value).trim());
        }
        return 0L;
    }

    public static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }
}
