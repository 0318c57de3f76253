package kd.bd.mpdm.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 界面控件控制
 */
public class ControlUtil {
    /** Makes a field's edit control must-input, or not; the tip tells the user what to fill in. */
    public static void setControlMustInput(IFormView view, String key, String tip, boolean mustInput) {
        FieldEdit edit = view.getControl(key);
        edit.setMustInput(mustInput);
    }

    /** Puts a field's previous value back on the record it was changed on, without raising the change again. */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String key, Object oldValue) {
        model.beginInit();
        dataEntity.set(key, oldValue);
        model.endInit();
        view.updateView(key);
    }

    /** The main entity of a business object (a bos_entityobject record); null when none is given. */
    public static MainEntityType getMainEntityType(DynamicObject entityObject) {
        String number = entityObject == null ? null : entityObject.getString("number");
        return StringUtils.isBlank(number) ? null : EntityMetadataCache.getDataEntityType(number);
    }

    /**
     * Opens the field picker modal, handing it the field tree as JSON under the parameter key; the
     * picker returns the chosen nodes as a JSON array of {id, text} to the plug-in under the callback key.
     */
    public static void showEntityFieldForm(TreeNode nodes, String formId, String paramKey, String callbackKey,
            IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(paramKey, SerializationUtils.toJsonString(nodes));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackKey));
        view.showForm(parameter);
    }

    /**
     * Marks the given fields of every row of an entry as not changed by the user (values a plug-in
     * derives), so that they alone do not count as unsaved changes.
     */
    public static void setEntryFieldBizChanged(DynamicObject dataEntity, String entryKey, List<String> fields) {
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryKey)) {
            for (String field : fields) {
                DynamicProperty property = row.getDataEntityType().getProperty(field);
                if (property != null) {
                    row.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
            }
        }
    }
}
