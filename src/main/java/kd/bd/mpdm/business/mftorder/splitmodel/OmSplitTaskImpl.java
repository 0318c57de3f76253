/*
 * Supplies the outsourcing split model and finds the order holding a split row's source entry by
 * querying order ids on that entry's id.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外工单拆分任务：拆分行的源工单按工单分录查得。
 */
public class OmSplitTaskImpl {
    public SplitModel getSplitModel() {
        return SplitModel.OM;
    }

    public Object getOrderId(DynamicObject splitRow) {
        DynamicObject order = QueryServiceHelper.queryOne(SplitModel.OM.getOrderEntity(), "id", new QFilter[] {
            new QFilter("treeentryentity.id", "=", splitRow.getDynamicObject("splitmftorderentryid").getPkValue())});
        // null when no outsourcing order holds the entry.
        return order == null ? null : order.get("id");
    }
}
