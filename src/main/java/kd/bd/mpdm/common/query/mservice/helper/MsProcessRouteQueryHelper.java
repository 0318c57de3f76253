package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads process routes (pdm_route) through the data cache.
 */
public class MsProcessRouteQueryHelper {
    /** The route with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_route");
    }

    /**
     * The audited, enabled routes made for the material (by its master) that the org may use, by id,
     * holding the selected properties; null when there are none.
     */
    public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftMaterial, DynamicObject org, String selectProperties) {
        DynamicObject master = mftMaterial == null ? null : mftMaterial.getDynamicObject("masterid");
        if (master == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", master.getPkValue());
        filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue()));
        Map<Object, DynamicObject> routes = BusinessDataServiceHelper.loadFromCache("pdm_route", selectProperties, new QFilter[] {filter});
        return routes.isEmpty() ? null : routes;
    }
}
