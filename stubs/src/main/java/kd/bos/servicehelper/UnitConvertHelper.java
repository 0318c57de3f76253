// Stand-in for the host platform: unit conversion. Units of one group (bd_measureunits "group")
// convert through their factor (how many of the group's base unit one unit is).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;

public class UnitConvertHelper {
    /** Converts the row's quantities measured in the unit field from the old unit to the new one. */
    public static void convertQtyByNewUnit(IDataModel model, UnitProp unitProp, Long newUnitId, Long oldUnitId, int row,
            StringBuilder errMsg) {
        DynamicObject newUnit = BusinessDataServiceHelper.loadSingle(newUnitId, unitProp.getBaseEntityId());
        DynamicObject oldUnit = BusinessDataServiceHelper.loadSingle(oldUnitId, unitProp.getBaseEntityId());
        if (newUnit == null || oldUnit == null || !String.valueOf(newUnit.get("group")).equals(String.valueOf(oldUnit.get("group")))) {
            errMsg.append(String.format("No conversion from unit %s to unit %s.", oldUnit == null ? oldUnitId : oldUnit.get("number"),
                    newUnit == null ? newUnitId : newUnit.get("number")));
            return;
        }
        for (IDataEntityProperty p : unitProp.getParent().getProperties()) {
            if (p instanceof QtyProp && unitProp.getName().equals(((QtyProp) p).getUnitProp())) {
                BigDecimal qty = (BigDecimal) model.getValue(p.getName(), row);
                if (qty != null) {
                    model.setValue(p.getName(), qty.multiply(oldUnit.getBigDecimal("factor"))
                            .divide(newUnit.getBigDecimal("factor"), newUnit.getInt("precision"), RoundingMode.HALF_UP), row);
                }
            }
        }
    }
}
