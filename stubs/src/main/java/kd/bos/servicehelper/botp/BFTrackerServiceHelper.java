// Stand-in for the host platform: the document links (botp_bflink records: source bill and row,
// target bill and row), which the document push records.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    /**
     * The source bills of target bills of the entity, by source entity. A link names the target's
     * bill and row, so the ids may be either.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] ids) {
        QFilter filter = new QFilter("tbillentity", "=", entityNumber)
                .and(new QFilter("tbillid", "in", Arrays.asList(ids)).or("tentryid", "in", Arrays.asList(ids)));
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_bflink", "sbillentity,sbillid", new QFilter[] {filter})) {
            sources.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return sources;
    }
}
