/*
 * Manages component replacement on the entryentity grid, where a row with pid "0" is an original
 * component and an inserted replacement row holds its parent's primary key in pid. replaceset
 * opens a list of plans that match the selected rows by compare string and quantity ratio, and
 * closedCallBack fills the rows from the chosen plan and inserts child rows under one group id.
 * replacedel hands row ids from beforeDoOperation to afterDoOperation through the option variable
 * deleteEntryIdStr. Removing replaced rows goes through a confirm box, and batchmodify flags plans
 * whose use ratios don't total 100.
 */
package kd.bd.mpdm.formplugin.batchmaintain;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.common.ext.IBatchMaintainCallBackInterveneMapper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Declares no fields, so all state between events lives in the data model, the grid selection,
 * operation option variables and the page cache key isIgnoreChangeMftstock. Rows are grouped in
 * two ways throughout: by targetbillid, the document a row belongs to, and by the pk of its
 * replaceplan.
 */
public class ReplaceSetEdit extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same control id entryentity is used everywhere below, and insertReplaceEntry later
        // casts it to TreeEntryGrid, so it is a tree grid.
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Registers this plug-in with the grid as the listener for row clicks.
        entryGrid.addRowClickListener(this);
    }

    /**
     * 获取当前选择的单据体行的下标
     *
     * @return 单据体行的下标 默认为-1
     */
    public int getSelectEntryRowIndex() {
        // Only the first element of the selection array is returned, as a zero-based index; with
        // nothing selected the method returns -1.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * Loads the stock document whose id is mftStockId (callers pass a row's targetbillid) and
     * returns the 1-based positions of its child rows that use the same plan as firstDym and
     * already carry a non-zero issued, rejected, feeding, allotted or out quantity. Returns an
     * empty list when no document is found.
     */
    private List<Integer> getExistList(DynamicObject firstDym, Long mftStockId) {
        List<Integer> errExistList = new ArrayList<>();
        DynamicObject load = BusinessDataServiceHelper.loadSingle("pom_mftstock",
                "replaceplan,pid,actissueqty,rejectedqty,feedingqty,allotqty,outqty",
                new QFilter[]{new QFilter("id", "=", mftStockId)});
        if (load == null) {
            return errExistList;
        }
        // Reads the stockentry collection from the loaded document; the select list names only
        // fields of that collection.
        DynamicObjectCollection entryEntity = load.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // A row counts only when its plan pk equals firstDym's pk; rows with no plan are
            // skipped.
            if (null != replacePlan && replacePlan.getPkValue().equals(firstDym.getPkValue())) {
                // pid "0" marks an original component row, so only inserted replacement rows are
                // checked for movement.
                if (!"0".equals(entry.getString("pid"))) {
                    BigDecimal actissueQty = entry.getBigDecimal("actissueqty");
                    BigDecimal rejectedQty = entry.getBigDecimal("rejectedqty");
                    BigDecimal feedingQty = entry.getBigDecimal("feedingqty");
                    BigDecimal allotQty = entry.getBigDecimal("allotqty");
                    BigDecimal outqty = entry.getBigDecimal("outqty");
                    // The else-if chain adds a row at most once even if several quantities are
                    // non-zero; e.g. index 2 with actissueqty 5 and outqty 3 gives a single entry
                    // 3.
                    if (actissueQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (rejectedQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (feedingQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (allotQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (outqty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    }
                }
            }
        }
        return errExistList;
    }

    /**
     * Marks only child rows (pid not 0) whose pk, compared as a string, is in entryIdSet; parent
     * rows in the set are left to clearReplaceInfo.
     */
    private void setMaintainTypeToD(DynamicObjectCollection entryentity, Set<String> entryIdSet) {
        for (int i = 0; i < entryentity.size(); i++) {
            if (entryIdSet.contains(String.valueOf(entryentity.get(i).getPkValue()))
                    && entryentity.get(i).getLong("pid") != 0) {
                // Sets the field directly on the row object and then refreshes that single cell
                // with updateView so the grid shows "D".
                entryentity.get(i).set("maintaintype", "D");
                getView().updateView("maintaintype", i);
            }
        }
    }

    /**
     * Parent rows (pid 0) are reset to a standalone component: no plan, priority 0, not main
     * replacement, use ratio 100. Child rows lose their plan and get use ratio 0. Unlike
     * setMaintainTypeToD, the values go through the model's setValue.
     */
    private void clearReplaceInfo(DynamicObjectCollection entryEntity, Set<String> entryIdSet) {
        for (int i = 0; i < entryEntity.size(); i++) {
            if (entryIdSet.contains(String.valueOf(entryEntity.get(i).getPkValue()))) {
                if (entryEntity.get(i).getLong("pid") == 0) {
                    getModel().setValue("replaceplan", null, i);
                    getModel().setValue("priority", 0, i);
                    getModel().setValue("ismainreplace", false, i);
                    getModel().setValue("useratio", 100, i);
                } else {
                    getModel().setValue("replaceplan", null, i);
                    getModel().setValue("useratio", 0, i);
                }
            }
        }
    }

    /**
     * Returns the pks of every row in the grid, selected or not, whose plan is in the set stored
     * for its targetbillid. This widens a selection to the whole group: selecting only the parent
     * row of document 1001 with plan P also returns each child row of P on document 1001.
     */
    private Set<Long> haveSameReplace(DynamicObjectCollection entryEntity, Map<Long, Set<DynamicObject>> entryIdReplaceMap) {
        Set<Long> sameReplaceIdSet = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            Long targetBillId = entry.getLong("targetbillid");
            // Rows whose document has no entry in the map are skipped, and rows with no plan never
            // match because the sets only receive non-null plans.
            if (entryIdReplaceMap.get(targetBillId) != null) {
                if (entryIdReplaceMap.get(targetBillId).contains(replacePlan)) {
                    // The cast assumes row primary keys are Long values.
                    sameReplaceIdSet.add((Long) entry.getPkValue());
                }
            }
        }
        return sameReplaceIdSet;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The source is cast to FormOperate so option variables can be set for afterDoOperation or
        // for the operation itself.
        FormOperate op = (FormOperate) e.getSource();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        // 分录选中了几行
        int[] selectRows = entryGrid.getSelectRows();
        // Collects 1-based numbers of selected rows already marked "D"; the size check skips
        // selection indexes that no longer exist in the collection.
        List<Integer> errList = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            if (i < entryentity.size() && "D".equals(
                    entryentity.get(i).getString("maintaintype"))) {
                errList.add(i + 1);
            }
        }
        if (errList.size() > 0) {
            // Each of these three operations is cancelled with its own message when any selected
            // row is marked "D"; every other operation key falls through to the checks below.
            switch (op.getOperateKey()) {
                case "deleteentry":
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已标记为替代删除，请先提交修改后再进行移除操作。", "ReplaceSetEdit_21", "bd-mpdm-formplugin", new Object[0]),
                            StringUtils.join(errList.toArray(), "、")));
                    e.setCancel(true);
                    return;
                case "replaceset":
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已标记为替代删除，无法再进行替代设置。", "ReplaceSetEdit_22", "bd-mpdm-formplugin", new Object[0]),
                            StringUtils.join(errList.toArray(), "、")));
                    e.setCancel(true);
                    return;
                case "replacedel":
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已标记为替代删除。", "ReplaceSetEdit_23", "bd-mpdm-formplugin", new Object[0]),
                            StringUtils.join(errList.toArray(), "、")));
                    e.setCancel(true);
                    return;
                default:
                    break;
            }
        }
        //如果选择的分录里含有替代，需要移除组件，给出确认提示消息
        if ("deleteentry".equals(op.getOperateKey())) {
            List<Integer> replaceList = new ArrayList<>(selectRows.length);
            for (int i : selectRows) {
                if (entryentity.get(i).getDynamicObject("replaceplan") != null) {
                    replaceList.add(i + 1);
                }
            }
            if (!replaceList.isEmpty()) {
                ConfirmCallBackListener confirmCallBack =
                        new ConfirmCallBackListener("deleteReplaceEntry", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("选中第%1$s行分录存在组件替代关系，是否将替代相关行一并移除维护？", "ReplaceSetEdit_16", "bd-mpdm-formplugin", new Object[0]),
                        StringUtils.join(replaceList.toArray(), "、")), MessageBoxOptions.OKCancel, confirmCallBack);
                e.setCancel(true);
            }
        } else if ("replacedel".equals(op.getOperateKey())) {
            // With nothing selected the method returns without setting deleteEntryIdStr, so
            // afterDoOperation finds no variable and does nothing.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。", "ReplaceSetEdit_9", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length); // 存放没有替代关系的分录行
            List<Integer> errExistList = new ArrayList<>(selectRows.length);  // 存放已有相关替代的分录
            Map<Long, Set<DynamicObject>> entryIdReplaceMap = new HashMap<>(16); // 存放目标单id与替代方案的映射
            // Rows without a plan are reported; rows whose plan already has movement on the stored
            // document are reported and kept out of the map, so their group is not cleared; all
            // other plans are grouped by document.
            for (int i : selectRows) {
                DynamicObject replacePlan = entryentity.get(i).getDynamicObject("replaceplan");
                if (replacePlan == null) {
                    errReplaceList.add(i + 1);
                } else {
                    Long targetBillId = entryentity.get(i).getLong("targetbillid");
                    // The row's targetbillid is the document id passed to getExistList, which
                    // looks for movement on that plan's child rows there.
                    List<Integer> originalExistList = getExistList(replacePlan, targetBillId);
                    if (originalExistList.size() > 0) {
                        errExistList.add(i + 1);
                    } else if (entryIdReplaceMap.get(targetBillId) != null) {
                        entryIdReplaceMap.get(targetBillId).add(replacePlan);
                    } else {
                        entryIdReplaceMap.put(targetBillId, Sets.newHashSet(replacePlan));
                    }
                }
            }
            // Widens the accepted (document, plan) pairs to every row of each group, parents
            // included.
            Set<Long> entryIdSet = haveSameReplace(entryentity, entryIdReplaceMap);
            // These messages only inform; the operation is not cancelled, and the accepted groups
            // are still processed.
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不存在组件替代关系。", "ReplaceSetEdit_18", "bd-mpdm-formplugin", new Object[0]),
                        stringJoiner));
            }
            if (!errExistList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errExistList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录有相关替代料已经发生领料或调拨业务。", "ReplaceSetEdit_19", "bd-mpdm-formplugin", new Object[0]),
                        stringJoiner));
            }
            // Ids are joined with "@" for afterDoOperation; e.g. ids 11 and 12 become "11@12" in
            // the set's iteration order. An empty set yields an empty string.
            StringJoiner entryIdStr = new StringJoiner("@");
            entryIdSet.forEach(id -> entryIdStr.add(String.valueOf(id)));
            op.getOption().setVariableValue("deleteEntryIdStr", entryIdStr.toString());
        } else if ("batchmodify".equals(op.getOperateKey())) {
            //如果替代设置的行的替代关系使用比列之和不等于100%，则禁用操作。
            List<Integer> moreThan100List = getReplaceList();
            // Instead of cancelling, the offending row numbers are shown and the option variable
            // enableOperation is set to "false" for the running operation.
            if (!moreThan100List.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                moreThan100List.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录对应的替代关系使用比例之和不等于100%%。", "ReplaceSetEdit_24", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                op.getOption().setVariableValue("enableOperation", "false");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // replaceset only opens the plan list after the operation has run; the rows are changed
        // later, in closedCallBack.
        if (StringUtils.equals("replaceset", e.getOperateKey())) {
            this.showReplaceList();
        } else if (StringUtils.equals("replacedel", e.getOperateKey())) {
            FormOperate op = (FormOperate) e.getSource();
            // The variable is absent when beforeDoOperation returned early because nothing was
            // selected.
            if (!op.getOption().containsVariable("deleteEntryIdStr")) {
                return;
            }
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            String entryIdStr = op.getOption().getVariableValue("deleteEntryIdStr");
            // The empty-string check is needed because "".split("@") returns one empty element,
            // which would put "" into the id set.
            String[] entryIdArr = "".equals(entryIdStr) ? new String[0] : entryIdStr.split("@");
            Set<String> entryIdSet = Sets.newHashSet(entryIdArr);
            //将相应子物料的标记为 D
            if (!entryIdSet.isEmpty()) {
                setMaintainTypeToD(entryentity, entryIdSet);
                clearReplaceInfo(entryentity, entryIdSet);
                this.getView().showTipNotification(ResManager.loadKDString("已将相对应组件替代关系的子物料标记为替代删除，请关注父物料变化。", "ReplaceSetEdit_20", "bd-mpdm-formplugin", new Object[0]));
            }
            // Removed once consumed so the ids are not read again from this option.
            op.getOption().removeVariable("deleteEntryIdStr");
            // Refreshes edit states for the changed rows: with the plan gone, useratio is locked
            // and the material fields unlock unless the row is BOM-extended.
            setUseratioEnable(this.getModel(), this.getView());
            setMaterialEnable(this.getModel(), this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equalsIgnoreCase(e.getCallBackId(), "deleteReplaceEntry")) {
            // The rows are removed only for a Yes result; any other answer leaves the grid
            // unchanged, and the original delete stays cancelled.
            if (e.getResult() == MessageBoxResult.Yes) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                Map<Long, Set<DynamicObject>> entryIdReplaceMap = new HashMap<>(16); // 存放目标单id与替代方案的映射
                List<Integer> rowIndex = new ArrayList<>(entryEntity.size());
                // Selected rows without a plan are queued for deletion as they are; rows with a
                // plan add their plan to the set of their document so the whole group can be
                // found.
                for (int i : selectRows) {
                    DynamicObject replacePlan = entryEntity.get(i).getDynamicObject("replaceplan");
                    Long targetBillId = entryEntity.get(i).getLong("targetbillid");
                    if (replacePlan != null) {
                        if (entryIdReplaceMap.get(targetBillId) != null) {
                            entryIdReplaceMap.get(targetBillId).add(replacePlan);
                        } else {
                            entryIdReplaceMap.put(targetBillId, Sets.newHashSet(replacePlan));
                        }
                    } else {
                        rowIndex.add(i);
                    }
                }
                Set<Long> entryIdSet = haveSameReplace(entryEntity, entryIdReplaceMap);
                // Deletion happens only when at least one group matched; a selection made only of
                // plain rows deletes nothing here.
                if (!entryIdSet.isEmpty()) {
                    // Walks from the last row back; the queued indexes are passed together in one
                    // deleteEntryRows call, so each one still refers to the row positions as they
                    // were before any deletion.
                    for (int i = entryEntity.size() - 1; i >= 0; i--) {
                        DynamicObject entry = entryEntity.get(i);
                        // entryIdSet holds Long values, so the match works when the pk object is a
                        // Long.
                        if (entryIdSet.contains(entry.getPkValue())) {
                            rowIndex.add(i);
                        }
                    }
                    if (rowIndex.size() > 0) {
                        getModel().deleteEntryRows("entryentity", rowIndex.stream().mapToInt(Integer::intValue).toArray());
                    }
                    // Clears the selection because the old indexes point at shifted or deleted
                    // rows.
                    entryGrid.selectRows(new int[0], 0);
                }
            }
        }
    }

    /**
     * Validates the selection, queries candidate plans for the org and master material, narrows
     * them with getReplaceId and opens them in a list whose close returns to closedCallBack.
     */
    private void showReplaceList() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。", "ReplaceSetEdit_9", "bd-mpdm-formplugin", new Object[0]));
        } else {
            //缓存比较规则、组装参数、判断物料、判断是否已被替代、处于同一个单据下的物料编码和数量的拼接串
            Map<String, Boolean> repConfigSet = StockCulUtils.getRepConfigSet();
            int selectSize = entryGrid.getSelectRows().length;
            Map<String, List<String>> mapInfoList = new HashMap<>(selectSize);
            Map<String, BigDecimal> infoListMap = new HashMap<>(16);
            List<Integer> errMaterialList = new ArrayList<>(selectSize);
            List<Integer> errReplaceList = new ArrayList<>(selectSize);
            List<Integer> mainList = new ArrayList<>(selectSize);
            // Overwritten for each selected row with a material, so the last such row decides the
            // master material used in the plan query.
            Long masterIdFind = 0L;
            for (int i = 0; i < selectSize; i++) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", entryGrid.getSelectRows()[i]);
                DynamicObject material = entry.getDynamicObject("materialid");
                DynamicObject product = entry.getDynamicObject("productid");
                if (material == null) {
                    errMaterialList.add(entryGrid.getSelectRows()[i] + 1);
                } else {
                    // A component equal to the row's main product is collected and later blocks
                    // the whole action.
                    if (product != null && material.getPkValue().equals(product.getPkValue())) {
                        mainList.add(entryGrid.getSelectRows()[i] + 1);
                    }
                    if (entry.getDynamicObject("replaceplan") != null) {
                        errReplaceList.add(entryGrid.getSelectRows()[i] + 1);
                    }
                    masterIdFind = (Long) material.getDynamicObject("masterid").getPkValue();
                    String stockCompareString = StockCulUtils.getStockCompareString(entry, repConfigSet);
                    String stockId = entry.getString("targetbillid");
                    // Compare strings are grouped per document id, giving one list per target
                    // document that isListEqual later compares with each plan.
                    if (mapInfoList.get(stockId) != null) {
                        //已存在
                        mapInfoList.get(stockId).add(stockCompareString);
                    } else {
                        mapInfoList.put(stockId, new ArrayList<>(Collections.singletonList(stockCompareString)));
                    }
                    // Quantities are keyed by compare string plus "0" for numerator and "1" for
                    // denominator; a compare string "X" gives keys "X0" and "X1".
                    infoListMap.put(stockCompareString + 0, entry.getBigDecimal("qtynumerator"));
                    infoListMap.put(stockCompareString + 1, entry.getBigDecimal("qtydenominator"));

                }
            }
            // The checks run in a fixed order and the first failing one stops the action: missing
            // material, then material equal to the product, then an existing replacement.
            if (!errMaterialList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errMaterialList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件编码不能为空。", "ReplaceSetEdit_10", "bd-mpdm-formplugin", new Object[0]),
                        stringJoiner));
                return;
            }
            if (!mainList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                mainList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料与主产品相同，不允许被替代。", "ReplaceSetEdit_11", "bd-mpdm-formplugin", new Object[0]),
                        stringJoiner));
                return;
            }
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经做过组件替代。", "ReplaceSetEdit_12", "bd-mpdm-formplugin", new Object[0]),
                        stringJoiner));
                return;
            }
            //替代方案判断物料和组织
            DynamicObject[] loadSingles = null;
            // Without a production org no plan is loaded, loadSingles stays null and no list is
            // opened.
            DynamicObject mtfOrg = (DynamicObject) getModel().getValue("org");
            if (mtfOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "ReplaceSetEdit_13", "bd-mpdm-formplugin", new Object[0]));
            } else {
                // Plans must be visible to the org as base data, be in status "C", be enabled and
                // have a main-material entry with the same master material.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_replaceplan", (Long) mtfOrg.getPkValue());
                orgFilter.and(new QFilter("status", "=", "C"));
                orgFilter.and(new QFilter("enable", "=", "1"));
                orgFilter.and(new QFilter("mainmaterentry.material.masterid", "=", masterIdFind));
                loadSingles = BusinessDataServiceHelper.load("mpdm_replaceplan", "mainmaterentry,mainmaterentry.material,mainmaterentry.bomversion,mainmaterentry.mole,mainmaterentry.deno,mainmaterentry.auxpty,mainmaterentry.unit", new QFilter[]{orgFilter});
            }

            if (loadSingles != null) {
                // Only plans that pass both the compare-string and the quantity-ratio test remain
                // in the id list.
                List<Long> ids = getReplaceId(mapInfoList, loadSingles, infoListMap, repConfigSet);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_replaceplan", false);
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "in", ids));
                showParameter.getListFilterParameter().setQFilters(filters);
                // The close callback key replaceset is what closedCallBack checks before filling
                // the rows.
                CloseCallBack closeCallBack = new CloseCallBack(this, "replaceset");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 筛选与所选分录匹配的替代方案
     *
     * @param infoList       生产订单占用物料的map
     * @param loadSingles    符合条件的替代方案
     * @param infoListMap    生产订单物料的分子分母
     * @param repConfigSet   包含替代关系所参与替代比较的信息
     * @return List<Long>    替代方案的id
     */
    private List<Long> getReplaceId(Map<String, List<String>> infoList, DynamicObject[] loadSingles, Map<String, BigDecimal> infoListMap, Map<String, Boolean> repConfigSet) {
        // Each plan's main-material entries give a list of compare strings and a
        // numerator/denominator map keyed like the one built from the grid. A plan's id is kept
        // when isListEqual accepts the strings for every document and isAlike accepts the ratios.
        // Ids are returned in load order.
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject loadSingle : loadSingles) {
            DynamicObjectCollection dymCol = loadSingle.getDynamicObjectCollection("mainmaterentry");
            List<String> replaceInfoList = new ArrayList<>();
            Map<String, BigDecimal> replaceInfoListMap = new HashMap<>(16);
            for (DynamicObject dym : dymCol) {
                String replaceCompareString = StockCulUtils.getReplaceCompareString(dym, repConfigSet);
                replaceInfoList.add(replaceCompareString);
                // Uses the same "0"/"1" suffix scheme as the grid side, so isAlike can look up
                // both maps with one compare string.
                replaceInfoListMap.put(replaceCompareString + 0, dym.getBigDecimal("mole"));
                replaceInfoListMap.put(replaceCompareString + 1, dym.getBigDecimal("deno"));
            }
            if (isListEqual(infoList, replaceInfoList)) {
                if (isAlike(infoList, infoListMap, replaceInfoListMap, repConfigSet)) {
                    ids.add((Long) loadSingle.getPkValue());
                }
            }
        }
        return ids;
    }

    /**
     * 处理回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        // Return data is null when the list closes without a selection, and nothing changes.
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Only the first returned row is used.
            Object pk = rows.get(0).getPrimaryKeyValue();

            if (StringUtils.equalsIgnoreCase("replaceset", actionKey)) {
                // The plan is loaded in full because the later steps read both its mainmaterentry
                // and repmaterentry collections.
                DynamicObject replacePlan = BusinessDataServiceHelper.loadSingle(pk, "mpdm_replaceplan");
                setReplaceInfo(replacePlan);
                // Edit states are refreshed after the rows are filled, so parent rows with a plan
                // get locked material fields and child rows get an editable useratio.
                setUseratioEnable(getModel(), getView());
                setMaterialEnable(getModel(), getView());
                // Extension mappers registered under this key get the view and model once the
                // replacement rows exist.
                PluginProxy<IBatchMaintainCallBackInterveneMapper> extPlugin =
                        PluginProxy.create(null, IBatchMaintainCallBackInterveneMapper.class, "POM_BATCHMAINTAIN_RUNRULEAFTERCALLBACK_EXT", null);
                extPlugin.callReplace(
                        mapper -> {
                            mapper.runRuleAfterCallBackMainBatch(this.getView(), this.getModel());
                            return null;
                        }
                );
            }
        }
    }


    /**
     * 设置替代比列使用的启用还是禁用
     */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        // useratio is editable only on child rows that carry a plan; parent rows and rows without
        // a plan are locked. Taking model and view as parameters lets it run on any form with the
        // same entryentity fields.
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (null != replacePlan && !"0".equals(entry.getString("pid"))) {
                view.setEnable(Boolean.TRUE, i, "useratio");
            } else {
                view.setEnable(Boolean.FALSE, i, "useratio");
            }
        }
    }

    /**
     * 设置某些字段在替代的时候禁用物料
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        // The four fields stay editable only when a row has no plan and isbomextend is false; any
        // row with a plan, parent or child, is locked.
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            boolean isBomExtend = entry.getBoolean("isbomextend");
            if (null == replacePlan && !isBomExtend) {
                view.setEnable(Boolean.TRUE, i, "materialid");
                view.setEnable(Boolean.TRUE, i, "qtytype");
                view.setEnable(Boolean.TRUE, i, "bomreversion");
                view.setEnable(Boolean.TRUE, i, "entryconfiguredcode");
            } else {
                view.setEnable(Boolean.FALSE, i, "materialid");
                view.setEnable(Boolean.FALSE, i, "qtytype");
                view.setEnable(Boolean.FALSE, i, "bomreversion");
                view.setEnable(Boolean.FALSE, i, "entryconfiguredcode");
            }
        }
    }

    /**
     * 将替代信息填入，并且选中的行添加替代，且需要给替代的字段赋值，和配比信息
     *
     * @param replacePlan 替代方案的entity
     */
    private void setReplaceInfo(DynamicObject replacePlan) {
        // Nothing changes when validReplace fails, and a message says the plan has no valid
        // replacement material.
        Map<String, Boolean> repConfigSet = StockCulUtils.getRepConfigSet();
        if (!validReplace(replacePlan, repConfigSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组件替代关系不存在有效的替代物料。", "ReplaceSetEdit_14", "bd-mpdm-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
            EntryGrid entryGrid = getView().getControl("entryentity");
            //判断有没有勾选，同一批替代使用同一个分组id
            if (entryGrid.getSelectRows().length > 0) {
                // One group id is generated per callback, so every row filled from this plan
                // shares replacegroupid.
                long replaceGroupId = ID.genLongId();
                // getSelectRows is read again on every pass because insertReplaceEntry shifts and
                // reapplies the selection after inserting rows, so the next selected index already
                // accounts for the new rows.
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    for (DynamicObject dym : dymCol) {
                        // Each main-material entry is tried on each selected row;
                        // setReplaceInfoByID changes a row only when their compare strings match.
                        setReplaceInfoByID(entryGrid.getSelectRows()[i], dym, replacePlan, repConfigSet, replaceGroupId);
                    }
                }
            }
        }
    }

    /**
     * 检验替代是否有效
     */
    private boolean validReplace(DynamicObject replacePlan, Map<String, Boolean> repConfigSet) {
        // Returns at the first selected row and main-material entry whose compare strings match
        // and whose entry is flagged isreplace; the result then depends only on that row's demand
        // date. Returns false when no pair matches or none is flagged.
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
        EntryGrid entryGrid = getView().getControl("entryentity");
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            for (DynamicObject dym : dymCol) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", entryGrid.getSelectRows()[i]);
                //判断比较是否相等
                if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(dym, repConfigSet))) {
                    //选择的替代物料存在，检验替代物料是否有可用
                    if (dym.getBoolean("isreplace")) {
                        return validReplaceEntry(entryGrid.getSelectRows()[i], replacePlan);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 验证替代的有效性
     */
    private boolean validReplaceEntry(int curreuntIndex, DynamicObject replacePlan) {
        // True when any replacement entry's validity window contains the row's demand date; both
        // bounds are inclusive, so a demand date equal to repeffectdate or repinvaliddate passes.
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            Date demandDate = (Date) getModel().getValue("demanddate", curreuntIndex);
            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证相等后，进一步根据id判断对应的行
     */
    private void setReplaceInfoByID(int i, DynamicObject dym, DynamicObject replacePlan, Map<String, Boolean> repConfigSet, long replaceGroupId) {
        // Runs once for each selected row and main-material entry pair and acts only when their
        // compare strings match.
        DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
        //判断是否相等
        if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(dym, repConfigSet))) {
            // The parent row takes priority and main-replacement flag from the main-material
            // entry, plus the plan pk and group id.
            getModel().setValue("priority", dym.get("priority"), i);
            getModel().setValue("ismainreplace", dym.get("isreplace"), i);
            getModel().setValue("replaceplan", replacePlan.getPkValue(), i);
            getModel().setValue("replacegroupid", replaceGroupId, i);
            // Entries not flagged isreplace still mark the row with the plan but insert no child
            // rows.
            if (dym.getBoolean("isreplace")) {
                insertReplaceEntry(i, replacePlan, dym, repConfigSet, replaceGroupId);
            }
        }
    }

    /**
     * 插入替代物料行
     */
    private void insertReplaceEntry(int curreuntIndex, DynamicObject replacePlan, DynamicObject dym, Map<String, Boolean> repConfigSet, long replaceGroupId) {
        // Inserts one child row for each replacement entry whose validity window covers the
        // parent's demand date, in ascending reppriority order.
        EntryGrid entryGrid = getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            Date demandDate = (Date) getModel().getValue("demanddate", curreuntIndex);
            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                // The returned index is where the new row landed; all field writes below target
                // that index.
                int insertEntryRow = getModel().insertEntryRow("entryentity", curreuntIndex);
                // Selection indexes at or after the new row move down by one so they still point
                // at the same rows; selection {2, 5} with a new row at 3 becomes {2, 6}.
                for (int j = 0; j < selectRows.length; j++) {
                    if (selectRows[j] >= insertEntryRow) {
                        selectRows[j]++;
                    }
                }
                setReplaceValue(insertEntryRow, dymList[i], curreuntIndex, replacePlan, dym, repConfigSet, replaceGroupId);
                BatchMaintainHelper.updateViewAndReFocus(getView(), "entryentity", insertEntryRow);
            }
        }
        // Reapplies the shifted selection and focuses the parent row, which setReplaceInfo relies
        // on when it reads the selection again.
        entryGrid.selectRows(selectRows, curreuntIndex);
        TreeEntryGrid grid = getView().getControl("entryentity");
        // Expands the parent node so the new child rows are visible under it.
        grid.expand(curreuntIndex);

    }

    /**
     * 给替代的行赋值
     */
    private void setReplaceValue(int insertEntryRow, DynamicObject replaceEntry, int curreuntIndex,
                                 DynamicObject replacePlan, DynamicObject dym, Map<String, Boolean> repConfigSet, long replaceGroupId) {
        // stockEntry is the parent row; most fields of the child row are copied from it.
        DynamicObject stockEntry = getModel().getEntryRowEntity("entryentity", curreuntIndex);
        // The child's numerator and denominator come from calRepRes under the keys "mole" and
        // "deno", written further down.
        Map<String, BigDecimal> res = StockCulUtils.calRepRes(replaceEntry, dym, stockEntry, repConfigSet);
        // The page cache flag is set to "true" before the field writes and back to "false" after
        // them.
        getPageCache().put("isIgnoreChangeMftstock", "true");
        getModel().setValue("replaceplan", replacePlan.getPkValue(), insertEntryRow);
        getModel().setValue("priority", replaceEntry.get("reppriority"), insertEntryRow);
        getModel().setValue("replacegroupid", replaceGroupId, insertEntryRow);
        getModel().setValue("transactiontypeid", stockEntry.get("transactiontypeid"), insertEntryRow);
        // Without a replacement material only plan, priority, group id and transaction type are
        // filled, and the flag is reset before returning.
        DynamicObject materialold = replaceEntry.getDynamicObject("repmaterial");
        if (materialold == null) {
            getPageCache().put("isIgnoreChangeMftstock", "false");
            return;
        }
        DynamicObject mtfOrg = (DynamicObject) getModel().getValue("org");
        if (mtfOrg == null) {
            return;
        }
        DynamicObject masterid = materialold.getDynamicObject("masterid");
        // The filter looks for manufacturing info with the replacement material's master id that
        // is in status "C", enabled and visible to the org.
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) mtfOrg.getPkValue());
        // Loaded by the replacement material's own pk and used only when the filtered query
        // returns nothing.
        DynamicObject materialinfoold = BusinessDataServiceHelper.loadSingle(materialold.getPkValue(), "bd_materialmftinfo");
        DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo", "supplyorgunitid,warehouse,location,outstorageunit,outwarehouse,outwarelocation,issuemode,isbackflush,iskeypart,isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial", new QFilter[]{filter, orgFilter});
        DynamicObject materialinfo = materialinfoold;
        // The first record from the filtered query wins over the fallback.
        if (materialinfos != null && materialinfos.length > 0) {
            materialinfo = materialinfos[0];
        }
        DynamicObject pro = stockEntry.getDynamicObject("productid");
        // The child is flagged as rework when the parent's product pk equals the pk of the chosen
        // manufacturing info.
        if (pro != null && pro.getPkValue().equals(materialinfo.getPkValue())) {
            getModel().setValue("rework", Boolean.TRUE, insertEntryRow);
        }
        getModel().setValue("materialid", materialinfo, insertEntryRow);
        getModel().setValue("materielmasterid", materialinfo.get("masterid"), insertEntryRow);
        getModel().setValue("childauxpropertyid", replaceEntry.get("repauxpty"), insertEntryRow);
        getModel().setValue("bomreversion", replaceEntry.get("repbomversion"), insertEntryRow);
        // The child's main-replacement flag comes from the replacement entry's isrep, not from the
        // main-material entry.
        getModel().setValue("ismainreplace", replaceEntry.get("isrep"), insertEntryRow);
        getModel().setValue("materialunitid", replaceEntry.get("repunit"), insertEntryRow);
        //此处需要重新计算
        getModel().setValue("qtynumerator", res.get("mole"), insertEntryRow);
        getModel().setValue("qtydenominator", res.get("deno"), insertEntryRow);
        getModel().setValue("qtytype", stockEntry.get("qtytype"), insertEntryRow);
        // Child rows start at use ratio 0; getReplaceList then expects parent and child ratios of
        // a group to total 100 before batchmodify.
        getModel().setValue("useratio", 0, insertEntryRow);
        getModel().setValue("fixscrap", stockEntry.get("fixscrap"), insertEntryRow);
        //损耗率
        getModel().setValue("scraprate", stockEntry.get("scraprate"), insertEntryRow);
        getModel().setValue("wastagerateformula", stockEntry.get("wastagerateformula"), insertEntryRow);
        //该字段是用于区分是否扩展的，未扩展需要根据替代情况来设置是否可值当
        getModel().setValue("isbomextend", Boolean.FALSE, insertEntryRow);
        getModel().setValue("iscannegative", stockEntry.get("iscannegative"), insertEntryRow);
        getModel().setValue("supplymode", stockEntry.get("supplymode"), insertEntryRow);
        getModel().setValue("supplierid", stockEntry.get("supplierid"), insertEntryRow);
        // parentid and pid (set at the end) both hold the parent's pk; a non-"0" pid is what the
        // other methods use to tell a child row.
        getModel().setValue("parentid", stockEntry.getPkValue(), insertEntryRow);
        getModel().setValue("workprocedureid", stockEntry.get("workprocedureid"), insertEntryRow);
        getModel().setValue("oprno", stockEntry.get("oprno"), insertEntryRow);
        getModel().setValue("processseq", stockEntry.get("processseq"), insertEntryRow);
        getModel().setValue("oprworkcenter", stockEntry.get("oprworkcenter"), insertEntryRow);
        getModel().setValue("machiningtype", stockEntry.get("machiningtype"), insertEntryRow);
        getModel().setValue("outsupplier", stockEntry.get("outsupplier"), insertEntryRow);
        getModel().setValue("workstation", stockEntry.get("workstation"), insertEntryRow);
        getModel().setValue("demanddate", stockEntry.get("demanddate"), insertEntryRow);
        getModel().setValue("leadtime", stockEntry.get("leadtime"), insertEntryRow);
        getModel().setValue("parentmaterial", stockEntry.get("parentmaterial"), insertEntryRow);
        getModel().setValue("pstockentryid", stockEntry.get("pstockentryid"), insertEntryRow);

        getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), insertEntryRow);
        // The entity name decides whether the warehouse helper below also runs; it does so only on
        // pom_stockbatchmaintain.
        String entityName = getModel().getDataEntityType().getName();
        getModel().setValue("warehouseid", materialinfo.get("warehouse"), insertEntryRow);
        getModel().setValue("location", materialinfo.get("location"), insertEntryRow);
        getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), insertEntryRow);
        getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), insertEntryRow);
        getModel().setValue("outlocation", materialinfo.get("outwarelocation"), insertEntryRow);
        // The raw issuemode value is converted by MPDMMftGenStocksUtils before it is stored.
        String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
        getModel().setValue("issuemode", modestring, insertEntryRow);
        getModel().setValue("isbackflush", materialinfo.get("isbackflush"), insertEntryRow);
        if (StringUtils.equals(entityName, "pom_stockbatchmaintain")) {
            MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, "pom_mftstock", getModel(), insertEntryRow);
        }
        getModel().setValue("iskeypart", materialinfo.get("iskeypart"), insertEntryRow);
        // Only the string "true" selects control "B"; false or a missing value selects "A".
        String isquotacontrol = materialinfo.get("isquotacontrol") == null ? "" : (materialinfo.getString("isquotacontrol"));
        if (StringUtils.equals(isquotacontrol, "true")) {
            getModel().setValue("overissuecontrl", "B", insertEntryRow);
        } else {
            getModel().setValue("overissuecontrl", "A", insertEntryRow);
        }
        // A missing upper or lower issue limit is stored as zero.
        BigDecimal issinhighlimit = materialinfo.get("issinhighlimit") == null ? BigDecimal.ZERO : (materialinfo.getBigDecimal("issinhighlimit"));
        getModel().setValue("issinhighlimit", issinhighlimit, insertEntryRow);
        BigDecimal issinlowlimit = materialinfo.get("issinlowlimit") == null ? BigDecimal.ZERO : (materialinfo.getBigDecimal("issinlowlimit"));
        getModel().setValue("issinlowlimit", issinlowlimit, insertEntryRow);
        getModel().setValue("isstockallot", materialinfo.get("isstockallot"), insertEntryRow);
        getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), insertEntryRow);
        getModel().setValue("targetbillid", stockEntry.get("targetbillid"), insertEntryRow);
        // The child's target sequence is the parent's plus one.
        getModel().setValue("targetseq", stockEntry.getInt("targetseq") + 1, insertEntryRow);
        getModel().setValue("targetstatus", stockEntry.get("targetstatus"), insertEntryRow);
        getModel().setValue("billno", stockEntry.get("billno"), insertEntryRow);
        getModel().setValue("productid", stockEntry.get("productid"), insertEntryRow);
        getModel().setValue("baseqty", stockEntry.get("baseqty"), insertEntryRow);
        getModel().setValue("pid", stockEntry.getPkValue(), insertEntryRow);
        getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * 将DynamicObjectCollection变成数组，并根据优先级进行排序
     */
    private DynamicObject[] sortByReppriority(DynamicObjectCollection dymCol) {
        // Copies the collection into an array and bubble-sorts it by ascending reppriority,
        // leaving the collection untouched; priorities [3, 1, 2] come out as [1, 2, 3].
        DynamicObject[] dymList = new DynamicObject[dymCol.size()];
        for (int i = 0; i < dymCol.size(); i++) {
            dymList[i] = dymCol.get(i);
        }
        for (int i = 0; i < dymList.length - 1; i++) {
            for (int j = 0; j < dymList.length - 1 - i; j++) {
                // Rows swap only when strictly greater, so entries with equal priority keep their
                // collection order.
                if (dymList[j].getInt("reppriority") > dymList[j + 1].getInt("reppriority")) {
                    DynamicObject temp = dymList[j];
                    dymList[j] = dymList[j + 1];
                    dymList[j + 1] = temp;
                }
            }
        }
        return dymList;
    }

    /**
     * 比较Map<String, List<String>>，和List相等判断的工具
     */
    public static boolean isListEqual(Map<String, List<String>> mapList1, List<String> list2) {
        // Each document's list must match list2 as a whole: equal lists pass, otherwise the sizes
        // must match and the document's list must contain every element of list2. [A, B] against
        // [B, A] passes; [A, B] against [A, C] fails. An empty map returns true.
        for (Map.Entry<String, List<String>> list1 : mapList1.entrySet()) {
            if (list1.getValue().equals(list2)) {
                continue;
            }
            if (list1.getValue().size() != list2.size()) {
                return false;
            }
            if (!list1.getValue().containsAll(list2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 比较生产订单和替代方案的物料是否相似(分子和分母成比例)
     */
    public static boolean isAlike(Map<String, List<String>> mapInfoList,
                                  Map<String, BigDecimal> infoListMap,
                                  Map<String, BigDecimal> replaceInfoListMap, Map<String, Boolean> repConfigSet) {
        // Each document's first compare string is the reference row, and each of its rows must
        // keep the same ratio to the reference as the plan's matching entries.
        for (Map.Entry<String, List<String>> infoList : mapInfoList.entrySet()) {
            boolean isNeedNum = repConfigSet.get("isNeedNum");
            String infoOne = infoList.getValue().get(0);
            BigDecimal stockMole = infoListMap.get(infoOne + 0);
            //同一单据多行且需比较数量，或分子为0时才校验比例
            if (infoList.getValue().size() != 1 && isNeedNum || stockMole.compareTo(BigDecimal.ZERO) == 0) {
                //替代方案取一次就可以
                BigDecimal stockDeno = infoListMap.get(infoOne + 1);
                BigDecimal repMole = replaceInfoListMap.get(infoOne + 0);
                BigDecimal repDeno = replaceInfoListMap.get(infoOne + 1);
                //判断相似
                for (String info : infoList.getValue()) {
                    BigDecimal stockMoleNew = infoListMap.get(info + 0);
                    BigDecimal stockDenoNew = infoListMap.get(info + 1);
                    BigDecimal repMoleNew = replaceInfoListMap.get(info + 0);
                    BigDecimal repDenoNew = replaceInfoListMap.get(info + 1);
                    //分子分母相乘的比较，小数也按相等比较
                    BigDecimal moleMul = repMole.multiply(stockMoleNew);
                    BigDecimal demoMul = repDeno.multiply(stockDenoNew);
                    BigDecimal moleMulNew = stockMole.multiply(repMoleNew);
                    BigDecimal demoMulNew = stockDeno.multiply(repDenoNew);
                    // A zero numerator on any row rejects the plan. The reference row is also
                    // visited, so a document whose reference numerator is zero always returns
                    // false.
                    if (stockMoleNew.compareTo(BigDecimal.ZERO) == 0) {
                        return false;
                    }
                    if (moleMul.multiply(demoMulNew).compareTo(demoMul.multiply(moleMulNew)) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 检查符合规则的替代行返回未符合的行
     */
    private List<Integer> getReplaceList() {
        // Returns 1-based row numbers of main parent rows whose group's use ratios don't total
        // 100, with groups keyed by document and plan pk.
        List<Integer> replaceList = new ArrayList<>();
        //按目标单分组收集替代方案
        Map<String, Set<String>> replaceIdMap = new HashMap<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan == null) {
                continue;
            }
            String targetId = entry.getString("targetbillid");
            if (replaceIdMap.get(targetId) != null) {
                replaceIdMap.get(targetId).add(replacePlan.getPkValue().toString());
            } else {
                replaceIdMap.put(targetId, Sets.newHashSet(replacePlan.getPkValue().toString()));
            }
        }
        // For each document and plan pair, the whole grid is scanned again; rows of other
        // documents or with no plan are skipped.
        for (Map.Entry<String, Set<String>> replaceIdList : replaceIdMap.entrySet()) {
            for (String replaceStr : replaceIdList.getValue()) {
                int parentIndex = -1;
                Set<Integer> childSet = new HashSet<>();
                BigDecimal childUseratio = BigDecimal.ZERO;
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                    if (!entry.getString("targetbillid").equals(replaceIdList.getKey())) {
                        continue;
                    }
                    if (replacePlan == null) {
                        continue;
                    }
                    if (replacePlan.getPkValue().toString().equals(replaceStr)) {
                        // Only a parent with ismainreplace true counts; it sets parentIndex and
                        // adds its use ratio. If several match, all are added and the last index
                        // is reported.
                        if ("0".equals(entry.getString("pid"))) {
                            Boolean ismainreplace = entry.getBoolean("ismainreplace");
                            if (ismainreplace) {
                                parentIndex = i;
                                childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                            }
                        }
                    }
                    if (replacePlan.getPkValue().toString().equals(replaceStr)) {
                        if (!"0".equals(entry.getString("pid"))) {
                            Integer childPriority = entry.getInt("priority");
                            // Only the first child seen for each priority value adds its use
                            // ratio: a parent at 40 with children of priority 1 at 30 and priority
                            // 2 at 30 totals 100, and a second priority-1 child is ignored.
                            if (childSet.add(childPriority)) {
                                childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                            }
                        }
                    }
                }
                // compareTo ignores scale, so 100.00 passes; groups without a main parent are
                // never reported.
                if (childUseratio.compareTo(new BigDecimal(100)) != 0
                        && parentIndex != -1) {
                    replaceList.add(parentIndex + 1);
                }
            }
        }
        return replaceList;
    }
}
