package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads materials' plan information (mpdm_materialplan) through the data cache.
 */
public class MaterialPlanQueryHelper {
    /** The plan information of a material that the org may use, or null when there is none. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", (Long) org.getPkValue()));
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "", new QFilter[] {filter});
    }

    /** The first plan information record that passes the filters, or null. */
    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "", filters);
    }
}
