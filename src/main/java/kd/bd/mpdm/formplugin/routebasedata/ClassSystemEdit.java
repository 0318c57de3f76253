/*
 * Builds a class-system entry grid from work-shift records: picking a shift in a row loads that
 * shift's entries from mpdm_workshifts and adds one row per entry, while rows already holding the
 * old or new shift, including the edited row, are removed. The removal spans two events:
 * propertyChanged stores the stale row indexes in the page cache under deleteList before
 * inserting, and afterF7Select deletes them and resets the key. Clearing a shift, deleting rows
 * and adding blank rows keep a shift's rows together, and classsystemtime is recomputed as the sum
 * of every row's worktime.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 班制编辑插件
 */
public class ClassSystemEdit extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Page-cache key for a JSON list of entry row indexes that updateView marks for deletion and
     * afterF7Select removes; it is reset to null after each workshift pick.
     */
    private static final String KEY_DELETELIST = "deleteList";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners go on the workshift field only: the before hook narrows the picker list,
        // and the after hook finishes the row replacement that propertyChanged starts.
        BasedataEdit workshift = (BasedataEdit) this.getControl("workshift");
        if (workshift != null) {
            workshift.addBeforeF7SelectListener(this);
            workshift.addAfterF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so any other rows changed in the same
        // event are ignored here.
        ChangeData cd = e.getChangeSet()[0];
        if ("workshift".equals(propertyName)) {
            Object oldValue = cd.getOldValue();
            Object newValue = cd.getNewValue();
            // Clearing a shift deletes every row still carrying the old shift in one call.
            if (oldValue != null && newValue == null) {
                long workShiftId = (Long) ((DynamicObject) oldValue).getPkValue();
                List<Integer> deleteList = getRowIndexList(workShiftId);
                int[] deleteRowIndex = new int[deleteList.size()];
                for (int i = 0; i < deleteList.size(); i++) {
                    // Parsing the text of each boxed index just copies it into the int array that
                    // deleteEntryRows takes.
                    deleteRowIndex[i] = Integer.parseInt(deleteList.get(i).toString());
                }
                this.getModel().deleteEntryRows("entryentity", deleteRowIndex);
                // 重置当前行的班次时间数据
                int rowIndex = this.getModel().getEntryEntity("entryentity").indexOf(cd.getDataEntity());
                // The edited row is looked up by identity after the deletions; it was not among
                // them because its workshift is already null, so getRowIndexList saw it as id 0.
                // It is reset in place to the -1/0/false blanks, the same markers updateView uses
                // for missing times.
                if (rowIndex >= 0) {
                    this.getModel().setValue("workstarttime", -1, rowIndex);
                    this.getModel().setValue("workendtime", -1, rowIndex);
                    this.getModel().setValue("worktime", 0, rowIndex);
                    this.getModel().setValue("iscrossday", false, rowIndex);
                    this.getModel().setValue("wsentryid", 0, rowIndex);
                    this.getModel().setValue("workshiftid", 0, rowIndex);
                }
            }
            // A new shift, whether it replaces another or fills a blank row, rebuilds the rows;
            // the total below is recomputed in every workshift case, including after the deletions
            // above.
            if (newValue != null) {
                updateView(newValue, oldValue);
            }
            calculateClassSystemTime();
        }
    }

    private void updateView(Object newValue, Object oldValue) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Starts empty so that a pick on a row with no old shift collects only the new shift's
        // rows.
        List<Integer> deleteList = new ArrayList<Integer>(16);
        if (oldValue != null) {
            long workShiftId = (Long) ((DynamicObject) oldValue).getPkValue();
            deleteList = getRowIndexList(workShiftId);
        }
        // 新值
        long workShiftId = (Long) ((DynamicObject) newValue).getPkValue();
        // The edited row already holds the new shift here, so it is included with any earlier rows
        // of that shift. Example: rows 0 and 1 hold shift 7, row 3 holds shift 9, and row 1 is
        // changed to 9; the old shift gives [0], the new one [1, 3], and [0, 1, 3] is cached.
        List<Integer> deleteListNew = getRowIndexList(workShiftId);
        deleteList.addAll(deleteListNew);
        if (!deleteList.isEmpty()) {
            String delStr = SerializationUtils.toJsonString(deleteList);
            // These indexes refer to rows that exist before the batch insert below; afterF7Select
            // deletes them after the new rows are in place.
            this.getPageCache().put(KEY_DELETELIST, delStr);
        } else {
            // Writing null clears a list left over from an earlier pick.
            this.getPageCache().put(KEY_DELETELIST, null);
        }
        DynamicObject workShift = BusinessDataServiceHelper.loadSingle(workShiftId, "mpdm_workshifts");
        DynamicObjectCollection shiftEntries = workShift.getDynamicObjectCollection("entryentity");
        // A shift with no entries adds no rows, but the cached indexes stay and afterF7Select
        // still deletes those rows.
        if (shiftEntries == null || shiftEntries.isEmpty()) {
            return;
        }
        model.beginInit();
        // Field order set by addField must match the value order in each addRow: seq, workshift,
        // start, end, worktime, cross-day flag, source entry id, shift id.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("seq", new Object[0]);
        vs.addField("workshift", new Object[0]);
        vs.addField("workstarttime", new Object[0]);
        vs.addField("workendtime", new Object[0]);
        vs.addField("worktime", new Object[0]);
        vs.addField("iscrossday", new Object[0]);
        vs.addField("wsentryid", new Object[0]);
        vs.addField("workshiftid", new Object[0]);
        // 插入
        for (int i = 0; i < shiftEntries.size(); i++) {
            DynamicObject entry = shiftEntries.get(i);
            // Missing start or end times become -1, the blank marker propertyChanged also writes
            // when a shift is cleared.
            BigDecimal workStartTime = entry.get("workstarttime") == null ? new BigDecimal(-1) : new BigDecimal(entry.get("workstarttime").toString());
            BigDecimal workEndTIme = entry.get("workendtime") == null ? new BigDecimal(-1) : new BigDecimal(entry.get("workendtime").toString());
            BigDecimal workTIme = (BigDecimal) entry.get("worktime");
            boolean isCrossDay = entry.getBoolean("iscrossday");
            // wsentryid keeps the source shift entry's id, and workshiftid repeats the shift id as
            // a plain number, which deleteLine reads to tell shift rows from blank ones.
            long wsentryid = (Long) entry.getPkValue();
            // 数据填充
            vs.addRow(new Object[] {i, workShiftId, workStartTime, workEndTIme, workTIme, isCrossDay, wsentryid, workShiftId});
        }
        // Rows are created between beginInit and endInit, and the grid is then refreshed
        // explicitly.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IDataModel model = this.getModel();
        // After a successful save the record's status is set to A and it is saved a second time,
        // then the whole view is refreshed.
        if ("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
            DynamicObject workshift = model.getDataEntity();
            if (workshift == null) {
                return;
            }
            workshift.set("status", "A");
            SaveServiceHelper.save(new DynamicObject[] {workshift});
            this.getView().updateView();
        }
        if ("deleteline".equals(operateKey)) {
            deleteLine();
        }
        if ("newentry".equals(operateKey)) {
            // Rows without a shift match id 0, so this counts blank rows; once a row has been
            // added, a count above one means another blank row already existed. Example: one
            // existing blank row plus the new one gives 2, so the message shows and the current
            // row is deleted.
            List<Integer> list = getRowIndexList(0L);
            if (list.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写空白分录。", "ClassSystemEdit_0", "bd-mpdm-formplugin", new Object[0]));
                this.getModel().deleteEntryRow("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
                return;
            }
        }

    }

    /**
     * Deletes the selected rows, widening each selection to every row of the same shift so a
     * shift's copied rows leave together; a row with workshiftid 0 is deleted alone.
     */
    private void deleteLine() {
        EntryGrid entry = (EntryGrid)this.getView().getControl("entryentity");
        int [] selectIndex = entry.getSelectRows();
        List<Integer> deleteList = new ArrayList<Integer>(16);
        for (int i = 0; i < selectIndex.length; i++) {
            long workShiftId = (long) this.getModel().getValue("workshiftid",selectIndex[i]);
            if (workShiftId == 0) {
                deleteList.add(selectIndex[i]);
            } else {
                //获取当前班次分录的所有行索引
                List<Integer> rowList = getRowIndexList(workShiftId);
                for (int j = 0; j < rowList.size(); j++) {
                    deleteList.add(rowList.get(j));
                }
            }
        }
        //将deleteList去除重复
        Set<Integer> set = new HashSet<>(deleteList);
        // Selecting two rows of one shift adds its indexes twice, e.g. rows 0-2 of a shift with
        // rows 0 and 2 selected give [0,1,2,0,1,2]; the set cuts this to three indexes, in HashSet
        // order.
        deleteList = new ArrayList<>(set);
        int [] deleteIndex = new int[deleteList.size()];
        for (int i = 0; i < deleteList.size(); i++) {
            deleteIndex[i] = Integer.parseInt(deleteList.get(i).toString());
        }
        this.getModel().deleteEntryRows("entryentity", deleteIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Every deletion in this grid, whether from deleteLine, propertyChanged or deleteEntry,
        // recomputes the total here.
        if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            calculateClassSystemTime();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Sums worktime over all rows into classsystemtime by parsing each value's text as BigDecimal;
     * e.g. rows of 8 and 4.5 give 12.5, and an empty grid gives 0.
     */
    private void calculateClassSystemTime() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int rowCounts = model.getEntryRowCount("entryentity");
        BigDecimal classSystemTime = BigDecimal.ZERO;
        for (int i = 0; i < rowCounts; i++) {
            String workTimeStr = this.getModel().getValue("worktime", i).toString();
            BigDecimal workTime = new BigDecimal(workTimeStr);
            classSystemTime = classSystemTime.add(workTime);
        }
        model.setValue("classsystemtime", classSystemTime);
    }

    /**
     * Returns the indexes of rows whose workshift id equals the argument; a row with no shift
     * counts as id 0, so passing 0L finds blank rows. A missing or empty grid gives an empty list.
     */
    private List<Integer> getRowIndexList(long workShiftId) {
        List<Integer> list = new ArrayList<>(16);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        if (entrys == null || entrys.isEmpty()) {
            return list;
        }
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject workShift = entry.getDynamicObject("workshift");
            long wsId = 0L;
            if (workShift != null) {
                wsId = (Long) workShift.getPkValue();
            }
            if (workShiftId == wsId) {
                list.add(i);
            }

        }
        return list;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Any missing event, view, model or show parameter ends the hook and leaves the picker
        // unfiltered.
        if (event == null) {
            return;
        }

        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }

        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }

        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        setFilter(fsp, event, dm);
    }

    private void setFilter(FormShowParameter fsp, BeforeF7SelectEvent event, IDataModel dm) {
        // A filter can only be added when the picker is a list with a filter parameter; other show
        // parameters are left as they are.
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }

        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = srcDEP == null ? null : srcDEP.getName();
        if (StringUtils.isBlank(srcDEPName)) {
            return;
        }
        setF7Filter(srcDEPName, dm, lsp, lfp, event);
    }

    private void setF7Filter(String srcDEPName, IDataModel dm, ListShowParameter lsp, ListFilterParameter lfp, BeforeF7SelectEvent event) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        // 工作班次过滤
        if (StringUtils.equalsIgnoreCase("workshift",srcDEPName)) {
            // 获取班制分录数据
            DynamicObjectCollection entrys = dm.getEntryEntity("entryentity");
            // For the workshift picker, shifts already used in any row are excluded, so the list
            // does not offer a shift twice.
            if (entrys != null && !entrys.isEmpty()) {
                addFilter(qFilterList, entrys);
            }
        }
        if (!qFilterList.isEmpty()) {
            List<QFilter> qFilters = lfp.getQFilters();
            // The new condition comes first, followed by the picker's existing filters; when no
            // row has a shift yet nothing is changed.
            qFilterList.addAll(qFilters);
            /**增加自定义查询条件到过滤条件中 */
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    private void addFilter(List<QFilter> qFilterList, DynamicObjectCollection entrys) {
        List<Object> list =  new ArrayList<>(16);
        for (DynamicObject entry : entrys) {
            DynamicObject workShift = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "workshift");
            // 去除重复加入
            if (workShift != null && !list.contains(workShift.getPkValue())) {
                list.add(workShift.getPkValue());
            }
        }
        // Each id is collected once across rows, and no filter is added when no row has a shift.
        // Example: rows with shifts 5, 5 and 8 and one blank row give id not in [5, 8].
        if (!list.isEmpty()) {
            QFilter qFilter = new QFilter("id", "not in", list);
            qFilterList.add(qFilter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Object source = event.getSource();
        // Only the workshift field triggers cleanup; picks in other basedata fields leave the
        // cached list untouched.
        if (!(source instanceof BasedataEdit) || !StringUtils.equalsIgnoreCase(((BasedataEdit) source).getKey(), "workshift")) {
            return;
        }
        String delStr = this.getPageCache().get(KEY_DELETELIST);
        if (StringUtils.isNotBlank(delStr)) {
            deleteEntry(delStr);
        }
        // The key is reset even when nothing was deleted, so a later pick cannot reuse old
        // indexes.
        this.getPageCache().put(KEY_DELETELIST, null);
    }

    private void deleteEntry(String delStr) {
        // The JSON list is read back as longs, and each is narrowed to an int row index for
        // deleteEntryRows.
        List deleteList = SerializationUtils.fromJsonStringToList(delStr, long.class);
        if (deleteList != null && !deleteList.isEmpty()) {
            int[] deleteRowIndex = new int[deleteList.size()];
            for (int i = 0; i < deleteList.size(); i++) {
                deleteRowIndex[i] = Integer.parseInt(deleteList.get(i).toString());
            }
            this.getModel().deleteEntryRows("entryentity", deleteRowIndex);
        }
    }
}
