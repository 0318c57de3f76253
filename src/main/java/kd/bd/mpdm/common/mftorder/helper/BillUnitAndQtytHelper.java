package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Converts a bill's quantities between units.
 */
public class BillUnitAndQtytHelper {
    /**
     * The quantity in srcUnit expressed in desUnit, by the unit conversions (bd_measureunitconv:
     * 1 srcmuid = numerator/denominator desmuid) of the material or of every material, either way
     * round, rounded to desUnit's precision. Null when a unit or the quantity is missing or no
     * conversion joins the units.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || qty == null) {
            return null;
        }
        BigDecimal[] rate = rate(material, srcUnit.getPkValue(), desUnit.getPkValue());
        if (rate == null) {
            rate = rate(material, desUnit.getPkValue(), srcUnit.getPkValue());
            if (rate == null) {
                return null;
            }
            rate = new BigDecimal[] {rate[1], rate[0]};
        }
        BigDecimal converted = qty.multiply(rate[0]).divide(rate[1], 10, RoundingMode.HALF_UP);
        String account = desUnit.getString("precisionaccount");
        return converted.setScale(desUnit.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(account == null || account.isEmpty() ? 1 : Integer.parseInt(account)));
    }

    /** {numerator, denominator} of 1 src in des, the material's own conversion first; 1/1 for one unit. */
    private static BigDecimal[] rate(DynamicObject material, Object src, Object des) {
        if (src.equals(des)) {
            return new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE};
        }
        Object materialId = material == null ? 0L : material.getPkValue();
        QFilter filter = new QFilter("srcmuid", "=", src).and("desmuid", "=", des)
                .and(new QFilter("materialid", "=", materialId).or("materialid", "=", 0L));
        DynamicObject found = null;
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "materialid,numerator,denominator", new QFilter[] {filter})) {
            if (found == null || conv.getLong("materialid") != 0L) {
                found = conv;
            }
        }
        return found == null || found.getBigDecimal("denominator").signum() == 0 ? null
                : new BigDecimal[] {found.getBigDecimal("numerator"), found.getBigDecimal("denominator")};
    }
}
