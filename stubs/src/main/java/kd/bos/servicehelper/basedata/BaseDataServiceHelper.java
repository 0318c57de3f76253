// Stand-in for the host platform's base-data service.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataServiceHelper {
    /** The orgs where the current user may create the entity's records: perm_userperm grants of permitem "new". */
    public static List<Long> getCreateOrgList(String entityNum, String appId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNum, "new").getHasPermOrgs();
    }
}
