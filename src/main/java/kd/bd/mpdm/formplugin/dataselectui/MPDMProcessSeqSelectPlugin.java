/*
 * A dialog for choosing one process sequence: afterCreateNewData fills its entry from the custom
 * parameters "list" and "row" that the opener passes. A double-click on a row or the OK item puts
 * the processseq, processseqname and row of the first selected row into the custom-parameter map,
 * returns that map to the parent and closes. Cancel closes without returning data. Both return
 * paths show the same notice when no row is selected.
 */
package kd.bd.mpdm.formplugin.dataselectui;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *  工序序列选择
 */
public class MPDMProcessSeqSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /** 确定 */
    private static final String OK = "ok";
    /** 取消 */
    private static final String CANCEL = "cancel";
    /** 实体标识：工序分录 */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The OK and cancel keys reach itemClick through this toolbar.
        this.addItemClickListeners("toolbarap");
        final EntryGrid entry = this.getControl(ENTRYENTITY);
        // Registering for row clicks lets a double-click work as a shortcut for OK.
        entry.addRowClickListener(this);
    }

    @Override
    public void entryRowDoubleClick(final RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);

        final IFormView view = this.getView();
        final EntryGrid entryGrid = view.getControl(ENTRYENTITY);
        final FormShowParameter showParam = view.getFormShowParameter();
        final int[] selectRows = entryGrid.getSelectRows();
        // With no selected row, a notice is shown and the dialog stays open.
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择工序序列数据。", "MPDMProcessSeqSelectPlugin_0", "bd-mpdm-formplugin"));
            return;
        }

        final IDataModel model = this.getModel();
        final Map<String, Object> param = showParam.getCustomParams();
        // Only the first selected row is returned, even if several are selected.
        param.put("number", model.getValue("processseq", selectRows[0]));// 工序序列
        param.put("name", model.getValue("processseqname", selectRows[0]));// 工序序列名称
        // "row" comes back as the value that setData stamped on every line, so the parent gets its
        // own row number back.
        param.put("row", model.getValue("row", selectRows[0]));// 行号
        view.returnDataToParent(param);
        view.close();
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        final IFormView view = this.getView();
        final FormShowParameter showParam = view.getFormShowParameter();

        switch (itemKey) {
            case OK:
                final EntryGrid entryGrid = view.getControl(ENTRYENTITY);
                final int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择工序序列数据。", "MPDMProcessSeqSelectPlugin_0", "bd-mpdm-formplugin"));
                    return;
                }

                final IDataModel model = this.getModel();
                // The return values are put into the map from getCustomParams, so the parent gets
                // them under the keys number, name and row.
                final Map<String, Object> param = showParam.getCustomParams();
                param.put("number", model.getValue("processseq", selectRows[0]));// 工序序列
                param.put("name", model.getValue("processseqname", selectRows[0]));// 工序序列名称
                param.put("row", model.getValue("row", selectRows[0]));// 行号
                view.returnDataToParent(param);
                view.close();
                break;
            case CANCEL:
                // Cancel returns nothing to the parent.
                view.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final Map<String, Object> param = parameter.getCustomParams();
        final IDataModel model = this.getModel();
        // afterCreateNewData does not call super before filling the entry.
        this.setData(model, param);
    }

    private void setData(final IDataModel model, final Map<String, Object> param) {
        // The entry is cleared first, so row indexes from 0 match the positions in the list.
        model.deleteEntryData(ENTRYENTITY);
        // The cast requires "row" to be an Integer; a missing or non-Integer value throws here.
        final int row = (int)param.get("row");
        // Each map must hold the keys processseq, processseqname and processseqtype; a missing
        // "list" throws when its size is read.
        final List<Map<String, String>> mapList = (List<Map<String, String>>)param.get("list");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < mapList.size(); i++) {
            // Each new row is appended and then filled at index i, which works because the entry
            // was emptied.
            model.createNewEntryRow(ENTRYENTITY);
            map = mapList.get(i);
            model.setValue("processseq", map.get("processseq"), i);
            model.setValue("processseqname", map.get("processseqname"), i);
            model.setValue("processseqtype", map.get("processseqtype"), i);
            // Every line gets the same caller-supplied row number.
            model.setValue("row", row, i);
        }
    }

}
