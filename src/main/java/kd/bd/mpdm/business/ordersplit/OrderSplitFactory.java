package kd.bd.mpdm.business.ordersplit;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;

/**
 * 工单拆分工厂：按表单取拆分对象与拆分模型
 */
public class OrderSplitFactory {
    /** The split of a split form: the outsourcing order's for its split form, else the production order's. */
    public static AbstractOrderSplit getOrderSplit(String entityId) {
        return SplitModel.OM.isFormOf(entityId) ? new OmMftOrderSplit() : new PomMftOrderSplit();
    }

    /** The split model of an order form (or of its split or progress form); null for a form that has none. */
    public static SplitModel getSplitModel(String formId) {
        for (SplitModel model : new SplitModel[] {SplitModel.POM, SplitModel.OM}) {
            if (model.isFormOf(formId)) {
                return model;
            }
        }
        return null;
    }
}
