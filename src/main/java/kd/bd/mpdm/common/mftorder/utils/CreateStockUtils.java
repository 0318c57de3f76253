package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单：按组件的物料生产信息生成分录的供货与调出信息
 */
public class CreateStockUtils {
    /**
     * Fills a component row's supply org, warehouse and location from its material's manufacturing
     * info (the supply org defaults to the component list's org), and, on a stock-allotment row, its
     * out org, warehouse and location; a row that is not allotted has none.
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org, String entityName) {
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        DynamicObject info = material == null ? null : BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_materialmftinfo");
        if (info == null) {
            return;
        }
        DynamicObject supplyOrg = info.getDynamicObject("supplyorgunitid");
        stockEntry.set("supplyorgid", supplyOrg != null ? supplyOrg : org);
        stockEntry.set("warehouseid", info.get("warehouse"));
        stockEntry.set("location", info.get("location"));
        boolean allot = stockEntry.getBoolean("isstockallot");
        stockEntry.set("outorgunitid", allot ? info.get("outstorageunit") : null);
        stockEntry.set("outwarehouseid", allot ? info.get("outwarehouse") : null);
        stockEntry.set("outlocation", allot ? info.get("outwarelocation") : null);
    }
}
