// Stand-in for the host platform: builds common show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list picker of a bill or base-data form. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(billFormId);
        param.setLookUp(true);
        param.setMultiSelect(isMultiSelect);
        return param;
    }

    /** The app of the form a show parameter opens. */
    public static String getBizAppId(FormShowParameter param) {
        return param.getAppId();
    }
}
