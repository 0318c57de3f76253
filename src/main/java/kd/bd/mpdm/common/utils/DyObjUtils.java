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
}
