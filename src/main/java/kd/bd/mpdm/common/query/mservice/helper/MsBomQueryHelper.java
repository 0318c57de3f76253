package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads manufacturing BOMs (pdm_mftbom) through the data cache.
 */
public class MsBomQueryHelper {
    /** The BOM with the id, or null when there is none. */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_mftbom");
    }

    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuVersion,
            Set<Long> bomTypes, Date date, String selectProperties, String orderBy) {
        return getBomFromCache(material, orgId, manuVersion, bomTypes, date, selectProperties, orderBy, null, 0L);
    }

    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuVersion,
            Set<Long> bomTypes, Date date, String selectProperties, String orderBy, DynamicObject auxProperty) {
        return getBomFromCache(material, orgId, manuVersion, bomTypes, date, selectProperties, orderBy, auxProperty, 0L);
    }

    /**
     * The BOM an order row uses: the material's audited, enabled BOM that the org may use, of one of
     * the BOM types (any type when none are given), valid on the date when it has a version
     * (effectdate <= date < invaliddate), with the aux property and configured code when given, and
     * the manufacturing version's BOM when a version is given. The first in orderBy order, or null.
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuVersion,
            Set<Long> bomTypes, Date date, String selectProperties, String orderBy, DynamicObject auxProperty,
            Long configCodeId) {
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("materialid", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
        if (bomTypes != null && !bomTypes.isEmpty()) {
            filter.and(new QFilter("type", "in", bomTypes));
        }
        if (auxProperty != null) {
            filter.and(new QFilter("auxproperty", "=", auxProperty.getPkValue()));
        }
        if (configCodeId != null && configCodeId != 0L) {
            filter.and(new QFilter("configuredcode", "=", configCodeId));
        }
        if (manuVersion != null && manuVersion.getDynamicObject("bom") != null) {
            filter.and(new QFilter("id", "=", manuVersion.getDynamicObject("bom").getPkValue()));
        }
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom", "id,version", new QFilter[] {filter}, orderBy)) {
            DynamicObject version = bom.getDynamicObject("version");
            if (version == null || date == null || !date.before(version.getDate("effectdate"))
                    && (version.getDate("invaliddate") == null || date.before(version.getDate("invaliddate")))) {
                return getDataCacheByID(bom.getPkValue());
            }
        }
        return null;
    }
}
