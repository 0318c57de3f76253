// Stand-in for the host platform's org service: org relations are records of bos_org_relation
// (fromorg, toorg, fromviewtype, toviewtype, isdefault) in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /**
     * The orgs related to param's org from its from-view to its to-view: with direct view "fromorg" the
     * org is the relation's from-org and the to-orgs are returned, else the other way round.
     * Returns {"success": true, "data": [{"orgId": pk, "isDefault": flag}, ...]}.
     */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean fromOrg = "fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(fromOrg ? "fromorg" : "toorg", "=", param.getOrgId())
                .and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject rel : QueryServiceHelper.query("bos_org_relation", "fromorg,toorg,isdefault", new QFilter[] {filter})) {
            Map<String, Object> org = new HashMap<>();
            org.put("orgId", rel.get(fromOrg ? "toorg" : "fromorg"));
            org.put("isDefault", rel.getBoolean("isdefault"));
            data.add(org);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /** The orgs the org (in its from-view) relates to in the to-view: the to-orgs of its relations. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        QFilter filter = new QFilter("fromorg", "=", orgId).and("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType);
        List<Long> orgs = new ArrayList<>();
        QueryServiceHelper.query("bos_org_relation", "toorg", new QFilter[] {filter}).forEach(r -> orgs.add(r.getLong("toorg")));
        return orgs;
    }

    /** As getAllToOrg, with the org itself first when includeSelf. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        getAllToOrg(fromViewType, toViewType, orgId).stream().filter(o -> !orgs.contains(o)).forEach(orgs::add);
        return orgs;
    }

    /** The orgs (in the from-view) that relate to the org (in its to-view): the from-orgs of its relations. */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        QFilter filter = new QFilter("toorg", "=", orgId).and("toviewtype", "=", toViewType).and("fromviewtype", "=", fromViewType);
        List<Long> orgs = new ArrayList<>();
        QueryServiceHelper.query("bos_org_relation", "fromorg", new QFilter[] {filter}).forEach(r -> orgs.add(r.getLong("fromorg")));
        return orgs;
    }

    /**
     * The company an org belongs to: the nearest org above it (bos_org parent) that is a company
     * (fiscompany), or the org itself when includeSelf and it is one. {"id", "number", "name"}, empty when none.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean enabledOnly) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null && !Boolean.TRUE.equals(includeSelf)) {
            org = org.getDynamicObject("parent");
        }
        for (int depth = 0; org != null && depth < 100; depth++) {
            if (org.getBoolean("fiscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
            org = org.getDynamicObject("parent");
        }
        return company;
    }
}
