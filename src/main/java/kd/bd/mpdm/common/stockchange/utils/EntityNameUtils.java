package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 组件清单变更：订单、组件清单及其变更单的实体对照
 */
public class EntityNameUtils {
    /** Kinds of bill, the columns of FAMILIES. */
    public static final int ORDER = 0;
    public static final int STOCK = 1;
    public static final int ORDER_CHANGE = 2;
    public static final int STOCK_CHANGE = 3;

    /**
     * One row per family of bills: the order, its component list, the order's change bill and the
     * component list's change bill (null where the family has none). Outsourcing component lists
     * (om_componentlist) hang on the outsourcing purchase order, component list plans on the
     * purchase request.
     */
    private static final String[][] FAMILIES = {
        {"pom_mftorder", "pom_mftstock", "pom_xmftorder", "pom_xmftstock"},
        {"om_mftorder", "om_mftstock", "om_xmftorder", "om_xmftstock"},
        {"prop_mftorder", "prop_mftstock", "prop_xmftorder", "prop_xmftstock"},
        {"pm_om_purorderbill", "om_componentlist", null, "om_xxcomponentlist"},
        {"pm_purapplybill", "om_mftstockplan", null, null},
    };

    /** The change bills of component lists. */
    public static Collection<String> getAllStockChangeName() {
        Collection<String> names = new ArrayList<>();
        for (String[] family : FAMILIES) {
            if (family[STOCK_CHANGE] != null) {
                names.add(family[STOCK_CHANGE]);
            }
        }
        return names;
    }

    /**
     * The bill of kind {@code to} in the family where {@code entityName} is the bill of kind
     * {@code from}; null when there is none.
     */
    public static String getEntityName(int from, int to, String entityName) {
        for (String[] family : FAMILIES) {
            if (entityName != null && entityName.equals(family[from])) {
                return family[to];
            }
        }
        return null;
    }
}
