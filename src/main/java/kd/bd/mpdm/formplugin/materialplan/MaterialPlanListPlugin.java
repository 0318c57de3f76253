/*
 * Opens the bd_materialattrsynclog list in a new main tab after the list's showlog operation, and
 * ignores every other operation key.
 */
package kd.bd.mpdm.formplugin.materialplan;

import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class MaterialPlanListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		if ("showlog".equals(operateKey)) {
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("bd_materialattrsynclog");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(listShowParameter);
		}
	}
}
