/*
 * List plugin that, after the "updateorderseq" operation, calls
 * ProcessRouteVersionUtils.updateProcessVersionSeq, shows a success notice and refreshes the
 * "billlistap" list so the updated sequence values appear. Any other operation key gets only the
 * inherited handling.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class MPDMProcessRouteVersionListPlugin extends AbstractTreeListPlugin {
	public static final String OP_UPDATEORDERSEQ = "updateorderseq";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (OP_UPDATEORDERSEQ.equals(operateKey)) {

			ProcessRouteVersionUtils.updateProcessVersionSeq();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("更新成功。", "MPDMProcessRouteVersionListPlugin_01", "bd-mpdm-formplugin"));
			BillList billList = this.getView().getControl("billlistap");
			billList.refresh();
		}
	}
}
