/*
 * Reads warehouse ids from an inventory org's warehouse setups, either all of them or only those
 * whose initialisation is finished; both public methods build a filter and share one query
 * routine.
 */
package kd.bd.mpdm.common.mftorder.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库：库存组织的仓库设置（im_warehousesetup：组织、仓库、是否完成初始化）
 */
public class WarehouseHelper {
    private static final String WAREHOUSE_SETUP = "im_warehousesetup";

    /** The warehouses of an inventory org whose initialisation is finished. */
    public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
        // Both conditions must hold, so a setup that is still being initialised is left out.
        QFilter filter = new QFilter("org", "=", orgId).and("isfinishinit", "=", Boolean.TRUE);
        return warehouses(filter);
    }

    /** The warehouses of an inventory org. */
    public static Long[] getAllWarehouseIDs(long orgId) {
        return warehouses(new QFilter("org", "=", orgId));
    }

    private static Long[] warehouses(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(WAREHOUSE_SETUP, "warehouse", new QFilter[] {filter});
        // The array has exactly one slot per returned row, so an org with no setups yields an
        // empty array rather than null, and a warehouse listed in two setups appears twice.
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            DynamicObject row = rows.get(i);
            ids[i] = row.getLong("warehouse");
        }
        return ids;
    }
}
