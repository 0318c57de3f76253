/*
 * Shows the state strategy list. When the strategy bill is opened from it, the bill takes the
 * list's caption. For rows whose number passes StateUtils.isPrefabricatedData and that have no
 * modifier, desc shows a localized standard-strategy text, the same resource key StateStrategyEdit
 * uses after binding. The replacement runs in a custom ListDataProvider on every fetched page.
 */
package kd.bd.mpdm.formplugin.state;

import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;

/* 状态策略列表插件
*
*/
public class StateStrategyList extends AbstractListPlugin {

	private static final String KEY_TEXTFIELD2 = "number";

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		ListView view = (ListView) e.getSource();
		String billFormId = view.getBillFormId();
		// Other bill forms opened from this list keep their default caption.
		if ("mpdm_statestrategy".equals(billFormId)) {//状态策略弹框标题
			BillShowParameter parameter = e.getParameter();
			String caption = this.getView().getFormShowParameter().getCaption();
			parameter.setCaption(caption);
		}
		super.beforeShowBill(e);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int offset, int limit) {
				DynamicObjectCollection rows = super.getData(offset, limit);
				if(rows.isEmpty()) {
					return rows;
				}
				// The first row's type stands for the whole page: if number, desc or modifier was
				// not loaded, the rows are returned as fetched.
				if(!rows.get(0).getDataEntityType().getProperties().containsKey(KEY_TEXTFIELD2)) {
					return rows;
				}
				if(!rows.get(0).getDataEntityType().getProperties().containsKey("desc")) {
					return rows;
				}
				if (!rows.get(0).getDataEntityType().getProperties().containsKey("modifier")) {
					return rows;
				}
				for (DynamicObject row : rows) {
					String number = row.getString(KEY_TEXTFIELD2);
					DynamicObject modifier = row.getDynamicObject("modifier");
					if (StateUtils.isPrefabricatedData(number) && modifier == null) {
						// Only the returned objects change; this provider saves nothing.
						row.set("desc", ResManager.loadKDString("标准项目状态策略", "StateStrategyEdit_5", "bd-mpdm-formplugin"));
					}
				}
				return rows;
			}

		});
	}

}
