package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * How a unit rounds quantities to its precision: its precision account.
 */
public enum PrecisionAccountEnum {
    HALF_UP(1, RoundingMode.HALF_UP), DOWN(2, RoundingMode.DOWN), UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode mode;

    PrecisionAccountEnum(int value, RoundingMode mode) {
        this.value = value;
        this.mode = mode;
    }

    /** The rounding mode of a precision account; half up for an unknown one. */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum account : values()) {
            if (account.value == value) {
                return account.mode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
