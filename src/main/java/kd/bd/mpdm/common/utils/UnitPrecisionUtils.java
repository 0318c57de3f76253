package kd.bd.mpdm.common.utils;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;

/**
 * Rounding of quantities to a unit's precision.
 */
public class UnitPrecisionUtils {
    /** The BigDecimal rounding mode (ROUND_* value) of a unit's precision account ("1" half up, "2" down, "3" up). */
    public static int getPrecisionDeal(String precisionAccount) {
        int account = precisionAccount == null || precisionAccount.isEmpty() ? 1 : Integer.parseInt(precisionAccount);
        return PrecisionAccountEnum.getEnumByVal(account).ordinal();
    }
}
