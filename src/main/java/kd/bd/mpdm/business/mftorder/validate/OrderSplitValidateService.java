package kd.bd.mpdm.business.mftorder.validate;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks on order rows that were split.
 */
public class OrderSplitValidateService {
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, List<Object> splitLogIds) {
        return querySplitBillInSplitLogs(orderEntryIds, splitLogIds, "pom_mftorder_splitlog");
    }

    /**
     * The order rows (of those given) that a split log names (its orderentryid), in the given logs
     * only when their ids are given.
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, List<Object> splitLogIds, String logEntity) {
        QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
        if (splitLogIds != null) {
            filter.and(new QFilter("id", "in", splitLogIds));
        }
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject log : QueryServiceHelper.query(logEntity, "orderentryid", new QFilter[] {filter})) {
            found.add(log.getLong("orderentryid"));
        }
        return found;
    }
}
