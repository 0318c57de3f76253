package kd.bd.mpdm.business.mftorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The dialogs that change the close, transmit and book times of order rows.
 */
public class MftOrderModTimeUtils {
    /** The selected rows of an order bill (tree entry treeentryentity). */
    public static List<ModTimeRowInfo> makeFormRowInfos(DynamicObject bill, int[] selectRows) {
        List<ModTimeRowInfo> rows = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        for (int row : selectRows) {
            if (row >= 0 && row < entries.size()) {
                DynamicObject entry = entries.get(row);
                rows.add(new ModTimeRowInfo(bill.getPkValue(), bill.getString("billno"), entry.getPkValue(), entry.getInt("seq")));
            }
        }
        return rows;
    }

    /** The selected rows of an order list that show an order row (a list row does not carry the row's seq). */
    public static List<ModTimeRowInfo> makeListRowInfos(ListSelectedRowCollection selectRows) {
        List<ModTimeRowInfo> rows = new ArrayList<>();
        for (ListSelectedRow row : selectRows) {
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(new ModTimeRowInfo(row.getPrimaryKeyValue(), row.getBillNo(), row.getEntryPrimaryKeyValue(), 0));
            }
        }
        return rows;
    }

    /** The modal dialog, whose closing calls the plug-in back under the action id. */
    public static FormShowParameter modTimeShowForm(String caption, IFormPlugin plugin, String actionId, String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }

    /** The time the dialog returned ("datetime"), as "yyyy-MM-dd HH:mm:ss"; "" when none. */
    public static String closedCallBackInvokeParams(Map<String, Object> returnData) {
        Object time = returnData.get("datetime");
        if (time instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) time);
        }
        return time == null ? "" : time.toString();
    }
}
