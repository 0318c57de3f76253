/*
 * Binds the shared split form logic to the outsourcing order model.
 */
package kd.bd.mpdm.business.ordersplit;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;

/**
 * 委外工单拆分
 */
public class OmMftOrderSplit extends AbstractOrderSplit {
    @Override
    protected SplitModel getSplitModel() {
        return SplitModel.OM;
    }
}
