package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business types of the bill types.
 */
public class BizTypeHelper {
    /** The business types a bill type of the bill allows, from the bill type parameters (paramEntity). */
    public static List<Long> getAllBizTypes(String billEntity, long billTypeId, String paramEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(paramEntity, "biztypes.fbasedataid biztype",
                new QFilter[] {new QFilter("billform", "=", billEntity), new QFilter("billtype", "=", billTypeId)})) {
            if (row.getLong("biztype") != 0L) {
                ids.add(row.getLong("biztype"));
            }
        }
        return ids;
    }
}
