/*
 * Dialog that asks for the expand-BOM time before a stock update. OK refuses an empty time;
 * otherwise it marks the dialog confirmed and closes it. On close, only a confirmed dialog passes
 * the time to the parent as a "yyyy-MM-dd HH:mm:ss" string custom parameter and runs the parent's
 * "updatestock" operation. Closing any other way does nothing.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>更新库存确认页面</p>
 */

public class StockUpdateFormPlugin extends AbstractFormPlugin {

    /**
     * 展BOM时间的格式化
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String UPDATE_STOCK = "updatestock";

    public static final String EXPEND_BOM_TIME = "expendbomtime";

    /**
     * 是否点击确认
     */
    private boolean confirmed = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // With no time entered, an error is shown and the dialog stays open.
            Date expendBomTime = (Date) getModel().getDataEntity().get(EXPEND_BOM_TIME);
            if (expendBomTime == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("展BOM时间不能为空。", "stockUpdateFormPlugin_0", "bd-mpdm-formplugin"));
                return;
            }
            confirmed = true;
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (confirmed) {
            try {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    Date expendBomTime = (Date) getModel().getDataEntity().get(EXPEND_BOM_TIME);
                    // A new formatter is built from the shared pattern for each call, so the
                    // static instance is never used to format. A null time is passed on as null.
                    parentView.getFormShowParameter().setCustomParam(EXPEND_BOM_TIME, expendBomTime != null ? new SimpleDateFormat(sdf.toPattern()).format(expendBomTime) : null);
                    parentView.invokeOperation(UPDATE_STOCK);
                    // Sends the parent's pending updates to its client, since the operation was
                    // run from this child view.
                    this.getView().sendFormAction(parentView);
                }
            } finally {
                confirmed = false;
            }
        }
    }

}
