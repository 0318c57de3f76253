/*
 * Maintains a grid of capacity items, each row holding a name, a generated number of the form
 * "param_N", a type and a formula kept in two fields: display text and a variable form that
 * FormulaEngine parses. Clicking the formula field opens a modal editor, and its close callback
 * writes both formula fields back into the current row. Name edits are validated and may assign a
 * number, and name or type changes clear formulas in other rows that use the affected number. The
 * isIgnoreFieldChange flag is shared state that mutes propertyChanged while the plugin writes
 * values itself.
 */
package kd.bd.mpdm.formplugin.capacity;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.CapacityUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.util.CollectionUtils;

public class CapacityGroupEdit extends AbstractFormPlugin {

    /**
     * Set to TRUE around the plugin's own setValue calls so the propertyChanged events they raise
     * return at once, instead of validating names or clearing formulas a second time.
     */
    private Boolean isIgnoreFieldChange = Boolean.FALSE;

    private static final String KEY_CAPACITY_CAL = "capacitycal";

    private static final String KEY_CAPACITY_CAL_EN = "capacitycalen";

    private static final String MPDM_CAPACITY_COMPLETE = "mpdm_capacomplete";

    private static final String CAL_CLOSE_EDIT = "calCloseEdit";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String CAPACITY_TYPE = "capacitytype";

    private static final String CAPACITY_NAME = "capacityname";

    private static final String CAPACITY_NUMBER = "capacitynumber";

    private static final String OPER_DELETEENTRY = "deleteentry";


