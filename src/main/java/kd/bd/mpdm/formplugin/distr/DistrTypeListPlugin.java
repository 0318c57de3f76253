/*
 * On the list, allows setdefault to run on at most one selected row and refreshes the list after
 * it. beforeDoOperation checks the selection before the operation runs, and afterDoOperation
 * refreshes once it finishes.
 */
package kd.bd.mpdm.formplugin.distr;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class DistrTypeListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operate = e.getOperateKey();
		if ("setdefault".equals(operate)) {
			this.getView().invokeOperation("refresh");

		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("setdefault".equals(operateKey)) {
			ListSelectedRowCollection selectedData = args.getListSelectedData();
			// More than one selected row shows a tip and cancels the operation. A selection of
			// zero or one row passes this check unchanged.
			if (selectedData.size() > 1) {
				String errorString = ResManager.loadKDString("请选择一行数据。", "DistrTypeListPlugin_0",
						"bd-mpdm-formplugin", new Object[0]);
				this.getView().showTipNotification(errorString);
				args.setCancel(true);
				return;
			}

		}

	}

}
