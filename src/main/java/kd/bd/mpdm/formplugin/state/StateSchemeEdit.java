/*
 * Drives the edit form of a state scheme. The staterule F7 lookup is limited to rules whose bill
 * number equals that of the chosen state strategy. Changing the strategy deletes every row of
 * entryentity. A prefabricated scheme with no modifier gets a fixed description on load without
 * being marked as changed.
 */
package kd.bd.mpdm.formplugin.state;

import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 项目状态方案编辑界面
 */
public class StateSchemeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit stateRule = (BasedataEdit) this.getView().getControl("staterule");
        // Without this registration, beforeF7Select would never be called for the staterule field.
        stateRule.addBeforeF7SelectListener(this);
    }

    /**
     * 控制基础资料下拉框
     * @param beforeF7SelectEvent 前置件选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Adding to this list mutates the lookup's own filter list, so the filter applies to the
        // list that is shown.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter;

        switch (filedKey) {
            case "staterule":
                qFilter = this.getStateRuleQFilter();
                if (qFilter != null) {
                    qFilters.add(qFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 触发事件监听
     *
     * @param e 值改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e == null) {
            return;
        }
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = e.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            this.propertyChanged(changeData, propertyName);
        }
    }

    /**
     * 将预置数据，设置为不保存状态
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) this.getModel().getValue("number");

        //判断是否预置数据，使用编码来判断
        //修改人为空代表预置数据
        DynamicObject modifier = (DynamicObject) this.getModel().getValue("modifier");

        // Both conditions must hold: a number that StateUtils marks as prefabricated and a null
        // modifier. setDataChanged(false) keeps the written description from counting as a user
        // edit.
        if (StateUtils.isPrefabricatedData(number) && modifier == null) {
            this.getModel().setValue("desc", ResManager.loadKDString("标准项目状态方案", "StateSchemeEdit_5", "bd-mpdm-formplugin", new Object[0]));
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 触发事件处理
     *
     * @param changeData 值改变参数
     * @param propertyName 属性名
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();

        DynamicObject propertyValueCDDE = changeData.getDataEntity();

        // Same-text changes ignoring case are skipped, so they do not wipe the entry.
        if (oldObject != null && newObject != null && (oldObject.toString()).equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();

        if (StringUtils.equalsIgnoreCase(propertyName, "statestrategy")) {
            this.stateStrategyChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        }
    }

    /**
     * 当策略发生变化后清空分录的数据
     * @param oldObject 旧值
     * @param newObject 新值
     * @param propertyValueCDDE 值改变数据行实体对象
     * @param rowIndex 值改变的行索引
     */
    private void stateStrategyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // Deletes all entryentity rows, not just rowIndex. Rules in those rows were chosen under
        // the previous strategy's bill filter.
        if (oldObject != newObject) {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 获取符合当前方案的项目状态控制
     *
     * @return QFilter
     */
    private QFilter getStateRuleQFilter() {
        // With a strategy, rules must share its bill.number. Without one, the filter "1" = 0
        // matches nothing, so the lookup list comes up empty until a strategy is chosen.
        DynamicObject stateStrategy = (DynamicObject) this.getModel().getValue("statestrategy");
        QFilter resultQFilter = null;
        if (stateStrategy != null) {
            resultQFilter = new QFilter("bill.number", "=", stateStrategy.getString("bill.number"));
        } else {
            resultQFilter = new QFilter("1", "=", 0);
        }
        return resultQFilter;
    }
}
