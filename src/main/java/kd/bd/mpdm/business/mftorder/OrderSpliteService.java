package kd.bd.mpdm.business.mftorder;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Splitting order rows into new orders.
 */
public class OrderSpliteService {
    /**
     * The split bill of the plug-in's order form (pom_mftorder: pom_ordersplit, om_mftorder:
     * om_ordersplit), in a modal dialog that calls the plug-in back under the action id.
     */
    public static FormShowParameter splitOrderShowForm(String caption, IFormPlugin plugin, String actionId) {
        IFormView view = plugin.getView();
        String order = view.getEntityId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(order.substring(0, order.indexOf('_')) + "_ordersplit");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }
}
