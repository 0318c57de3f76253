/*
 * Adjusts the rule list. Opening an mpdm_staterule bill reuses the list's own caption. A wrapped
 * data provider sets the localized billfielddesc text on prefabricated rows of each page before
 * display.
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

/**
 * 项目状态控制列表插件
 */
public class StateRuleList extends AbstractListPlugin {

    private static final String KEY_TEXTFIELD2 = "number";

    /**
     * beforeShowBill：在展示单据之前
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 获取列表视图操作过程中的控件数据
        ListView view = (ListView) e.getSource();
        // 获取单据标识
        String billFormId = view.getBillFormId();

        // The caption is copied only for this form id, and before the superclass handler runs.
        if ("mpdm_staterule".equals(billFormId)) {
            // 获取展示单据界面参数
            BillShowParameter parameter = e.getParameter();
            String caption = this.getView().getFormShowParameter().getCaption();
            parameter.setCaption(caption);

        }
        super.beforeShowBill(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Each page from the default provider is post-processed in place and returned.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);

                if (rows.isEmpty()) {
                    return rows;
                }

                // Both property checks look only at the first row's type. If the list query omits
                // number or billfielddesc, the page is returned untouched instead of failing on
                // row.set.
                if (!rows.get(0).getDataEntityType().getProperties().containsKey(KEY_TEXTFIELD2)) {
                    return rows;
                }
                if (!rows.get(0).getDataEntityType().getProperties().containsKey("billfielddesc")) {
                    return rows;
                }
                // 为预置数据设置显示文本
                for (DynamicObject row : rows) {
                    String number = row.getString(KEY_TEXTFIELD2);

                    // Prefabricated status is decided from the number column alone.
                    if (StateUtils.isPrefabricatedData(number)) {
                        row.set("billfielddesc", ResManager.loadKDString("项目状态", "StateRuleEdit_5", "bd-mpdm-formplugin", new Object[0]));
                    }
                }
                return rows;
            }
        });
    }
}
