package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads materials' plan information (mpdm_materialplan) through the data cache.
 */
public class MaterialPlanQueryHelper {
    /** The lead times and yield of a material's plan information that the org may use, or null when there is none. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", (Long) org.getPkValue()));
        return QueryServiceHelper.queryOne("mpdm_materialplan", "id,leadtimetype,fixedleadtime,changeleadtime,changebatch,yield",
                new QFilter[] {filter});
    }

    /** The plan information of a material (by its master's id) that the org may use, with the properties asked for (all when null), or null. */
    public static DynamicObject getDataCacheByMaterialID(long masterId, long orgId, String selectProperties) {
        QFilter filter = new QFilter("masterid", "=", masterId);
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId));
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", selectProperties, new QFilter[] {filter});
    }

    /** The first plan information record that passes the filters, or null. */
    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "", filters);
    }
}
