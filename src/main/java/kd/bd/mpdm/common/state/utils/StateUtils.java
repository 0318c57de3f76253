package kd.bd.mpdm.common.state.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 项目状态：预置数据判断、实体元数据与条件/字段选择界面
 */
public class StateUtils {
    /** Numbers of the preset (shipped) strategies, schemes and rules start with this. */
    private static final String PRESET_NUMBER_PREFIX = "SYS";
    /** The condition editor: takes the condition JSON, the entity number and its field tree. */
    private static final String CONDITION_FORM = "mpdm_conditionedit";
    /** The field picker: takes a field tree and returns the chosen field. */
    private static final String FIELD_FORM = "mpdm_billfieldselect";

    public static boolean isPrefabricatedData(String number) {
        return number != null && number.startsWith(PRESET_NUMBER_PREFIX);
    }

    /** The entity type of a chosen entity (a bos_entityobject record, whose number is the entity's). */
    public static MainEntityType getMainEntityType(DynamicObject entityObject) {
        return EntityMetadataCache.getDataEntityType(entityObject.getString("number"));
    }

    public static void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String actionId,
            IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CONDITION_FORM);
        parameter.setCustomParam("condition", conditionJson);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("treenodes", fieldNodes);
        show(parameter, actionId, view, plugin);
    }

    /**
     * Writes what the condition editor returned: the condition JSON into the tag field and its "desc"
     * text into the description field, in the entry's current row when an entry is given. Nothing
     * changes when the editor was closed without a result.
     */
    public static void receiveCondition(String condition, String entryKey, String tagField, String descField, IDataModel model) {
        if (condition == null) {
            return;
        }
        String desc = JSON.parseObject(condition).getString("desc");
        if (entryKey == null) {
            model.setValue(tagField, condition);
            model.setValue(descField, desc);
        } else {
            int row = model.getEntryCurrentRowIndex(entryKey);
            model.setValue(tagField, condition, row);
            model.setValue(descField, desc, row);
        }
    }

    public static void showBillFieldForm(String fieldNodes, String actionId, IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FIELD_FORM);
        parameter.setCustomParam("treenodes", fieldNodes);
        show(parameter, actionId, view, plugin);
    }

    public static void showBillFieldForm(Map<String, String> params, String formId, String actionId, IFormView view,
            IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        show(parameter, actionId, view, plugin);
    }

    private static void show(FormShowParameter parameter, String actionId, IFormView view, IFormPlugin plugin) {
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}
