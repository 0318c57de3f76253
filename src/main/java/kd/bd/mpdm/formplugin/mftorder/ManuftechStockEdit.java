/*
 * Keeps a set of header fields in step with the selected row of the stockentry grid, so the
 * operation data of that row can be edited through the header. A row click or a newentry operation
 * copies the row into the header through showEntryDetial. A header edit goes back into the
 * selected row through manuFieldMaps in propertyChanged. The page-cache flag
 * isIgnoreChangeListener is set to "true" around these writes made by the code, so propertyChanged
 * ignores the change events they raise, and it is set back to "false" afterwards.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class ManuftechStockEdit extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Maps each header field key to the stockentry field it mirrors; setEntryDownFieldValue copies
     * a value down only for keys found here.
     */
    protected final static Map<String, String> manuFieldMaps = new HashMap<>();
    
    static {
        manuFieldMaps.put("oprnofield", "oprno");
        manuFieldMaps.put("processseqfield", "processseq");
        manuFieldMaps.put("machiningtypefield", "machiningtype");
        manuFieldMaps.put("workprocedurefield", "workprocedureid");
        manuFieldMaps.put("operationdescfield", "operationdesc");
        manuFieldMaps.put("oprworkcenterfield", "oprworkcenter");
        manuFieldMaps.put("outsupplyfield", "outsupplier");
        manuFieldMaps.put("workstationfield", "workstation");
    }

    public ManuftechStockEdit() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the stockentry grid lets entryRowClick receive clicks on its rows.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    private void showEntryDetial(DynamicObject entryentity) {
        // Set before the header writes below so that each setValue does not trigger the write-back
        // in propertyChanged; it is reset at the end of the method.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        IDataModel model = this.getModel();
        // A row is shown only when an entity was given and a grid row is selected; otherwise the
        // header is cleared and locked.
        if (entryentity != null && this.getSelectEntryRowIndex() != -1) {
            // The header fields are editable only while billstatus is "A" and the row is not
            // flagged isjumplevel; any other status, or a jump-level row, makes them read-only.
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")
                    && !this.isJumpLevel(entryentity)) {
                this.setControlState(true);
            } else {
                this.setControlState(false);
            }
            // Reference fields (workstation, outsupplier) are read as DynamicObject; the rest are
            // copied as plain values.
            model.setValue("workprocedurefield", entryentity.get("workprocedureid"));
            model.setValue("operationdescfield", entryentity.get("operationdesc"));
            model.setValue("workstationfield", entryentity.getDynamicObject("workstation"));
            model.setValue("oprnofield", entryentity.get("oprno"));
            model.setValue("processseqfield", entryentity.get("processseq"));
            model.setValue("oprworkcenterfield", entryentity.get("oprworkcenter"));
            model.setValue("outsupplyfield", entryentity.getDynamicObject("outsupplier"));
            model.setValue("machiningtypefield", entryentity.get("machiningtype"));
            this.setPropLock(this.getSelectEntryRowIndex());
        } else {
            // Clearing the header when no row is selected keeps it from still showing the data of
            // an earlier row.
            model.setValue("workprocedurefield", null);
            model.setValue("operationdescfield", null);
            model.setValue("workstationfield", null);
            model.setValue("oprnofield", null);
            model.setValue("processseqfield", null);
            model.setValue("oprworkcenterfield", null);
            model.setValue("outsupplyfield", null);
            model.setValue("machiningtypefield", null);
            this.setControlState(false);

        }
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    private void setPropLock(int iSelect) {
    }

    /**
     * Returns the first selected row of stockentry, or -1 when nothing is selected, so with
     * several rows selected only the first one is mirrored and edited.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * Toggles editing of the mirrored header fields; operationdescfield is not in this list, so
     * its enabled state is left as it is.
     */
    private void setControlState(boolean flag) {
        String[] fieldKeys =
            new String[] {"workprocedurefield", "workstationfield", "oprnofield", "processseqfield", "oprworkcenterfield",
                    "outsupplyfield", "machiningtypefield"};
        this.getView().setEnable(Boolean.valueOf(flag), fieldKeys);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // After a new stockentry row is added, gives it sequence "1" and operation number "10" and
        // shows it in the header.
        if (StringUtils.equals("newentry", e.getOperateKey())) {

            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
            // No selected row means there is no row to set up.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            entry.set("processseq", "1");
            entry.set("oprno", "10");
            showEntryDetial(entry);
            

        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only the stockentry grid is handled; the selected index is read again from the grid, so
        // the header follows the grid's current selection.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            showEntryDetial(entryentity);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Skips events raised by this plugin's own writes to the model; without this, copying
        // values between header and row would loop back into this handler.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        // Holds the flag for the whole handler so the setValue calls below do not re-enter it.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int currentIndex = this.getSelectEntryRowIndex();
        // Only the first entry of the change set is used; changeIndex is the row the change set
        // reports for the changed property.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        Object val = newValue;

        // With a row selected, the new header value is copied down into that row. With none, the
        // header is cleared and the change's own row index is used instead, and a change reporting
        // row -1 ends here after releasing the flag.
        int currentSelectIndex = this.getSelectEntryRowIndex();
        if (currentSelectIndex > -1) {
            setEntryDownFieldValue(key, newValue, currentSelectIndex);
        } else {
            showEntryDetial(null);
            currentSelectIndex = changeIndex;
            if (changeIndex == -1) {
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
        }
        // Worked case: oprnofield is changed to "abc" while the old value was "20"; isInteger
        // rejects "abc" and accepts "20", so val is "20" and both header and row get "20". Had the
        // old value also failed, val would be "10" ("1" for processseqfield).
        if (("oprnofield".equals(key) || "processseqfield".equals(key)) && !StockCulUtils.isInteger(newValue)) {
            // 非整数时恢复旧值，旧值也不是整数则取默认值
            if (StockCulUtils.isInteger(oldValue)) {
                val = oldValue;
            } else {
                if ("oprnofield".equals(key)) {
                    val = "10";
                } else if ("processseqfield".equals(key)) {
                    val = "1";
                }
            }
            // Reference comparison: only when a replacement value was chosen is it written to the
            // header and to the selected row.
            if (val != newValue) {
                this.getModel().setValue(key, val);
                setEntryDownFieldValue(key, val, currentSelectIndex);
            }
        }
        // Uses the index captured on entry, so clearing runs only when a row was selected at the
        // time of the change.
        if (currentIndex > -1) {
            switch (key) {

                // 修改工序号或工序序列时清除工序信息
                case "oprnofield":
                case "processseqfield":
                    clearManuftechInfo(currentIndex);
                    break;
                default:
                    break;
            }
        }
        // Releases the flag on the normal path; the early return above releases it itself.
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 给单据体的对应字段设置值
     */
    private void setEntryDownFieldValue(String key, Object newValue, int currentSelectIndex) {
        // Writes to the mirrored entry field only for mapped keys and a non-negative row; other
        // keys and indexes are ignored.
        String entryFieldName = manuFieldMaps.get(key);
        if (StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            this.getModel().setValue(entryFieldName, newValue, currentSelectIndex);
        }
    }

    /**
     * 清除单据头和当前分录的工序信息
     */
    private void clearManuftechInfo(int currentIndex) {
        // 清除单据头
        this.getModel().setValue("workprocedurefield", null);
        // The operation number and sequence are not cleared, so the value just entered stays on
        // both header and row.
        this.getModel().setValue("operationdescfield", null);
        this.getModel().setValue("workstationfield", null);
        this.getModel().setValue("oprworkcenterfield", null);
        this.getModel().setValue("outsupplyfield", null);
        this.getModel().setValue("machiningtypefield", null);
        // 清除分录
        this.getModel().setValue("workprocedureid", null, currentIndex);
        this.getModel().setValue("operationdesc", null, currentIndex);
        this.getModel().setValue("workstation", null, currentIndex);
        this.getModel().setValue("oprworkcenter", null, currentIndex);
        this.getModel().setValue("outsupplier", null, currentIndex);
        this.getModel().setValue("machiningtype", null, currentIndex);
    }

    /**
     * Row-index variant: -1 (no selection) counts as not jump-level; otherwise it reads the
     * isjumplevel field of that row.
     */
    public boolean isJumpLevel(int iSelect) {
        if (iSelect == -1) {
            return false;
        }
        return (Boolean) this.getModel().getValue("isjumplevel", iSelect);
    }

    /**
     * Entity variant used by showEntryDetial; it reads the flag directly from the row object.
     */
    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

}
