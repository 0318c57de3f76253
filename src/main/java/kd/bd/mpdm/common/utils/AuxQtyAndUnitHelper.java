package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Keeps a bill row's quantity (qty in unit), base quantity (baseqty in baseunit) and aux quantity
 * (auxptyqty in auxptyunit) in step.
 */
public class AuxQtyAndUnitHelper {
    /** Sets the row's aux quantity from its base quantity: converted to the aux unit, 0 without one. */
    public static void changeUntAndQty(DynamicObject row, DynamicObject material, DynamicObject auxUnit,
            String baseQtyKey, String baseUnitKey, String auxQtyKey) {
        BigDecimal auxQty = auxUnit == null ? null
                : BillUnitAndQtytHelper.getDesQtyConv(material, row.getDynamicObject(baseUnitKey), row.getBigDecimal(baseQtyKey), auxUnit);
        row.set(auxQtyKey, auxQty == null ? BigDecimal.ZERO : auxQty);
    }

    /**
     * After the quantity, unit, base quantity or aux quantity of a row changed, sets the other
     * quantities from it, by the conversions of the row's material (materielmasterid).
     */
    public static void setAucBizQtyAndUnit(IDataModel model, int row, String propName, Object newValue) {
        DynamicObject material = (DynamicObject) model.getValue("materielmasterid", row);
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxptyunit", row);
        BigDecimal baseQty;
        switch (propName) {
            case "qty":
            case "unit":
                baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, (BigDecimal) model.getValue("qty", row), baseUnit);
                break;
            case "baseqty":
                baseQty = (BigDecimal) model.getValue("baseqty", row);
                break;
            case "auxptyqty":
                baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, auxUnit, (BigDecimal) model.getValue("auxptyqty", row), baseUnit);
                break;
            default:
                return;
        }
        if (baseQty == null) {
            return;
        }
        model.setValue("baseqty", baseQty, row);
        if (!"qty".equals(propName) && !"unit".equals(propName)) {
            BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, unit);
            if (qty != null) {
                model.setValue("qty", qty, row);
            }
        }
        if (!"auxptyqty".equals(propName)) {
            BigDecimal auxQty = auxUnit == null ? null : BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxUnit);
            model.setValue("auxptyqty", auxQty == null ? BigDecimal.ZERO : auxQty, row);
        }
    }
}
