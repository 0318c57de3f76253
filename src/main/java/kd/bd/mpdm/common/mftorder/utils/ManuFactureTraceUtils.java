package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opens the bills an order traces to.
 */
public class ManuFactureTraceUtils {
    /** Shows one bill, read-only, in a new tab. */
    public static BillShowParameter createBillShowParam(String formId, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /** Shows the list of a bill form limited by the filters, in a new tab. */
    public static ListShowParameter createShowParam(String formId, List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        param.getListFilterParameter().getQFilters().addAll(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}
