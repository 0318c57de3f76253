package kd.bd.mpdm.common.mftorder.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Warehouses of inventory orgs.
 */
public class WarehouseHelper {
    /** The enabled, audited warehouses (bd_warehouse) the inventory org may use. */
    public static Long[] getAllWarehouseIDs(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId);
        filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        List<DynamicObject> rows = QueryServiceHelper.query("bd_warehouse", "id", new QFilter[] {filter});
        return rows.stream().map(r -> r.getLong("id")).toArray(Long[]::new);
    }
}
