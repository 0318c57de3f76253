package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The lot picker of a bill row. The picker (mpdm_selectlot) shows the lot main files of the row's
 * material in the bill's org and returns the chosen lot as {lotnumber, lotid} to the plug-in, under
 * the action id mpdm_selectlot.
 */
public class MftOrderSelectLotMain {
    public static void showPageLotMainfileList(IFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject entry = model.getEntryRowEntity(entryKey, row);
        if (entry == null) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mpdm_selectlot");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("materialId", masterOf(entry));
        DynamicObject org = (DynamicObject) model.getValue("org");
        param.setCustomParam("orgId", org == null ? 0L : org.getPkValue());
        param.setCustomParam("lotnumber", entry.getString("batchno"));
        param.setCloseCallBack(new CloseCallBack(plugin, "mpdm_selectlot"));
        view.showForm(param);
    }

    /** The pk of the row's material (its master when the row holds manufacturing information), 0 when none. */
    private static Object masterOf(DynamicObject entry) {
        String field = entry.containsProperty("material") ? "material" : "materialid";
        DynamicObject material = entry.containsProperty(field) ? entry.getDynamicObject(field) : null;
        if (material == null) {
            return 0L;
        }
        return material.containsProperty("masterid") && material.getDynamicObject("masterid") != null
                ? material.getDynamicObject("masterid").getPkValue() : material.getPkValue();
    }
}
