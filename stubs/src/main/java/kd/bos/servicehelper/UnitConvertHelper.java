// Stand-in for the host platform: unit conversion, by the unit conversions (bd_measureunitconv:
// 1 srcmuid = numerator/denominator desmuid), to the new unit's precision.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    /** Converts the row's quantities measured in the unit field from the old unit to the new one. */
    public static void convertQtyByNewUnit(IDataModel model, UnitProp unitProp, Long newUnitId, Long oldUnitId, int row,
            StringBuilder errMsg) {
        DynamicObject newUnit = BusinessDataServiceHelper.loadSingle(newUnitId, unitProp.getBaseEntityId());
        BigDecimal[] rate = rate(oldUnitId, newUnitId);
        if (rate == null) {
            rate = rate(newUnitId, oldUnitId);
            rate = rate == null ? null : new BigDecimal[] {rate[1], rate[0]};
        }
        if (rate == null || newUnit == null) {
            DynamicObject oldUnit = BusinessDataServiceHelper.loadSingle(oldUnitId, unitProp.getBaseEntityId());
            errMsg.append(String.format("No conversion from unit %s to unit %s.", oldUnit == null ? oldUnitId : oldUnit.get("number"),
                    newUnit == null ? newUnitId : newUnit.get("number")));
            return;
        }
        for (IDataEntityProperty p : unitProp.getParent().getProperties()) {
            if (p instanceof QtyProp && unitProp.getName().equals(((QtyProp) p).getUnitProp())) {
                BigDecimal qty = (BigDecimal) model.getValue(p.getName(), row);
                if (qty != null) {
                    model.setValue(p.getName(), qty.multiply(rate[0]).divide(rate[1], newUnit.getInt("precision"), RoundingMode.HALF_UP), row);
                }
            }
        }
    }

    /** The quantity in one unit expressed in the other (to its precision), or null when no conversion joins them. */
    public static BigDecimal convertQty(BigDecimal qty, Long srcUnitId, Long desUnitId, String unitEntity) {
        DynamicObject desUnit = BusinessDataServiceHelper.loadSingle(desUnitId, unitEntity);
        BigDecimal[] rate = srcUnitId.equals(desUnitId) ? new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE} : rate(srcUnitId, desUnitId);
        if (rate == null) {
            rate = rate(desUnitId, srcUnitId);
            rate = rate == null ? null : new BigDecimal[] {rate[1], rate[0]};
        }
        return rate == null || qty == null || desUnit == null ? null
                : qty.multiply(rate[0]).divide(rate[1], desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /** Numerator and denominator of a conversion from one unit to the other, or null. */
    private static BigDecimal[] rate(Long srcUnitId, Long desUnitId) {
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                new QFilter[] {new QFilter("srcmuid", "=", srcUnitId).and("desmuid", "=", desUnitId)});
        return conv == null ? null : new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
    }
}
