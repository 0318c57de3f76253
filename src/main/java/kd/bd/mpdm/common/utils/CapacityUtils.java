package kd.bd.mpdm.common.utils;

/**
 * Checks on capacity items.
 */
public class CapacityUtils {
    /** Whether the text is a number ("12", "-3", "1.5"). */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("[-+]?\\d+(\\.\\d+)?");
    }
}
