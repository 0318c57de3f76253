/*
 * Holds the split form's behaviour as hooks that a form plugin forwards to, each taking that
 * plugin. beforeBindData fills the order rows, with one split row each, from the caller's
 * selection; propertyChanged and sumSplitQty keep each order row's split total and remaining
 * quantity current. beforeDoOperation checks the selected split rows, and afterDoOperation then
 * opens the model's progress form modally. When that form closes, closedCallBack reads the new
 * order numbers from the page cache, reloads the stored order quantities and recomputes the
 * totals. Subclasses choose the SplitModel, which supplies the order entity and the progress form
 * key.
 */
package kd.bd.mpdm.business.ordersplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单拆分：拆分单界面的全部逻辑。
 * 拆分单上方（treeentryentity）是所选的工单分录，下方（spittreeentryentity）是拆分行：
 * 每行从一条工单分录拆出一张新工单，数量为拆分数量，原分录保留余下的数量。
 */
public abstract class AbstractOrderSplit {
    public static final String ORDER_ENTRY = "treeentryentity";
    public static final String SPLIT_ENTRY = "spittreeentryentity";
    /**
     * Key of the split operation; both operation hooks ignore any other key, and it is passed to
     * the progress form as operateKey.
     */
    private static final String SPLIT_OPERATE = "dosplit";
    /**
     * Action id that ties the progress form's closing to closedCallBack.
     */
    private static final String PROGRESS_CALLBACK = "splitprogress";

    /** 本拆分的工单、拆分单、进度界面与日志 */
    protected abstract SplitModel getSplitModel();

    public void initialize(AbstractFormPlugin plugin) {
    }

    public void registerListener(AbstractFormPlugin plugin, EventObject e) {
        // The plugin itself must implement BeforeF7SelectListener, or the cast fails.
        BasedataEdit source = plugin.getView().getControl("splitmftorderentryid");
        source.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
    }

    /**
     * Shows the order rows chosen on the order list or bill (custom parameter billSelectRowList, their
     * entry ids as JSON), each with one split row of its own, and the main org as the org.
     */
    public void beforeBindData(AbstractFormPlugin plugin, EventObject e) {
        IDataModel model = plugin.getModel();
        FormShowParameter param = plugin.getView().getFormShowParameter();
        String selected = param.getCustomParam("billSelectRowList");
        // Nothing is filled without a selection, or when order rows already exist, so binding
        // again does not add the rows twice.
        if (StringUtils.isBlank(selected) || model.getEntryRowCount(ORDER_ENTRY) > 0) {
            return;
        }
        // The parameter is a JSON array of entry ids, e.g. [101,102].
        List<Long> entryIds = JSON.parseArray(selected, Long.class);
        DynamicObject[] orders = BusinessDataServiceHelper.load(getSplitModel().getOrderEntity(),
                "billno,treeentryentity.seq,treeentryentity.qty,treeentryentity.planbegintime,treeentryentity.planendtime",
                new QFilter[] {new QFilter("treeentryentity.id", "in", entryIds)});
        model.beginInit();
        model.setValue("org", param.getCustomParam("mainOrgId"));
        // Rows follow the order of the selection; an id that no loaded order holds adds nothing,
        // and an id listed twice adds two rows.
        for (Long entryId : entryIds) {
            for (DynamicObject order : orders) {
                for (DynamicObject orderEntry : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                    if (entryId.equals(orderEntry.getPkValue())) {
                        addOrderRow(model, order, orderEntry);
                    }
                }
            }
        }
        model.endInit();
        // Totals are computed once here, after all rows are in.
        sumSplitQty(model);
    }

    private static void addOrderRow(IDataModel model, DynamicObject order, DynamicObject orderEntry) {
        int row = model.createNewEntryRow(ORDER_ENTRY);
        model.setValue("orderid", order.getPkValue(), row);
        model.setValue("billno", order.getString("billno"), row);
        model.setValue("orderentryid", orderEntry.getPkValue(), row);
        model.setValue("entryseq", orderEntry.get("seq"), row);
        model.setValue("orderqty", orderEntry.getBigDecimal("qty"), row);
        model.setValue("planbegintime", orderEntry.getDate("planbegintime"), row);
        model.setValue("planendtime", orderEntry.getDate("planendtime"), row);
        // Each order row starts with one split row pointing at it, its quantity left to fill in.
        int splitRow = model.createNewEntryRow(SPLIT_ENTRY);
        model.setValue("splitmftorderentryid", orderEntry.getPkValue(), splitRow);
        fillFromOrderRow(model, row, splitRow);
    }

