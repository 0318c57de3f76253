// Stand-in for the host platform: the document links (botp_bflink records: source bill and row,
// target bill and row), which the document push records.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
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

    /** Whether a row of a bill's entry has been pushed to another bill. */
    public static boolean isPush(String entityNumber, String entryKey, Long entryId) {
        QFilter filter = new QFilter("sbillentity", "=", entityNumber).and("sentryid", "=", entryId);
        return QueryServiceHelper.exists("botp_bflink", new QFilter[] {filter});
    }

    /** The rows of the bills that have been pushed to other bills, each with the rows it was pushed to. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, OperateOption option) {
        QFilter filter = new QFilter("sbillentity", "=", entityNumber).and("sbillid", "in", Arrays.asList(billIds));
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_bflink", "sbillid,sentryid,tbillentity,tbillid,tentryid", new QFilter[] {filter})) {
            BFRowLinkDownNode node = nodes.computeIfAbsent(link.getLong("sentryid"),
                    k -> new BFRowLinkDownNode(new BFRowId(entityNumber, link.getLong("sbillid"), link.getLong("sentryid"))));
            node.getTargetRows().add(new BFRowId(link.getString("tbillentity"), link.getLong("tbillid"), link.getLong("tentryid")));
        }
        return new ArrayList<>(nodes.values());
    }
}
