package kd.bd.mpdm.common.manuftech.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 汇报单倒冲领料
 */
public class MftOrderReportTplUtils {
    /** A new production backflush requisition, to be filled from the reports' bill numbers, for the org. */
    public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object orgPk) {
        return createAddNewShowParam("im_mdc_mftbackflush", billnos, orgPk);
    }

    /** The same for the process-manufacturing (prop_) reports. */
    public static BillShowParameter createAddNewPropBillShowParam(List<String> billnos, Object orgPk) {
        return createAddNewShowParam("im_mdc_propbackflush", billnos, orgPk);
    }

    private static BillShowParameter createAddNewShowParam(String formId, List<String> billnos, Object orgPk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("srcbillnos", billnos);
        showParameter.setCustomParam("org", orgPk);
        return showParameter;
    }
}
