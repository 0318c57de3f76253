/*
 * Binds the shared split form logic to the production order model.
 */
package kd.bd.mpdm.business.ordersplit;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;

/**
 * 生产工单拆分
 */
public class PomMftOrderSplit extends AbstractOrderSplit {
    @Override
    protected SplitModel getSplitModel() {
        return SplitModel.POM;
    }
}