    /** A split row starts with its order row's number and plan times. */
    private static void fillFromOrderRow(IDataModel model, int orderRow, int splitRow) {
        model.setValue("splitbillno", model.getValue("billno", orderRow), splitRow);
        model.setValue("splitbegintime", model.getValue("planbegintime", orderRow), splitRow);
        model.setValue("splitendtime", model.getValue("planendtime", orderRow), splitRow);
    }

    public void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        IDataModel model = plugin.getModel();
        String key = e.getProperty().getName();
        if ("splitmftorderentryid".equals(key)) {
            // Only the first change's row is used.
            int splitRow = e.getChangeSet()[0].getRowIndex();
            int orderRow = orderRowOf(model, model.getValue(key, splitRow));
            // Defaults are refilled only when the chosen entry is one of the order rows shown, but
            // totals are recomputed either way, since moving a split row to another entry shifts
            // quantity between order rows.
            if (orderRow >= 0) {
                fillFromOrderRow(model, orderRow, splitRow);
            }
            sumSplitQty(model);
        } else if ("splitqty".equals(key)) {
            sumSplitQty(model);
        }
    }

    /** The row of the order entries that shows an order entry (a pk or its F7 record); -1 if none. */
    private static int orderRowOf(IDataModel model, Object orderEntry) {
        // The value may be the F7 record or a bare pk; either is compared by its text parsed as a
        // long, so pk 101 matches the row whose orderentryid is 101, null gives -1 and non-numeric
        // text throws NumberFormatException.
        Object pk = orderEntry instanceof DynamicObject ? ((DynamicObject) orderEntry).getPkValue() : orderEntry;
        DynamicObjectCollection rows = model.getEntryEntity(ORDER_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // The first matching row wins.
            if (pk != null && rows.get(i).getLong("orderentryid") == Long.parseLong(pk.toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Each order row's split total over the split rows not yet split, and the quantity it keeps. */
    private static void sumSplitQty(IDataModel model) {
        // One sum per order row, indexed like the order entries, starting at zero.
        DynamicObjectCollection orderRows = model.getEntryEntity(ORDER_ENTRY);
        BigDecimal[] sums = new BigDecimal[orderRows.size()];
        java.util.Arrays.fill(sums, BigDecimal.ZERO);
        for (DynamicObject splitRow : model.getEntryEntity(SPLIT_ENTRY)) {
            int orderRow = orderRowOf(model, splitRow.get("splitmftorderentryid"));
            // Rows with a new bill number are already split and, once refreshOrderQty has run,
            // already off orderqty, so they are left out: after 30 of 100 is split and 20 is
            // pending, orderqty 70 gives splitsumqty 20 and remainqty 50.
            if (orderRow >= 0 && StringUtils.isBlank(splitRow.getString("newbillno"))) {
                sums[orderRow] = sums[orderRow].add(splitRow.getBigDecimal("splitqty"));
            }
        }
        model.beginInit();
        for (int i = 0; i < sums.length; i++) {
            model.setValue("splitsumqty", sums[i], i);
            // remainqty goes negative when pending splits exceed the order quantity;
            // checkSplitRows rejects anything at or below zero.
            model.setValue("remainqty", orderRows.get(i).getBigDecimal("orderqty").subtract(sums[i]), i);
        }
        model.endInit();
    }

    /** The split runs on the selected split rows; it checks them first. */
    public void beforeDoOperation(AbstractFormPlugin plugin, BeforeDoOperationEventArgs e) {
        if (!SPLIT_OPERATE.equals(((FormOperate) e.getSource()).getOperateKey())) {
            return;
        }
        String error = checkSplitRows(plugin);
        if (error != null) {
            plugin.getView().showTipNotification(error);
            // Cancelling stops the split from starting.
            e.setCancel(true);
        }
    }

    private static String checkSplitRows(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // Grid indices are zero-based; the messages show row + 1.
        int[] rows = ((EntryGrid) plugin.getControl(SPLIT_ENTRY)).getSelectRows();
        if (rows.length == 0) {
            return ResManager.loadKDString("请选择要拆分的行。", "AbstractOrderSplit_0", "bd-mpdm-business");
        }
        // Totals are refreshed first so remainqty reflects the current values.
        sumSplitQty(model);
        // The first problem found is returned; later rows are not checked.
        for (int row : rows) {
            DynamicObject splitRow = model.getEntryRowEntity(SPLIT_ENTRY, row);
            int orderRow = orderRowOf(model, splitRow.get("splitmftorderentryid"));
            if (StringUtils.isNotBlank(splitRow.getString("newbillno"))) {
                return String.format(ResManager.loadKDString("第%1$s行已拆分。", "AbstractOrderSplit_1",
                        "bd-mpdm-business"), row + 1);
            }
            if (orderRow < 0 || splitRow.getBigDecimal("splitqty").signum() <= 0) {
                return String.format(ResManager.loadKDString("第%1$s行：请选择源工单分录并填写大于0的拆分数量。",
                        "AbstractOrderSplit_2", "bd-mpdm-business"), row + 1);
            }
            // remainqty counts every pending split row on that order row, selected or not, so 60
            // and 40 pending on an order quantity of 100 give 0 and are rejected; the source entry
            // must keep some quantity, as splitOrder also requires.
            if (model.getEntryRowEntity(ORDER_ENTRY, orderRow).getBigDecimal("remainqty").signum() <= 0) {
                return String.format(ResManager.loadKDString("第%1$s行：工单%2$s分录%3$s的拆分数量合计须小于工单数量。",
                        "AbstractOrderSplit_3", "bd-mpdm-business"), row + 1, model.getValue("billno", orderRow),
                        model.getValue("entryseq", orderRow));
            }
        }
        return null;
    }

    /** Once checked, the split runs on the progress form, which hands its results back on closing. */
    public void afterDoOperation(AbstractFormPlugin plugin, AfterDoOperationEventArgs e) {
        // Runs only after a successful dosplit, which beforeDoOperation has already checked.
        if (!SPLIT_OPERATE.equals(e.getOperateKey()) || !e.getOperationResult().isSuccess()) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getSplitModel().getProgressFormId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("operateKey", SPLIT_OPERATE);
        param.setCloseCallBack(new CloseCallBack(plugin, PROGRESS_CALLBACK));
        plugin.getView().showForm(param);
    }

    /**
     * The progress form left, for each split row done, the new order's number under
     * "SOR:<order entry>@seq:<split row seq>", and the failure, if any, under "opexception".
     */
    public void closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent e) {
        if (!PROGRESS_CALLBACK.equals(e.getActionId())) {
            return;
        }
        IFormView view = plugin.getView();
        IDataModel model = plugin.getModel();
        IPageCache cache = view.getPageCache();
        List<String> newBillNos = new ArrayList<>();
        model.beginInit();
        // The selection is read again on close, so it is expected to be the one checked before the
        // split.
        for (int row : ((EntryGrid) plugin.getControl(SPLIT_ENTRY)).getSelectRows()) {
            DynamicObject splitRow = model.getEntryRowEntity(SPLIT_ENTRY, row);
            // Same key form as the progress task writes; a row with no number in the cache was not
            // split, e.g. after a stop or failure, and stays as it was.
            String billNo = cache.get("SOR:" + splitRow.getString("splitmftorderentryid") + "@seq:" + splitRow.getInt("seq"));
            if (StringUtils.isNotBlank(billNo)) {
                model.setValue("newbillno", billNo, row);
                newBillNos.add(billNo);
            }
        }
        // Quantities are reloaded before sumSplitQty so the rows just marked split drop out of the
        // totals against the reduced order quantity.
        refreshOrderQty(model);
        model.endInit();
        sumSplitQty(model);
        String exception = cache.get("opexception");
        // A failure is shown instead of the success message even if some rows were split; their
        // numbers are still filled in.
        if (StringUtils.isNotBlank(exception)) {
            view.showErrorNotification(exception);
        } else if (!newBillNos.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("拆分成功，生成工单：%1$s。",
                    "AbstractOrderSplit_4", "bd-mpdm-business"), String.join("、", newBillNos)));
        }
    }

    /** The order rows' quantities as they are stored after the split. */
    private void refreshOrderQty(IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(ORDER_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // One load per order row, reading only entry quantities; an order shown on several
            // rows is loaded once for each.
            DynamicObject order = BusinessDataServiceHelper.loadSingle(rows.get(i).get("orderid"),
                    getSplitModel().getOrderEntity(), "treeentryentity.qty");
            // An order that can no longer be loaded leaves its row's quantity unchanged.
            for (DynamicObject orderEntry : order == null ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                if (orderEntry.getLong("id") == rows.get(i).getLong("orderentryid")) {
                    model.setValue("orderqty", orderEntry.getBigDecimal("qty"), i);
                }
            }
        }
    }

    /** A split row's source is one of the order rows shown. */
    public void beforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent e) {
        if (!"splitmftorderentryid".equals(e.getProperty().getName())) {
            return;
        }
        List<Object> entryIds = new ArrayList<>();
        for (DynamicObject row : plugin.getModel().getEntryEntity(ORDER_ENTRY)) {
            entryIds.add(row.get("orderentryid"));
        }
        e.addCustomQFilter(new QFilter("id", "in", entryIds));
    }
}
