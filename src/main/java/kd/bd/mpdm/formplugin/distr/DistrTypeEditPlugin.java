/*
 * After the setdefault operation runs on the edit form, invokes the refresh operation so the form
 * reloads its data.
 */
package kd.bd.mpdm.formplugin.distr;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DistrTypeEditPlugin extends AbstractFormPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operate = e.getOperateKey();
		if ("setdefault".equals(operate)) {
			getView().invokeOperation("refresh");

		}
	}
}
