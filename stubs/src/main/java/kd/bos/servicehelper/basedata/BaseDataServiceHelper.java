// Stand-in for the host platform's base-data service.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataServiceHelper {
    /** The orgs where the current user may create the entity's records: perm_userperm grants of permitem "new". */
    public static List<Long> getCreateOrgList(String entityNum, String appId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNum, "new").getHasPermOrgs();
    }

    /**
     * The base data an org may use: records created by the org or by an org above it (bos_org parent).
     */
    public static QFilter getBaseDataFilter(String entityNum, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        for (Long org = orgId; org != null && org != 0L && !orgs.contains(org);) {
            orgs.add(org);
            DynamicObject record = BusinessDataServiceHelper.loadSingle(org, "bos_org");
            org = record == null ? null : record.getLong("parent");
        }
        return new QFilter("createorg", "in", orgs);
    }

    /**
     * The units a material's quantity may be kept in: its base unit and the units with a conversion of
     * the given type (bd_measureunitconv: 1 srcmuid = numerator/denominator desmuid) to the base unit,
     * for this material or for every material. The stand-in reads nothing from the last flag.
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType, Boolean flag) {
        List<Long> units = new ArrayList<>();
        units.add(baseUnitId);
        QFilter filter = new QFilter("desmuid", "=", baseUnitId).and("converttype", "=", convertType)
                .and(new QFilter("materialid", "=", materialId).or("materialid", "=", 0L));
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "srcmuid", new QFilter[] {filter})) {
            if (!units.contains(conv.getLong("srcmuid"))) {
                units.add(conv.getLong("srcmuid"));
            }
        }
        return units;
    }
}
