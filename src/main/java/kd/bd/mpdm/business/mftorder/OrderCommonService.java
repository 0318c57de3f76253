package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Choices shared by the order bills.
 */
public class OrderCommonService {
    /**
     * The default route among a material's routes: the one whose route version took effect last
     * (routeversion.effectdate), the first one when none has a date; null for no routes.
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        DynamicObject chosen = null;
        Date chosenDate = null;
        for (DynamicObject route : routes.values()) {
            DynamicObject version = route.getDynamicObject("routeversion");
            Date date = version == null ? null : version.getDate("effectdate");
            if (chosen == null || date != null && (chosenDate == null || date.after(chosenDate))) {
                chosen = route;
                chosenDate = date;
            }
        }
        return chosen;
    }
}