    /**
     * Substrings a name may not contain; the match is a plain contains, so a name such as
     * "maximum" is rejected because of "max".
     */
    private static final List<String> OPERATION_LIST =
            Arrays.asList("(", ")", "+", "-", "*", "/", "ABS", "sum", "min", "max", "avg", ",");

    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_CAPACITY_CAL);
        addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        if (StringUtils.equalsIgnoreCase(KEY_CAPACITY_CAL, source.getKey())) {
            // The current grid row is read again in closedCallBack, so the result lands on
            // whichever row is current when the editor closes.
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(MPDM_CAPACITY_COMPLETE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            // The action id links the editor's close to closedCallBack, which acts only on this
            // id.
            showParameter.setCloseCallBack(new CloseCallBack(this, CAL_CLOSE_EDIT));
            Map<String, Object> params = new LinkedHashMap<>();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Maps number to name for rows typed "A" that have a non-blank number, in grid order,
            // e.g. {"param_0" to "Speed"}, and is sent to the editor as "fixedValues".
            LinkedHashMap<String, String> fixedMap = new LinkedHashMap<>();
            for (DynamicObject dynamicObject : entryEntity) {
                if ("A".equals(dynamicObject.get(CAPACITY_TYPE))
                        && !StringUtils.isBlank(dynamicObject.get(CAPACITY_NUMBER))) {
                    fixedMap.put(dynamicObject.getString(CAPACITY_NUMBER), dynamicObject.getString(CAPACITY_NAME));
                }
            }
            String capacityName = (String) getModel().getValue(CAPACITY_NAME, row);
            String expression = (String) getModel().getValue(KEY_CAPACITY_CAL, row);
            params.put("targetVariable", capacityName);
            params.put("expression", expression);
            params.put("fixedValues", fixedMap);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // Blocks deleting the current row if its number appears in any row's stored formula. The
        // formula's variables are compared exactly, so "param_1" does not match "param_12".
        if (OPER_DELETEENTRY.equals(itemKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject dynamicObject : entryEntity) {
                // The current row's number and type are read on each pass while only the looped
                // row's formula varies; nothing is checked unless the current row is typed "A"
                // with a number.
                String capacityNumber = (String) getModel().getValue(CAPACITY_NUMBER, row);
                String capacityType = (String) getModel().getValue(CAPACITY_TYPE, row);
                if (!StringUtils.isBlank(capacityNumber)) {
                    //公式里含有能力项才需要考虑
                    if ("A".equals(capacityType)) {
                        if (StringUtils.isNotBlank(dynamicObject.getString(KEY_CAPACITY_CAL_EN))) {
                            if (Arrays.asList(FormulaEngine.extractVariables(
                                    dynamicObject.getString(KEY_CAPACITY_CAL_EN))).contains(capacityNumber)) {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("该能力项被引用，不能删除。", "CapacityGroupEdit_0",
                                                "bd-mpdm-formplugin", new Object[0]));
                                // Cancelling the event stops the delete operation.
                                evt.setCancel(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 关闭窗口的回调
     *
     * @param closedCallBackEvent 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), CAL_CLOSE_EDIT)) {
            // A null return means the editor closed without data, so the row is left unchanged.
            if (closedCallBackEvent.getReturnData() != null) {
                int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                String[] returnData = (String[]) closedCallBackEvent.getReturnData();
                // Index 0 is the display formula and index 1 the variable form that the delete
                // check and clearCapacityCal parse; these writes reach propertyChanged but fall to
                // its default case.
                this.getModel().setValue(KEY_CAPACITY_CAL, returnData[0], row);
                this.getModel().setValue(KEY_CAPACITY_CAL_EN, returnData[1], row);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Returns without handling while the plugin is writing values itself, so rollbacks and
        // formula clearing do not re-enter this method.
        if (isIgnoreFieldChange) {
            return;
        }
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (propertyName) {
            case CAPACITY_NAME:
                capacityNameChange(changeSet);
                break;

            case CAPACITY_TYPE:
                for (ChangeData changeData : changeSet) {
                    String oldValue = (String) changeData.getOldValue();
                    String capanum = (String) getModel().getValue(CAPACITY_NUMBER, changeData.getRowIndex());
                    // Leaving type "A" clears formulas in other rows that use this row's number; a
                    // change into "A" clears nothing.
                    if ("A".equals(oldValue)) {
                        clearCapacityCal(capanum);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void capacityNameChange(ChangeData[] changeSet) {
        for (ChangeData changeData : changeSet) {
            int index = changeData.getRowIndex();
            String newValue = (String) changeData.getNewValue();
            //能力名称不允许输入运算符号
            if (checkCapacityNameChange(changeData, index, newValue)) {
                return;
            }
            String capanum = (String) getModel().getValue(CAPACITY_NUMBER, index);
            // A renamed row keeps its existing number, and formulas elsewhere that use that number
            // are cleared.
            if (StringUtils.isNotBlank(capanum)) {
                clearCapacityCal(capanum);
            } else {
                List<DynamicObject> capacityNumber =
                        this.getModel().getEntryEntity(ENTRY_ENTITY).stream()
                                .filter(x -> StringUtils.isNotBlank(x.getString(CAPACITY_NUMBER)))
                                .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(capacityNumber)) {
                    getModel().setValue(CAPACITY_NUMBER, "param_".concat("0"), index);
                } else {
                    // The new number is one past the largest suffix: with "param_0" and "param_3"
                    // present the row gets "param_4", and with none it gets "param_0". Each number
                    // must be "param_" followed by an integer, or parseInt throws.
                    Integer max = capacityNumber.stream()
                            .map(x -> Integer.parseInt(x.getString(CAPACITY_NUMBER).split("_")[1]))
                            .max(Integer::compareTo).get();
                    getModel().setValue(CAPACITY_NUMBER, "param_".concat(Integer.toString(max + 1)), index);
                }
            }
        }
    }

    /**
     * Returns true after restoring the old name and showing a tip when the new name is rejected,
     * and false when it is accepted. The checks run in order: numeric text or a function per
     * CapacityUtils.isNumber, then any operator substring, then a duplicate name.
     */
    private boolean checkCapacityNameChange(ChangeData changeData, int index, String newValue) {
        if (CapacityUtils.isNumber(newValue)) {
            // The flag keeps the rollback setValue from re-entering propertyChanged.
            isIgnoreFieldChange = Boolean.TRUE;
            getModel().setValue(CAPACITY_NAME, changeData.getOldValue(), index);
            isIgnoreFieldChange = Boolean.FALSE;
            this.getView().showTipNotification(
                    ResManager.loadKDString("能力项名称不允许输入纯数字、函数。", "CapacityGroupEdit_1",
                            "bd-mpdm-formplugin", new Object[0]));
            return true;
        }
        if (StringUtils.isNotBlank(newValue)) {
            isIgnoreFieldChange = Boolean.TRUE;
            for (String oper : OPERATION_LIST) {
                if (newValue.contains(oper)) {
                    showMsg(changeData, index, oper);
                    return true;
                }
            }
            // The edited row already holds the new name, so one match is the row itself and a
            // count above 1 means another row has the same name.
            long count = getModel().getEntryEntity(ENTRY_ENTITY).stream()
                    .filter(x -> newValue.equals(x.getString(CAPACITY_NAME)))
                    .count();
            if (count > 1) {
                getModel().setValue(CAPACITY_NAME, changeData.getOldValue(), index);
                isIgnoreFieldChange = Boolean.FALSE;
                this.getView().showTipNotification(
                        ResManager.loadKDString("能力项名称不允许重复。", "CapacityGroupEdit_2",
                                "bd-mpdm-formplugin", new Object[0]));
                return true;
            }
            isIgnoreFieldChange = Boolean.FALSE;
        }
        return false;
    }

    /**
     * Builds the tip from two resource strings around the offending operator, reverts the name and
     * clears the flag that checkCapacityNameChange left set.
     */
    private void showMsg(ChangeData changeData, int index, String msg) {
        String quote = "\"";
        String key = String.format(ResManager.loadKDString("能力项名称不能带%s", "CapacityGroupEdit_3",
                "bd-mpdm-formplugin", new Object[0]), quote);
        this.getView().showTipNotification(
                key.concat(msg).concat(
                        ResManager.loadKDString("\"的字符。", "CapacityGroupEdit_4",
                                "bd-mpdm-formplugin", new Object[0])));
        getModel().setValue(CAPACITY_NAME, changeData.getOldValue(), index);
        isIgnoreFieldChange = Boolean.FALSE;
    }

    /**
     * Empties both formula fields in each row not typed "A" whose variable formula lists capanum,
     * leaving rows typed "A" and blank formulas alone; e.g. renaming the row numbered "param_2"
     * empties any such formula that uses param_2.
     */
    private void clearCapacityCal(String capanum) {
        isIgnoreFieldChange = Boolean.TRUE;
        // 清空依赖到当前能力项的其他能力项公式
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String capacityType = dynamicObject.getString(CAPACITY_TYPE);
            if (!"A".equals(capacityType)) {
                String expression = dynamicObject.getString(KEY_CAPACITY_CAL_EN);
                if (StringUtils.isBlank(expression)) {
                    continue;
                }
                // Variables are compared exactly, as in the check made before deletion.
                String[] fixCapacitys = FormulaEngine.extractVariables(expression);
                long count = Arrays.stream(fixCapacitys).filter(x -> StringUtils.equals(capanum, x)).count();
                if (count > 0) {
                    this.getModel().setValue(KEY_CAPACITY_CAL_EN, null, i);
                    this.getModel().setValue(KEY_CAPACITY_CAL, null, i);
                }
            }
        }
        isIgnoreFieldChange = Boolean.FALSE;
    }

}
