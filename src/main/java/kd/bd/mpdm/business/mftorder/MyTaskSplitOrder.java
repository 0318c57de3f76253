/*
 * Split task that runs in the POM split model. Each split row finds its source order through the
 * split bill's order entries, which are kept at construction and scanned on every lookup.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 生产工单拆分任务：拆分行的源工单取自拆分单上的工单分录。
 */
public class MyTaskSplitOrder extends TaskSplitOrder {
    private final DynamicObjectCollection orderEntrys;

    public MyTaskSplitOrder(RequestContext requestContext, String pageId, List<DynamicObject> splitRows,
            DynamicObjectCollection orderEntrys) {
        super(requestContext, pageId, splitRows, null);
        this.orderEntrys = orderEntrys;
    }

    @Override
    protected SplitModel getSplitModel() {
        return SplitModel.POM;
    }

    @Override
    protected Object getOrderId(DynamicObject splitRow) {
        // Each split row must carry splitmftorderentryid. The first entry whose orderentryid
        // equals that id supplies the order id; if no entry matches, the result is null.
        long entryId = splitRow.getDynamicObject("splitmftorderentryid").getLong("id");
        for (DynamicObject orderEntry : orderEntrys) {
            if (orderEntry.getLong("orderentryid") == entryId) {
                return orderEntry.get("orderid");
            }
        }
        return null;
    }
}
