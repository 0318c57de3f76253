package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Quality orgs of order rows and whether their products are inspected.
 */
public class OrderQualityOrgService {
    /**
     * Whether the material's product is inspected when received from production: its inspection
     * information (bd_materialinspinfo) in the quality org says so. False without material or org.
     */
    public static boolean getMaterialQCInfo(DynamicObject mftMaterial, long qualityOrgId) {
        if (mftMaterial == null || qualityOrgId == 0L) {
            return false;
        }
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(mftMaterial.getPkValue(), "bd_materialmftinfo");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        if (master == null) {
            return false;
        }
        QFilter filter = new QFilter("masterid", "=", master.getPkValue()).and("createorg", "=", qualityOrgId)
                .and("productinspect", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bd_materialinspinfo", new QFilter[] {filter});
    }

    /** The quality org a new row of the org gets: the first of its range, 0 when it has none. */
    public static long queryFisqcInitOrgId(long orgId, String roleField, String viewType) {
        List<Long> range = queryFisqcRangeList(orgId, roleField, viewType);
        return range.isEmpty() ? 0L : range.get(0);
    }

    /**
     * The quality orgs the org may use: itself when it has the quality role (bos_org roleField), then
     * the orgs it relates to in the quality view (bos_org_relation toviewtype).
     */
    public static List<Long> queryFisqcRangeList(Long orgId, String roleField, String viewType) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org != null && org.getBoolean(roleField)) {
            orgs.add(orgId);
        }
        QFilter filter = new QFilter("fromorg", "=", orgId).and("toviewtype", "=", viewType);
        for (DynamicObject relation : QueryServiceHelper.query("bos_org_relation", "toorg", new QFilter[] {filter})) {
            if (!orgs.contains(relation.getLong("toorg"))) {
                orgs.add(relation.getLong("toorg"));
            }
        }
        return orgs;
    }
}
