package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.orm.query.QFilter;

/**
 * The outsourcing settings' defaults and the conversion rules each way of making purchase bills takes.
 */
public class OMParameter {
    /** The default of an outsourcing field: executionmode "A", isprecedingprocess off; null for others. */
    public Object getDefaultValue(String field) {
        switch (field) {
            case "executionmode":
                return "A";
            case "isprecedingprocess":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The conversion rules that make the purchase bill: "A" purchase requests, "B" purchase orders; null for others. */
    public QFilter getAutoMakeBillTypeQfilter(String purBillMakeMethod) {
        switch (purBillMakeMethod) {
            case "A":
                return new QFilter("targetentity", "=", "pm_purapplybill");
            case "B":
                return new QFilter("targetentity", "=", "pm_purorderbill");
            default:
                return null;
        }
    }
}
