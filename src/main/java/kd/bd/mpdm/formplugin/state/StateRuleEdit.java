/*
 * Runs the edit form of a state control rule. Clicks on descriptive fields open picker or
 * condition dialogs built from the field tree of the entity chosen for the header or for the
 * current entry row. closedCallBack then writes each dialog's return value back, switching on the
 * same keys that the click handlers pass to StateUtils. Value changes on the entity and
 * control-type columns clear the dependent columns of that row, and blanking a description text
 * clears its hidden tag field. Two entries follow the same pattern: mmentryentity keyed by mmbill,
 * and bcentryentity keyed by bcbill.
 */
package kd.bd.mpdm.formplugin.state;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.enums.ControlTypeEnum;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;

/**
 * 项目状态控制规则编辑界面
 */
public class StateRuleEdit extends AbstractFormPlugin {

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Each key registered here needs a matching branch in click and a case in closedCallBack.
        // A key left out here never raises a click event, so its dialog cannot be opened.
        this.addClickListeners("billfielddesc", "matchattribute", "conditionalfilterdesc", "calculationformuladesc",
                "bcmatchattribute", "bcconditionalfilterdesc", "bcoperationobject", "bcoperationobjectval", "parameter",
                "bcmethod");
    }

    /**
     * 数据加载后，为预置数据设置显示文本，并补全操作对象的显示值
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) this.getModel().getValue("number");

        // For records that StateUtils treats as prefabricated, fixed localized texts replace the
        // stored display values. The calculation formula text goes only into row 0 of its entry.
        // setDataChanged(false) then stops these programmatic writes from counting as user edits.
        if (StateUtils.isPrefabricatedData(number)) {
            this.getModel().setValue("billfielddesc", ResManager.loadKDString("项目状态", "StateRuleEdit_5", "bd-mpdm-formplugin", new Object[0]));
            this.getModel().setValue("calculationformuladesc", ResManager.loadKDString("数据状态 等于 已审核   and    使用状态 等于 可用   and    项目状态.名称 在……中 ('通过','财务关闭')",
                    "StateRuleEdit_6", "bd-mpdm-formplugin", new Object[0]), 0);
            this.getModel().setDataChanged(false);
        }

        // Rows whose bcoperationobjectval is null or empty get the raw bcoperationobject value
        // copied in, so the display column is never blank when a key exists.
        int size = this.getModel().getEntryRowCount("bcentryentity");
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            String bcoperationobjectval = (String) this.getModel().getValue("bcoperationobjectval", i);
            if (bcoperationobjectval == null || bcoperationobjectval.isEmpty()) {
                this.getModel().setValue("bcoperationobjectval", this.getModel().getValue("bcoperationobject", i), i);
            }
        }
    }

    /**
     * 按钮点击事件监听
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control srcCtrl = (Control) e.getSource();

        // Keys are compared ignoring case. The mm and bc entries reuse the same helpers with their
        // own entry, entity and target field keys. bcoperationobject and bcoperationobjectval
        // share one handler.
        if (srcCtrl.getKey().equalsIgnoreCase("billfielddesc")) {
            // 目标实体属性选择器
            this.billFieldClick();
        } else if (srcCtrl.getKey().equalsIgnoreCase("matchattribute")) {
            // 单据字段选择器
            this.matchAttributeClick("mmentryentity", "mmbill", "matchattribute");
        } else if (srcCtrl.getKey().equalsIgnoreCase("conditionalfilterdesc")) {
            // 变更条件
            this.conditional("mmentryentity", "mmbill", "conditionalfilterdesc", "conditionalfilter_tag");
        } else if (srcCtrl.getKey().equalsIgnoreCase("calculationformuladesc")) {
            // 计算公式
            this.conditional("mmentryentity", "mmbill", "calculationformuladesc", "calculationformula_tag");
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcmatchattribute")) {
            // 变更单据字段选择器
            this.matchAttributeClick("bcentryentity", "bcbill", "bcmatchattribute");
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcconditionalfilterdesc")) {
            // 变更触发条件
            this.conditional("bcentryentity", "bcbill", "bcconditionalfilterdesc", "bcconditionalfilter_tag");
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcoperationobject") || srcCtrl.getKey().equalsIgnoreCase("bcoperationobjectval")) {
            // 按钮操作字段选择器
            this.bcOperationObjectClick();
        } else if (srcCtrl.getKey().equalsIgnoreCase("bcmethod")) {
            // 变更触发示例
            this.bcParameterClick();
        } else if (srcCtrl.getKey().equalsIgnoreCase("parameter")) {
            // 变更触发示例
            this.btParameterClick();
        }
    }

    /**
     * 变更触发示例-方法
     */
    private void bcParameterClick() {
        // Passes the current bcmethod of the focused bcentryentity row to the mpdm_parameter form
        // under the map key "parameter". The reply is handled by the bcmethod case in
        // closedCallBack.
        int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");

        String BtParameterDy = (String) this.getModel().getValue("bcmethod", row);
        Map<String, String> parameter = new HashMap<>(8);
        parameter.put("parameter", BtParameterDy);
        StateUtils.showBillFieldForm(parameter, "mpdm_parameter", "bcmethod", this.getView(), this);
    }

    /**
     * 变更触发动作-参数
     */
    private void btParameterClick() {

        // Same as bcParameterClick, but reads and writes the parameter column of the focused
        // btentryentity row.
        int row = this.getModel().getEntryCurrentRowIndex("btentryentity");

        String BtParameterDy = (String) this.getModel().getValue("parameter", row);
        Map<String, String> parameter = new HashMap<>(8);
        parameter.put("parameter", BtParameterDy);
        StateUtils.showBillFieldForm(parameter, "mpdm_parameter", "parameter", this.getView(), this);
    }

    /**
     * 触发事件监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A null event or a blank property name stops processing. Otherwise each ChangeData in the
        // change set is handled on its own with the shared property name.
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
     * 触发事件处理
     *
     * @param changeData   值改变参数
     * @param propertyName 属性名
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();

        DynamicObject propertyValueCDDE = changeData.getDataEntity();

        // A change is ignored when both values are non-null and their text is equal ignoring case.
        // For example, "abc" to "ABC" is skipped, while null to "abc" goes on.
        if (oldObject != null && newObject != null && (oldObject.toString()).equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();

        // Only these six properties have follow-up logic. Any other property change passes through
        // with no effect.
        if (StringUtils.equalsIgnoreCase(propertyName, "mmbill")) {
            this.mmBillChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "conditionalfilterdesc")) {
            this.conditionalFilterChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "calculationformuladesc")) {
            this.calculationFormulaChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bcbill")) {
            this.bcBillChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bcconditionalfilterdesc")) {
            this.bcConditionalFilterChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "bccontroltype")) {
            this.bcControlTypeChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        }
    }

    /**
     * 变更控制类型
     */
    private void bcControlTypeChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // Compares references, so it skips only when both are the same object, such as both null.
        // Clearing bcoperationobject is needed because its picker shows buttons or fields
        // depending on the control type.
        if (oldObject != newObject) {
            this.getModel().setValue("bcoperationobject", null, rowIndex);
        }
    }

    /**
     * 变更条件参数更新
     */
    private void bcConditionalFilterChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // The tag column holds the condition data behind the description text. Emptying the text,
        // for example setting it to "", nulls the tag so no stale condition stays on the row.
        if (newObject == null || newObject.toString().length() == 0) {
            this.getModel().setValue("bcconditionalfilter_tag", null, rowIndex);
        }
    }

    /**
     * 变更实体变更后，其他字段的清空操作
     */
    private void bcBillChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // The cleared columns all refer to fields or buttons of the previous entity. They would no
        // longer match the newly chosen bcbill.
        if (oldObject != newObject) {
            this.getModel().setValue("bcmatchattribute", null, rowIndex);
            this.getModel().setValue("bcconditionalfilterdesc", null, rowIndex);
            this.getModel().setValue("bcconditionalfilter_tag", null, rowIndex);
            this.getModel().setValue("bcoperationobject", null, rowIndex);
            this.getModel().setValue("bcoperationobjectval", null, rowIndex);
        }
    }

    /**
     * 判断计算公式文件变化时更新参数
     */
    private void calculationFormulaChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // 将公式展示值为空时计算公式参数值也设置为空
        if (newObject == null || newObject.toString().length() == 0) {
            // Keeps calculationformula_tag in step with its description. Only an empty or null
            // text clears the tag, and non-empty edits leave it untouched.
            this.getModel().setValue("calculationformula_tag", null, rowIndex);
        }
    }

    /**
     * 触发条件参数更新
     */
    private void conditionalFilterChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // Same rule as the formula case, applied to conditionalfilterdesc and its tag.
        if (newObject == null || newObject.toString().length() == 0) {
            this.getModel().setValue("conditionalfilter_tag", null, rowIndex);
        }
    }

    /**
     * 实体变更后，其他字段的清空操作
     */
    private void mmBillChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // Clears the attribute, the condition and the formula columns of the changed mmentryentity
        // row. Each of them was built from the previous mmbill's field tree.
        if (oldObject != newObject) {
            this.getModel().setValue("matchattribute", null, rowIndex);
            this.getModel().setValue("conditionalfilterdesc", null, rowIndex);
            this.getModel().setValue("conditionalfilter_tag", null, rowIndex);
            this.getModel().setValue("calculationformuladesc", null, rowIndex);
            this.getModel().setValue("calculationformula_tag", null, rowIndex);
        }
    }

    /**
     * 控制变更触发条件中的其他条件的操作对象选择
     */
    private void bcOperationObjectClick() {
        // Requires bcbill on the focused row and shows a tip otherwise. The dialog then depends on
        // bccontroltype. Any control type other than the two handled here opens nothing.
        int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");

        DynamicObject mmBillDy = (DynamicObject) this.getModel().getValue("bcbill", row);
        if (mmBillDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("实体不能为空，请先选择实体。", "StateRuleEdit_2", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        //根据控制类型弹出不同的对话框
        String bccontroltype = (String) this.getModel().getValue("bccontroltype");

        if (ControlTypeEnum.FUNCTION_OPERATION.getValue().equals(bccontroltype)) {

            // Resolves the form metadata id from the entity number and reads the runtime form
            // metadata to list its buttons.
            String id = MetadataDao.getIdByNumber(mmBillDy.getString("number"), MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            List<ControlAp<?>> items = formMeta.getItems();
            Map<String, String> buttons = new HashMap<>(16);
            // Only ButtonAp items are collected, mapped from key to localized name. Dropdown item
            // keys go into the same map, so a duplicate key keeps the last title written.
            for (ControlAp<?> item : items) {
                if (item instanceof ButtonAp) {
                    String key = item.getKey();
                    String name = item.getName().getLocaleValue();
                    buttons.put(key, name);

                    List<DropdownItem> list = ((ButtonAp) item).getDropdownItems();

                    // Buttons without dropdown items contribute only their own key and name.
                    if (list == null || list.isEmpty()) {
                        continue;
                    }

                    for (DropdownItem dropdownItem : list) {
                        buttons.put(dropdownItem.getKey(), dropdownItem.getTitle().toString());
                    }
                }
            }

            StateUtils.showBillFieldForm(buttons, "mpdm_billbuttonselect", "bcoperationobject", this.getView(), this);

        } else if (ControlTypeEnum.FIELD_MODIFICATION.getValue().equals(bccontroltype)) {

            // For field modification, the entity field tree picker is reused, with
            // bcoperationobject as the target column.
            this.matchAttributeClick("bcentryentity", "bcbill", "bcoperationobject");
        }
    }

    /**
     * 触发条件构建
     *
     * @param entryentity          触发实体
     * @param bill                 触发表单
     * @param conditionalDesc      触发值
     * @param conditional          触发条件
     */
    private void conditional(String entryentity, String bill, String conditionalDesc, String conditional) {
        // Uses the focused row of the given entry and needs its entity, showing a tip otherwise.
        // The existing condition JSON is read from the tag field and reopened in the condition
        // form, together with the serialized field tree. The result comes back through
        // StateUtils.receiveCondition in closedCallBack.
        int row = this.getModel().getEntryCurrentRowIndex(entryentity);

        DynamicObject mmBillDy = (DynamicObject) this.getModel().getValue(bill, row);
        if (mmBillDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("实体不能为空，请先选择实体。", "StateRuleEdit_2", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        String conditionalFilterJson = (String) this.getModel().getValue(conditional);

        MainEntityType billMainType = StateUtils.getMainEntityType(mmBillDy);

        // The tree includes the primary key field. Unlike the two field pickers, onlyPhysicsField
        // is left at its default here.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        String entityNumber = mmBillDy.getString("number");

        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);

        StateUtils.showConditionForm(conditionalFilterJson, entityNumber, fieldNodes, conditionalDesc, this.getView(), this);

    }

    /**
     * 属性选择，从所选实体的字段树中挑选属性
     */
    private void matchAttributeClick(String entryentity, String bill, String matchattribute) {
        // Unlike conditional and billFieldClick, a missing entity returns silently with no tip.
        int row = this.getModel().getEntryCurrentRowIndex(entryentity);

        DynamicObject mmBillDy = (DynamicObject) this.getModel().getValue(bill, row);
        if (mmBillDy == null) {
            return;
        }

        MainEntityType billMainType = StateUtils.getMainEntityType(mmBillDy);

        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        // onlyPhysicsField is set to false, so the field tree used by the picker is not restricted
        // to physical fields.
        parameter.setOnlyPhysicsField(false);

        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);

        StateUtils.showBillFieldForm(fieldNodes, matchattribute, this.getView(), this);
    }

    /**
     * Builds the field tree from the header-level bill entity rather than an entry row, and
     * targets billfielddesc.
     */
    private void billFieldClick() {

        DynamicObject billDy = (DynamicObject) this.getModel().getValue("bill");

        if (billDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("目标实体不能为空，请先选择目标实体", "StateRuleEdit_1", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        MainEntityType billMainType = StateUtils.getMainEntityType(billDy);

        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);

        TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);

        StateUtils.showBillFieldForm(fieldNodes, "billfielddesc", this.getView(), this);
    }

    /**
     * 弹出页面的回调逻辑
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        Object returnData = e.getReturnData();

        switch (actionId) {
            case "billfielddesc": {
                // The same returned value goes both to the display field and to billfield.
                this.getModel().setValue("billfielddesc", returnData);
                this.getModel().setValue("billfield", returnData);
                break;
            }
            case "matchattribute": {
                // Writes to whichever mmentryentity row is focused when the dialog closes.
                int row = this.getModel().getEntryCurrentRowIndex("mmentryentity");
                this.getModel().setValue("matchattribute", returnData, row);
                break;
            }
            case "conditionalfilterdesc": {
                // Hands the returned condition string to StateUtils.receiveCondition, along with
                // the entry, tag and description keys to fill.
                StateUtils.receiveCondition((String) e.getReturnData(), "mmentryentity", "conditionalfilter_tag", "conditionalfilterdesc",
                        this.getModel());
                break;
            }
            case "calculationformuladesc": {
                StateUtils.receiveCondition((String) e.getReturnData(), "mmentryentity", "calculationformula_tag", "calculationformuladesc",
                        this.getModel());
                break;
            } case "bcmatchattribute": {
                int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
                this.getModel().setValue("bcmatchattribute", returnData, row);
                break;
            } case "bcconditionalfilterdesc": {
                StateUtils.receiveCondition((String) e.getReturnData(), "bcentryentity", "bcconditionalfilter_tag", "bcconditionalfilterdesc",
                        this.getModel());
                break;
            } case "bcoperationobject":
            case "bcoperationobjectval": {

                // A null return leaves the row unchanged. A Map is split into key and display
                // value, for example {key: "save", value: "Save"} sets bcoperationobject "save"
                // and bcoperationobjectval "Save". Any other value, such as a field picked through
                // matchAttributeClick, sets only bcoperationobject.
                int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
                if (returnData != null) {
                    if (returnData instanceof Map<?, ?>) {
                        Map<Object, Object> map = (Map<Object, Object>) returnData;
                        this.getModel().setValue("bcoperationobject", map.get("key"), row);
                        this.getModel().setValue("bcoperationobjectval", map.get("value"), row);
                    } else {
                        this.getModel().setValue("bcoperationobject", returnData, row);
                    }
                }

                break;
            } case "bcmethod": {
                // The row value is overwritten only when the dialog returns non-null data.
                if (returnData != null) {
                    int row = this.getModel().getEntryCurrentRowIndex("bcentryentity");
                    this.getModel().setValue("bcmethod", returnData, row);

                }
                break;
            } case "parameter": {
                if (returnData != null) {
                    // parameter lives in btentryentity, so the focused row of that entry receives
                    // the value.
                    int row = this.getModel().getEntryCurrentRowIndex("btentryentity");
                    this.getModel().setValue("parameter", returnData, row);
                }
                break;
            } default:
                break;
        }
    }
}
