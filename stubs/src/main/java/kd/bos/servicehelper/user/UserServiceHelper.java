// Stand-in for the host platform's user service: users belong to the departments of their
// entryentity.dpt; sub-orgs are those whose bos_org parent chain leads to an org.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** The users of the orgs (and, with includeSub, of the orgs below them); the other arguments are not used here. */
    public static Set<Long> getAllUsersOfOrg(int orgType, List<Long> orgIds, boolean includeSub, boolean onlyPartTime) {
        Set<Long> orgs = new HashSet<>(orgIds);
        List<Long> level = new ArrayList<>(orgIds);
        while (includeSub && !level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "in", level)})) {
                if (orgs.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        Set<Long> users = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id", new QFilter[] {new QFilter("entryentity.dpt", "in", orgs)})) {
            users.add(row.getLong("id"));
        }
        return users;
    }
}
