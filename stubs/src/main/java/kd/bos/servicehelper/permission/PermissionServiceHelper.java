// Stand-in for the host platform's permission service: grants are perm_userperm records
// (user, org, entity, permitem, allorg) in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** The orgs where the user holds the permission item on the entity; a grant with allorg covers every org. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "org,allorg", new QFilter[] {filter})) {
            all |= grant.getBoolean("allorg");
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** The orgs where the user holds the permission item on the entity, every org for a grant with allorg. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        List<Long> orgs = new ArrayList<>();
        QueryServiceHelper.query("bos_org", "id", null).forEach(org -> orgs.add(org.getLong("id")));
        return orgs;
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(Long userId, long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** Permissions are read from the store each time; there is no cache to clear. */
    public static void clearAllCache() {
    }
}
