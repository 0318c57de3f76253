package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Converts a bill's quantities between units.
 */
public class BillUnitAndQtytHelper {
    /**
     * The quantity in srcUnit expressed in desUnit: units of one group (bd_measureunits group) convert
     * through their factors (how many of the group's base unit one unit is), rounded to desUnit's
     * precision by its precision account. Null when a unit or the quantity is missing or the units
     * are of different groups.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || qty == null) {
            return null;
        }
        DynamicObject src = BusinessDataServiceHelper.loadSingleFromCache(srcUnit.getPkValue(), "bd_measureunits");
        DynamicObject des = BusinessDataServiceHelper.loadSingleFromCache(desUnit.getPkValue(), "bd_measureunits");
        BigDecimal converted;
        if (src.getPkValue().equals(des.getPkValue())) {
            converted = qty;
        } else if (src.getString("group") != null && !src.getString("group").isEmpty() && src.getString("group").equals(des.getString("group"))
                && des.getBigDecimal("factor").signum() != 0) {
            converted = qty.multiply(src.getBigDecimal("factor")).divide(des.getBigDecimal("factor"), 10, RoundingMode.HALF_UP);
        } else {
            return null;
        }
        String account = des.getString("precisionaccount");
        return converted.setScale(des.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(account == null || account.isEmpty() ? 1 : Integer.parseInt(account)));
    }
}
