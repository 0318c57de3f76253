package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.formplugin.batchmaintain.ReplaceSetEdit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件替代：替代参数、组件行与替代方案主物料行的比较串、替代物料的用量
 *
 * A component row matches a main-material row of a plan when both have the same material (master),
 * auxiliary property and unit. The replacement's usage is the row's usage scaled by the plan's
 * replacement quantity over its main-material quantity.
 */
public class StockCulUtils {
    /** The replacement parameters record (mpdm_bomrepconfig). */
    public static final long REP_CONFIG_ID = 1742916443785135104L;

    /**
     * The replacement parameters: isNeedNum (the quantities count, "iscalculate") and isReduction
     * (usage fractions are reduced, "isreduction").
     */
    public static Map<String, Boolean> getRepConfigSet() {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(REP_CONFIG_ID, "mpdm_bomrepconfig");
        Map<String, Boolean> configSet = new HashMap<>(4);
        configSet.put("isNeedNum", config != null && config.getBoolean("iscalculate"));
        configSet.put("isReduction", config != null && config.getBoolean("isreduction"));
        return configSet;
    }

    /** The compare string of a component row. */
    public static String getStockCompareString(DynamicObject stockRow, Map<String, Boolean> repConfigSet) {
        return compareString(stockRow.getDynamicObject("materialid"), stockRow.get("childauxpropertyid"),
                stockRow.get("materialunitid"));
    }

    /** The compare string of a plan's main-material row. */
    public static String getReplaceCompareString(DynamicObject mainRow, Map<String, Boolean> repConfigSet) {
        return compareString(mainRow.getDynamicObject("material"), mainRow.get("auxpty"), mainRow.get("unit"));
    }

    private static String compareString(DynamicObject material, Object auxpty, Object unit) {
        return pk(material == null ? null : material.get("masterid")) + "|" + pk(auxpty) + "|" + pk(unit);
    }

    private static String pk(Object value) {
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return pk == null || "0".equals(pk.toString()) ? "" : pk.toString();
    }

    /**
     * The replacement row's usage (mole / deno): the component row's numerator / denominator ×
     * (replacement quantity repmole / repdeno) / (main quantity mole / deno).
     */
    public static Map<String, BigDecimal> calRepRes(DynamicObject repRow, DynamicObject mainRow, DynamicObject stockRow,
            Map<String, Boolean> repConfigSet) {
        BigDecimal mole = stockRow.getBigDecimal("qtynumerator").multiply(repRow.getBigDecimal("repmole"))
                .multiply(mainRow.getBigDecimal("deno"));
        BigDecimal deno = stockRow.getBigDecimal("qtydenominator").multiply(repRow.getBigDecimal("repdeno"))
                .multiply(mainRow.getBigDecimal("mole"));
        mole = mole.stripTrailingZeros();
        deno = deno.stripTrailingZeros();
        if (Boolean.TRUE.equals(repConfigSet.get("isReduction")) && mole.scale() <= 0 && deno.scale() <= 0 && deno.signum() != 0) {
            BigInteger gcd = mole.toBigInteger().gcd(deno.toBigInteger());
            if (gcd.signum() != 0) {
                mole = new BigDecimal(mole.toBigInteger().divide(gcd));
                deno = new BigDecimal(deno.toBigInteger().divide(gcd));
            }
        }
        Map<String, BigDecimal> res = new HashMap<>(2);
        res.put("mole", mole);
        res.put("deno", deno);
        return res;
    }

    /**
     * Whether the selected rows' quantities are proportional to the plan's main materials': the batch
     * form's check (ReplaceSetEdit.isAlike) for the rows of one bill.
     */
    public static boolean isAlike(List<String> infoList, Map<String, BigDecimal> infoListMap,
            Map<String, BigDecimal> replaceInfoListMap, Map<String, Boolean> repConfigSet) {
        return ReplaceSetEdit.isAlike(Collections.singletonMap("", infoList), infoListMap, replaceInfoListMap, repConfigSet);
    }

    /** Whether a value is a whole number: an integer, or text of digits. */
    public static boolean isInteger(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return true;
        }
        return value != null && value.toString().trim().matches("[-+]?\\d+");
    }
}
