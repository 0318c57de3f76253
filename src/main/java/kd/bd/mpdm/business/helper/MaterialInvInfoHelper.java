package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Materials' inventory information (bd_materialinventoryinfo).
 */
public class MaterialInvInfoHelper {
    /** The inventory information of the material that the inventory org may use, or null. */
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
        if (org == null || material == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue()));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", "", new QFilter[] {filter});
    }
}
