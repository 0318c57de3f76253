package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 批号主档选择：为分录当前行打开批号选择界面（传入物料主档与当前批号），关闭时以 Map {lotnumber, lotid, lotidfield} 回传
 */
public class MftOrderSelectLotMain {
    /** The lot picker, and the action id its result comes back under. */
    public static final String SELECT_LOT = "mpdm_selectlot";
    /** The entry field that holds the picked lot. */
    private static final String LOT_FIELD = "lot";

    /** The picker for the current row of an entry of the form's own bill. */
    public static void showPageLotMainfileList(IFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
        show(plugin, view, model, model.getDataEntityType().getName(), entryKey, entryKey);
    }

    /**
     * The picker for the current row of a batch-maintenance grid (formEntryKey) whose rows stand for
     * rows of another bill's entry (entity, entryKey).
     */
    public static void showPageLotMainfileListForBatchOp(IFormPlugin plugin, IFormView view, IDataModel model,
            String entity, String entryKey, String formEntryKey) {
        show(plugin, view, model, entity, entryKey, formEntryKey);
    }

    private static void show(IFormPlugin plugin, IFormView view, IDataModel model, String entity, String entryKey,
            String formEntryKey) {
        DynamicObject row = model.getEntryRowEntity(formEntryKey, model.getEntryCurrentRowIndex(formEntryKey));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SELECT_LOT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("entrykey", entryKey);
        parameter.setCustomParam("lotidfield", LOT_FIELD);
        if (row != null) {
            Object material = row.containsProperty("materialid") ? row.get("materialid") : row.get("material");
            Object master = material instanceof DynamicObject ? ((DynamicObject) material).get("masterid") : null;
            parameter.setCustomParam("material", master instanceof DynamicObject ? ((DynamicObject) master).getPkValue() : null);
            parameter.setCustomParam("lotnumber", row.get("batchno"));
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, SELECT_LOT));
        view.showForm(parameter);
    }
}
