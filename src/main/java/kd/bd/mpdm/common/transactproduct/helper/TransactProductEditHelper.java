package kd.bd.mpdm.common.transactproduct.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Edit form helpers of the transaction types.
 */
public class TransactProductEditHelper {
    /** The process outsourcing fields: they apply to the types made in house, not to outsourcing ("5"). */
    private static final String[] PROCESS_FIELDS = {"isprocedure", "isgentechnis", "isprecedingprocess", "executionmode",
        "conversionrule", "automaketime", "isautomake", "proctransmaketime", "purbillmakemethod"};

    /** A new record opened from the list takes the business type of the tree node clicked there ("domainid"), if that node is one. */
    public static void setBizTypeValue(IFormView view, IDataModel model, String field) {
        IFormView parent = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (!(parent instanceof IListView)) {
            return;
        }
        String nodeId = parent.getPageCache().get("domainid");
        if (nodeId != null && QueryServiceHelper.exists("bd_biztype", new QFilter[] {new QFilter("id", "=", nodeId)})) {
            model.setValue(field, nodeId);
        }
    }

    /** Shows the process outsourcing fields unless the business type is of the outsourcing domain. */
    public static void setVisibleByDomain(IFormView view, IDataModel model) {
        DynamicObject bizType = (DynamicObject) model.getValue("transactiontype");
        view.setVisible(bizType == null || !"5".equals(bizType.getString("domain")), PROCESS_FIELDS);
    }
}
