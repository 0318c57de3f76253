package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 组件清单：分录数量计算、倒冲、货主与界面控制
 */
public class MPDMMftGenStocksUtils {
    /** The issue mode of a row from the material's manufacturing info (the same codes: A, B, C). */
    public static String getIssuemode(Object issuemode) {
        return issuemode == null ? "" : issuemode.toString();
    }

    /** A row without a supply org gets the component list's org. */
    public static void setStockEntryWarehouse(DynamicObject org, String entityName, IDataModel model, int row) {
        if (model.getValue("supplyorgid", row) == null && org != null) {
            model.setValue("supplyorgid", org.getPkValue(), row);
        }
    }
}
