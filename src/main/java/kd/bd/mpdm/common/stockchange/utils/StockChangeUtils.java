package kd.bd.mpdm.common.stockchange.utils;

/**
 * The related forms of each kind of order: its order, stock (component list) and change bills.
 */
public class StockChangeUtils {
    /** Per domain: the order form, its stock form. */
    private static final String[][] NAMES = {
        {"pom_mftorder", "pom_mftstock"},
        {"om_mftorder", "om_mftstock"},
        {"pom_mroorder", "pom_mrostock"},
        {"prop_mftorder", "prop_mftstock"},
        {"pom_xmftorder", "pom_xmftstock"},
        {"om_xmftorder", "om_xmftstock"}};

    /**
     * The form of kind toKind (0 order, 1 stock) of the same domain as the form of kind fromKind;
     * the default when the form is not known.
     */
    public static String getEntityName(int fromKind, int toKind, String entity, String defaultName) {
        for (String[] names : NAMES) {
            if (names[fromKind].equals(entity)) {
                return names[toKind];
            }
        }
        return defaultName;
    }
}
