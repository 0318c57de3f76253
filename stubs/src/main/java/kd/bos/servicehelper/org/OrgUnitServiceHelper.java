// Stand-in for the host platform's org service: org relations are records of bos_org_relation
// (fromorg, toorg, fromviewtype, toviewtype, isdefault) in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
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
}
