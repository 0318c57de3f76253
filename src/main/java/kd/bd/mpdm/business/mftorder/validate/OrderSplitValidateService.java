package kd.bd.mpdm.business.mftorder.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单拆分校验
 */
public class OrderSplitValidateService {
    /** Of the production order entries given, those that a split log names as split. */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> entryIds, QFilter filter) {
        return querySplitBillInSplitLogs(entryIds, filter, SplitModel.POM.getSplitLogName());
    }

    /** Of the order entries given, those that a split log of the entity names as split (with the filter, if any). */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> entryIds, QFilter filter, String splitLogEntity) {
        Set<Long> result = new HashSet<>();
        for (DynamicObject log : QueryServiceHelper.query(splitLogEntity, "orderentryid",
                new QFilter[] {new QFilter("orderentryid", "in", entryIds), filter})) {
            result.add(log.getLong("orderentryid"));
        }
        return result;
    }
}
