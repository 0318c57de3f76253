package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Configured BOMs and the stock lists built from them.
 */
public class ConfigBomToStockUtils {
    /** Whether the BOM is a super BOM: its BOM type's purpose is "B" (the configurable BOM). */
    public static boolean chkIsSuperBomType(DynamicObject bom) {
        DynamicObject type = bom.getDynamicObject("type");
        if (type != null && !type.containsProperty("purpose")) {
            type = BusinessDataServiceHelper.loadSingleFromCache(type.getPkValue(), "mpdm_bomtype");
        }
        return type != null && "B".equals(type.getString("purpose"));
    }
}
