/*
 * Handles the production work order list toolbar, both before and after operations run.
 * beforeDoOperation checks an operation and passes data to it through operate-option variables:
 * selected ids as JSON, batch sizes, and an "operateOption" string of bill numbers and entry ids.
 * afterDoOperation then opens the follow-up forms: the split dialog, the merge push, the split-log
 * list, stock and process traces, and the time or book-date dialogs. For the time and date
 * dialogs, the mod* methods store the selected rows in the page cache under
 * "billAndSelectRowMapList" and open a dialog with an action id. closedCallBack later reads that
 * cache and invokes the real modification operation. For submit, checkPlanDate cancels the
 * operation and asks for confirmation; confirmCallBack re-invokes submit with "afterconfirm" set,
 * and beforeDoOperation then lets it through unchecked.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生产工单列表插件
 */
public class MftOrderListTpl extends AbstractListPlugin {

    /**
     * Key of the list control that every method reads its selected rows from.
     */
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only the exact value "no" hides the filter container and toolbar; a missing or different
        // value leaves both visible.
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        if (null != isshowtoolbarap && "no".equals(isshowtoolbarap)) {
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap");
            this.getView().setVisible(Boolean.FALSE, "toolbarap");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Marks the show parameter as having right before the common filter columns are adjusted.
        formShowParameter.setHasRight(true);
        // The local name is reused, but the key read here is "istmctracebillop". viewStock and
        // viewTechnics set it to "yes" on the lists they open, so when such a list runs this
        // plugin it starts with no common filter columns.
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            //清空常用过滤字段
            commonFilterColumns.clear();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // A submit that already carries "afterconfirm" was re-invoked by confirmCallBack after the
        // user answered Yes. It returns at once, so checkPlanDate, the option variables set
        // further down and the superclass call are all skipped.
        if ("submit".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject<>();
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }
            this.checkPlanDate(args);
        }
        if ("audit".equals(operateKey)) {
            // Audit runs in batches of 1000 bills; the size is passed as a string option variable,
            // as for shut below.
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
        }
        if ("copy".equals(operateKey)) {// 复制
            //判断BOM是否已禁用
            BillList billList = this.getView().getControl(BILLLISTAP);
            String entytiName = billList.getEntityId();
            ListSelectedRowCollection selects = billList.getSelectedRows();
            int size = selects.size();
            // With more than one row selected, the whole method returns here: no BOM check is
            // made, and no variables or superclass call follow.
            if (size > 1) {
                return;
            }

            Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            // Loads only the BOM reference of each tree entry for the selected bill ids, which
            // keeps the copy check cheap.
            DynamicObject[] load =
                    BusinessDataServiceHelper.load(entytiName, "treeentryentity.bomid", new QFilter[]{qFilter});
            for (DynamicObject order : load) {
                DynamicObjectCollection entry = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entryRow : entry) {
                    DynamicObject bom = entryRow.getDynamicObject("bomid");
                    if (bom == null) {
                        continue;
                    }
                    //加载BOM的启用状态
                    bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "enable");
                    String enable = bom.getString("enable");
                    if ("0".equals(enable)) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("BOM“%1$s”已禁用，不允许复制。", "MftOrderListTpl_20",
                                        "bd-mpdm-formplugin"), bom.getString("number")));
                        args.setCancel(true);
                    }
                }
            }
        }

        //当点击【拆分】按钮时
        if ("ordersplit".equals(operateKey)) {
            // Split works on entry rows. Each selected row's entry primary key is parsed as a
            // long, so every selected row must carry one.
            BillList OrderBillList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = OrderBillList.getSelectedRows();
            //用于保存单据体id
            List<Long> billSelectRowList = new ArrayList(10);
            for (int i = 0; i < selects.size(); ++i) {
                ListSelectedRow row = selects.get(i);
                long billSelectRowId = Long.parseLong(row.getEntryPrimaryKeyValue().toString());
                billSelectRowList.add(Long.valueOf(billSelectRowId));
            }
            // The JSON list is stored only when rows were selected; ordersplitAfterOp reads the
            // same variable back after the split succeeds.
            if (billSelectRowList.size() > 0) {
                String jsonString = SerializationUtils.toJsonString(billSelectRowList);
                operate.getOption().setVariableValue("billSelectRowList", jsonString);
            }
        }

        if (StringUtils.equals("ordermerge", operateKey)) {
            // 业务需求检验
            BillList orderBillList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = orderBillList.getSelectedRows();
            // A set collapses several selected entries of one bill into one header id. For
            // example, rows from bills 7, 7 and 9 give two ids, which passes the lower bound
            // below.
            Set<Long> billids = new HashSet<>(selects.size());

            for (ListSelectedRow row : selects) {
                long billSelectRowId = Long.parseLong(row.getPrimaryKeyValue().toString());
                billids.add(billSelectRowId);
            }
            //设置校验
            if (billids.size() < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择两张或两张以上生产工单数据进行工单合并。",
                        "MftOrderListTpl_22", "bd-mpdm-formplugin"));
                args.setCancel(true);
                return;
            }

            // Merges are limited to between 2 and 100 distinct bills. Cancelling here returns, so
            // nothing below, including the superclass call, runs for the rejected merge.
            if (billids.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择小于等于100张工单进行合并。",
                        "MftOrderListTpl_23", "bd-mpdm-formplugin"));
                args.setCancel(true);
                return;
            }

            //保存多选生产工单id
            String jsonString = SerializationUtils.toJsonString(billids);

            // Uses the same variable name as split, but here the JSON holds header ids instead of
            // entry ids.
            operate.getOption().setVariableValue("billSelectRowList", jsonString);
        }

        // Builds "billno,entryId@@@" for every entry involved. For example, bill MO1 selected by
        // header, with entries 10 and 11, adds "MO1,10@@@MO1,11@@@". For operations that are not
        // "donothing" the builder stays empty.
        StringBuilder sb = new StringBuilder();
        // 无动作类操作时，把选中分录的单据编号和分录主键传给后台
        // 只选中单据头时，取该单据的全部分录
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            String formID = ((IListView) getView()).getBillFormId();
            ListSelectedRowCollection selects = billList.getSelectedRows();
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                Object billno = row.getBillNo();
                Object pkValue = row.getPrimaryKeyValue();
                Object entryPK = row.getEntryPrimaryKeyValue();
                // A row with no entry key means only the bill header was chosen, so every entry of
                // that bill is fetched and appended.
                if (entryPK == null) {
                    Set<Object> selectAllEntry = selectAllEntry(pkValue, formID);
                    for (Object object : selectAllEntry) {
                        sb.append(billno).append(',').append(object).append("@@@");
                    }
                } else {
                    sb.append(billno).append(',').append(entryPK).append("@@@");
                }
            }
        }
        // Tells the begin-work operation that it was started by hand from this list.
        if (operateKey.equals("beginwork")) {
            operate.getOption().setVariableValue("ishandbeginwork", "1");
        }
        // Every operation that reaches this point gets both variables, even when the string is
        // empty, so the operation never has to deal with them being absent.
        operate.getOption().setVariableValue("operateOption", sb.toString());
        operate.getOption().setVariableValue("operatePageId", this.getView().getPageId());
        // The superclass runs only after all variables are in place.
        super.beforeDoOperation(args);
        switch (operateKey) {
            case "shut":
                // Shut also runs in batches of 1000.
                operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
                break;
        }

    }

    /**
     * Returns the ids of all tree entries of one bill by querying the bill form. A set is used, so
     * the order of the ids is not kept.
     */
    private Set<Object> selectAllEntry(Object pkValue, String formID) {
        Set<Object> result = new java.util.HashSet<>(16);
        QFilter filter = new QFilter("id", "=", pkValue);
        // The query is named after this class. The data set is closed in finally, so it is
        // released even if reading a row throws.
        DataSet entryIDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), formID, "treeentryentity.id as entryID", filter.toArray(), null);
        try {
            while (entryIDs.hasNext()) {
                Row row = entryIDs.next();
                result.add(row.get("entryID"));
            }
        } finally {
            if (entryIDs != null) {
                entryIDs.close();
            }
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Most branches below act on the current list selection after an operation has finished.
        // Split, merge and the three time or date modifications react only when the operation
        // succeeded.
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billList = this.getView().getControl(BILLLISTAP);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        //若调用的是业务操作，则清理列表的单据体缓存
        if (isBizOperation(key)) {
            // For business operations, the entry cache must be dropped so the refreshed list shows
            // new entry states. One entry type serves the whole list, so the first selected bill
            // that has entries is enough and the loop breaks after clearing it.
            ListSelectedRowCollection selects = billList.getSelectedRows();
            IDataEntityType dataEntityType = null;
            for (int i = 0; i < selects.size(); ++i) {
                ListSelectedRow row = selects.get(i);
                // Despite the local name, this is the bill header id, and the whole bill is loaded
                // with its tree entries.
                Object entryPk = row.getPrimaryKeyValue();
                if (dataEntityType == null) {
                    DynamicObject manubill =
                            BusinessDataServiceHelper.loadSingle(entryPk, billList.getEntityId(), "id,treeentryentity");
                    DynamicObjectCollection entryEntity = manubill.getDynamicObjectCollection("treeentryentity");
                    // Bills without entries give no entry type, so the search moves on to the next
                    // selected bill.
                    if (entryEntity.isEmpty()) {
                        continue;
                    }
                    dataEntityType = entryEntity.get(0).getDataEntityType();
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                    //确保单据体redis缓存删除
                    cacheManager.removeByDt();
                    break;
                }
            }
            // The list refreshes even when no selected bill had entries and no cache was cleared.
            billList.refresh();
        }
        //查看库存按钮点击事件
        if ("viewstock".equals(key)) {
            viewStock();
        }
        //查看工艺按钮点击事件
        if ("viewtechnics".equals(key)) {
            viewTechnics();
        }
        // 点击拆分后的后续处理
        if ("ordersplit".equals(key)) {
            // The split dialog opens only if the split operation itself succeeded.
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                this.ordersplitAfterOp(operate);
            }
        }
        // 点击【合并】按钮
        if (StringUtils.equals("ordermerge", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                this.pushOrderMerge();
            }
        }
        //点击拆分日志查询后进行跳转操作
        if ("ordersplitlog".equals(key)) {
            // The log entity comes from the split model of the current bill form, so the same code
            // serves any form the factory knows.
            ListView listview = (ListView) this.getView();
            String billFormId = listview.getBillFormId();
            // 获取拆分模型
            SplitModel splitModel = OrderSplitFactory.getSplitModel(billFormId);
            String orderSplitLogEntity = splitModel.getSplitLogName();
            ListSelectedRowCollection selects = billList.getSelectedRows();
            if (null == selects || selects.size() == 0) {
                // 请选择要执行的数据。
                this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。",
                        "MftOrderListTpl_9", "bd-mpdm-formplugin"));
                return;
            } else {
                if (selects.size() >= 1) {
                    // Collects the entry keys of the selection and skips null rows.
                    List<Object> entryPkValues = new ArrayList<>(10);
                    for (ListSelectedRow listSelectedRow : selects) {
                        if (null != listSelectedRow) {
                            entryPkValues.add(listSelectedRow.getEntryPrimaryKeyValue());
                        }
                    }
                    if (entryPkValues.size() > 0) {
                        // The query returns the selected entries that appear in the split logs. If
                        // any do, the log list opens filtered on all selected entry ids, and the
                        // distinct main orgs are passed along as "useorgIdFilter".
                        Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryPkValues, null,
                                orderSplitLogEntity);
                        if (result.size() > 0) {
                            // Keeps each main org once, in the order it is first selected.
                            List<Long> entryOrgValues = new ArrayList<>();
                            for (ListSelectedRow listSelectedRow : selects) {
                                long mainOrgId = listSelectedRow.getMainOrgId();
                                if (!entryOrgValues.contains(mainOrgId)) {
                                    entryOrgValues.add(mainOrgId);
                                }
                            }
                            ListShowParameter showParam = new ListShowParameter();
                            showParam.setBillFormId(orderSplitLogEntity);
                            ArrayList<QFilter> qfilterList = new ArrayList<>();
                            qfilterList.add(new QFilter("orderentryid", "in", entryPkValues));
                            showParam.getListFilterParameter().setQFilters(qfilterList);
                            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParam.setCustomParam("billFormId", orderSplitLogEntity);
                            showParam.setCustomParam("useorgIdFilter", entryOrgValues);
                            this.getView().showForm(showParam);
                        } else {
                            // 选中行无拆分日志
                            this.getView().showTipNotification(ResManager.loadKDString("选中行无拆分日志。",
                                    "MftOrderListTpl_10", "bd-mpdm-formplugin"));
                        }
                    }
                }
            }

        }

        // Only one of these three branches can match a key, and each opens its dialog only after
        // the operation succeeded.
        if (StringUtils.equals("modclosetime", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                this.modclosetime();
            }
        } else if (StringUtils.equals("modtransmittime", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                this.modtransmittime();
            }
        } else if (StringUtils.equals("modbookdate", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                this.modBookDate();
            }
        }

    }

    /**
     * Opens the split dialog with this plugin as owner and "ordersplit" as its action. The dialog
     * receives the entry-id JSON stored by beforeDoOperation and the main org of the first
     * selected row.
     */
    private void ordersplitAfterOp(FormOperate operate) {
        // 打开拆分工单界面
        FormShowParameter showParameter = OrderSpliteService.splitOrderShowForm(
                //拆分工单
                ResManager.loadKDString("拆分工单", "MftOrderListTpl_11", "bd-mpdm-formplugin"),
                this, "ordersplit");
        showParameter.setCustomParam("isFromMftOrderBill", "true");
        // The value is null when beforeDoOperation found no selected rows.
        String billSelectRowList = operate.getOption().getVariableValue("billSelectRowList");
        showParameter.setCustomParam("billSelectRowList", billSelectRowList);
        // 取第一行选中数据的主组织
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // Takes the main org of the first selected row only; with none selected the form stays shut.
        if (selects.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        }
        long mainOrgId = selects.get(0).getMainOrgId();
        showParameter.setCustomParam("mainOrgId", mainOrgId);
        this.getView().showForm(showParameter);
    }

    /**
     * Pushes the selected rows to the merge bill through a fixed conversion rule, from the work
     * order entity to the merge entity. Each pushed row keeps the header id and entry id, but
     * names "srcentry" as its entry key.
     */
    private void pushOrderMerge() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        IFormView view = this.getView();
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (ListSelectedRow select : selects) {
            // A fresh row is built because the list rows do not carry the "srcentry" entry key
            // that the push needs.
            ListSelectedRow selectedRow = new ListSelectedRow(select.getPrimaryKeyValue());
            selectedRow.setEntryEntityKey("srcentry");
            selectedRow.setEntryPrimaryKeyValue(select.getEntryPrimaryKeyValue());
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        // 下推后不自动保存
        pushArgs.setAutoSave(false);
        // 工单合并转换规则主键
        OrderMergeHelper.pushTo(view, selectedRows, "1483204988741113856", "pom_mftorder",
                "pom_ordermerge", pushArgs);
    }

    /**
     * 判断是否为执行后需要清理单据体缓存并刷新列表的业务操作
     */
    public static boolean isBizOperation(String key) {
        // Keys match exactly and are case-sensitive. Any operation not listed returns false, so it
        // gets no cache clearing and no list refresh in afterDoOperation.
        switch (key) {
            case "transmit":
            case "untransmit":
            case "beginwork":
            case "unbeginwork":
            case "endwork":
            case "unendwork":
            case "hangup":
            case "unhangup":
            case "shut":
            case "unshut":
            case "calmaterial":
            case "keep":
            case "cancel":
            case "error":
            case "hold":
            case "multransmit":
                return true;
            default:
                return false;

        }
    }

    /**
     * 查看库存
     */
    private void viewStock() {
        // With no selection this returns without any message.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (selects.isEmpty()) {
            return;
        }
        // Each distinct main org of the selection, kept in first-seen order.
        List<Long> entryOrgValues = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : selects) {
            long mainOrgId = listSelectedRow.getMainOrgId();
            if (!entryOrgValues.contains(mainOrgId)) {
                entryOrgValues.add(mainOrgId);
            }
        }
        // Resolves which stock entity belongs to the current bill form; "pom_mftstock" is passed
        // as the last argument.
        String keyEntity = StockChangeUtils.getEntityName(EntityNameUtils.ORDER, EntityNameUtils.STOCK,
                ((AbstractListView) getView()).getBillFormId(), "pom_mftstock");
        List<Long> allPermissionOrgs = filterOrgPermission(keyEntity);
        // If the permission lookup gives null or no org in common with the selection, only the
        // permission message is shown.
        if (null == allPermissionOrgs || CollectionUtils.intersection(entryOrgValues, allPermissionOrgs).size() == 0) {
            //请联系管理员获取“组件清单”查看权限。
            this.getView().showMessage(ResManager.loadKDString("请联系管理员获取“组件清单”查看权限。",
                    "MftOrderListTpl_5", "bd-mpdm-formplugin"));
            return;
        } else {
            List<Long> permissionOrgsInEntryOrgValues = (List<Long>) CollectionUtils.intersection(entryOrgValues, allPermissionOrgs);
            List<Object> entryKeyValuesWithPermission = new ArrayList<>(10);
            List<Object> entryKeyValues = new ArrayList<>(10);
            // Every entry goes into the full list, and only entries whose org is permitted go into
            // the second list, so the two sizes differ only when some rows lack permission.
            for (ListSelectedRow listSelectedRow : selects) {
                long mainOrgId = listSelectedRow.getMainOrgId();
                if (permissionOrgsInEntryOrgValues.contains(mainOrgId)) {
                    entryKeyValuesWithPermission.add(listSelectedRow.getEntryPrimaryKeyValue());
                }
                entryKeyValues.add(listSelectedRow.getEntryPrimaryKeyValue());
            }
            // 先找到所有的
            List<Long> allStockIDList = OrderOpUtils.queryStockIdByOrderEntrys(entryKeyValues, keyEntity);
            // The full list is queried first, so "no downstream stock" is reported even when the
            // user could not see any of them.
            if (allStockIDList.isEmpty()) {
                // 没有下游组件清单。
                this.getView().showTipNotification(ResManager.loadKDString("没有下游组件清单。",
                        "MftOrderListTpl_1", "bd-mpdm-formplugin"));
                return;
            }
            // The second query runs only when some rows lack permission. For example, 5 stock
            // bills in total and 3 permitted gives a tip of "5 found, 2 without view right".
            List<Long> permissStockIDList = allStockIDList;
            if (entryKeyValuesWithPermission.size() != entryKeyValues.size()) {
                permissStockIDList = OrderOpUtils.queryStockIdByOrderEntrys(entryKeyValuesWithPermission, keyEntity);
            }
            // 提示
            int countWithoutPermission = allStockIDList.size() - permissStockIDList.size();
            if (countWithoutPermission > 0) {
                //搜索到关联的【组件清单】%1$s张，其中%2$s张无查看权。
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "搜索到关联的【组件清单】%1$s张，其中%2$s张无查看权。",
                        "MftOrderListTpl_6", "bd-mpdm-formplugin"), allStockIDList.size(), countWithoutPermission));
            }
            // Exactly one permitted id opens that bill directly. Zero or several ids open a list
            // filtered on those ids.
            if (permissStockIDList.size() == 1) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity, permissStockIDList.get(0));
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                this.getView().showForm(showParameter);
            } else {
                // 取所有的有权限的id
                ArrayList<QFilter> qfilterList = new ArrayList<>();
                // 以有权限的数为基准,创建过滤器
                QFilter qfilterWithPermission = new QFilter("id", "in", permissStockIDList);
                qfilterList.add(qfilterWithPermission);
                ListShowParameter showParameter =
                        ManuFactureTraceUtils.createShowParam(keyEntity, qfilterList);
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                // Marks the opened list so filterContainerInit clears its common filter columns.
                showParameter.setCustomParam("istmctracebillop", "yes");
                // 列表界面显示。
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取有权限的组织，优先从页面缓存中取
     *
     * @param keyEntity
     * @return
     */
    private List<Long> filterOrgPermission(String keyEntity) {
        // 权限项
        String permItemId = "47150e89000000ac";
        // The cache key joins the entity and the permission item id, so each stock entity keeps
        // its own cached org list for the life of the page.
        String permissionPageCahceKey = keyEntity + "_" + permItemId;
        String orgStr = this.getPageCache().get(permissionPageCahceKey);
        if (!kd.bos.util.StringUtils.isEmpty(orgStr)) {
            // A cached non-empty string is turned back into ids without asking the permission
            // service again.
            return OrderOpUtils.stringToList(orgStr);
        }
        // The permission caches are cleared before the first lookup on a page, so that lookup
        // reflects current permissions.
        PermissionServiceHelper.clearAllCache();
        // 获取有权限的所有视图主键
        Long userId = RequestContext.get().getCurrUserId();
        // The permissions are checked for the current user in the app that opened this form.
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        List<Long> allPermissionOrgs =
                PermissionServiceHelper.getAllPermissionOrgs(userId, appId, keyEntity, permItemId);
        String orgString = OrderOpUtils.listToString(allPermissionOrgs);
        this.getPageCache().put(permissionPageCahceKey, orgString);
        return allPermissionOrgs;
    }

    /**
     * 查看工艺
     */
    private void viewTechnics() {
        // Collects the entry keys of every selected row. Unlike viewStock, no org permission
        // filtering is done here.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        List<Object> idList = new ArrayList<>(selects.size());
        for (int i = 0; i < selects.size(); i++) {

            ListSelectedRow row = selects.get(i);
            Object entryPk = row.getEntryPrimaryKeyValue();
            idList.add(entryPk);
        }

        List<Long> techIDList = OrderOpUtils.queryManuTechIdByOrderEntrys(idList, "sfc_manftech");
        // Only the process plan entity "sfc_manftech" is searched.
        if (techIDList.isEmpty()) {
            // 没有下游工序计划。
            this.getView().showTipNotification(ResManager.loadKDString("没有下游工序计划。",
                    "MftOrderListTpl_2", "bd-mpdm-formplugin"));
            return;
        }

        // One found plan opens as a bill; several open as a filtered list marked for trace so its
        // common filters are cleared.
        if (techIDList.size() == 1) {
            BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("sfc_manftech", techIDList.get(0));
            this.getView().showForm(showParameter);
        } else {
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "in", techIDList);
            qfilterList.add(qfilter);
            ListShowParameter showParameter =
                    ManuFactureTraceUtils.createShowParam("sfc_manftech", qfilterList);
            showParameter.setCustomParam("istmctracebillop", "yes");
            // 列表界面显示。
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Runs only for a submit that has not been confirmed yet. It checks each entry's planned begin
     * and end time against the org's working calendar, and when any check fails it asks the user
     * and cancels this submit.
     */
    private void checkPlanDate(BeforeDoOperationEventArgs e) {
        // 判断计划开工时间和计划完工时间是否在企业工作日范围内，如果不在则提示用户确认是否继续提交
        BillList billList = this.getView().getControl(BILLLISTAP);
        String entityName = billList.getEntityId();
        ListSelectedRowCollection selectsOld = billList.getSelectedRows();
        // A set keeps one header id per bill, however many of its entries are selected.
        Set<Object> billPks = new HashSet<>(10);
        boolean isShowMessage = false;
        List<Integer> startlist = new ArrayList<>();
        List<Integer> startDateNulllist = new ArrayList<>();
        List<Integer> endlist = new ArrayList<>();
        List<Integer> endDateNulllist = new ArrayList<>();
        List<String> errMsgList = new ArrayList<>();
        List<String> errDateNullMsgList = new ArrayList<>();
        StringBuilder errMsg = new StringBuilder();

        // 获取选中行主键
        for (int i = 0; i < selectsOld.size(); i++) {
            billPks.add(selectsOld.get(i).getPrimaryKeyValue());
        }
        // Loads only the fields the check reads: status, org, number, and planned times of the
        // tree entries.
        QFilter qFilter = new QFilter("id", "in", new ArrayList<>(billPks));
        // 根据选中行主键，获取所有的制造订单单据信息
        DynamicObject[] mftOrderBills =
                BusinessDataServiceHelper.load(entityName, "billstatus,org,billno,treeentryentity,treeentryentity.planbegintime,treeentryentity.planendtime",
                        qFilter.toArray());
        // One map is passed to every calendar lookup across all bills and rows, so whatever the
        // helper stores in it carries over from one lookup to the next.
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (DynamicObject mftOrderBill : mftOrderBills) {
            if (null == mftOrderBill) {
                continue;
            }
            // 清理上一张单据的残留数据
            startlist.clear();
            // The per-bill row lists are reused, so they are emptied before each bill to stop
            // earlier row numbers leaking into its message.
            startDateNulllist.clear();
            endlist.clear();
            endDateNulllist.clear();

            DynamicObjectCollection entry = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            String billstatus = mftOrderBill.getString("billstatus");

            // Only bills in status "A" are checked; bills in other statuses are passed over
            // without any message.
            if ("A".equals(billstatus)) {
                // 获取生产组织
                DynamicObject dept = mftOrderBill.getDynamicObject("org");
                // 计划开工时间，首先判断日期是否找到生产日历，如果没找到，则报错
                // 日历找到后，判断时间是否在日历中，如果不在，则报错
                for (int j = 0; j < entry.size(); j++) {
                    DynamicObject entryRow = entry.get(j);
                    Date planBeginTime = entryRow.getDate("planbegintime");
                    Date planEndTime = entryRow.getDate("planendtime");
                    // A null work date means no calendar day was found for that time; otherwise
                    // the time must fall on the returned work date, compared to the day.
                    Date workDate = CalendarUtils.getRecentleWorkDateNew(dept, planBeginTime, calendarInfoMap);

                    if (null == workDate) {
                        // 计划开工时间，在企业未找到工作日
                        startDateNulllist.add(j + 1);
                        isShowMessage = true;
                    } else if (!CalendarUtils.compateDateAccurateDay(planBeginTime, workDate)) {
                        // 计划开工时间，在企业未在工作日内
                        startlist.add(j + 1);
                        isShowMessage = true;
                    }
                    // 计划完工时间，首先判断日期是否找到生产日历，如果没找到，则报错
                    // 日历找到后，判断时间是否在日历中，如果不在，则报错
                    workDate = CalendarUtils.getRecentleWorkDateNew(dept, planEndTime, calendarInfoMap);
                    if (null == workDate) {
                        // 计划完工时间，在企业未找到工作日
                        endDateNulllist.add(j + 1);
                        isShowMessage = true;
                    } else if (!CalendarUtils.compateDateAccurateDay(planEndTime, workDate)) {
                        // 计划完工时间，在企业未在工作日内
                        endlist.add(j + 1);
                        isShowMessage = true;
                    }
                }
                if (startlist.size() > 0
                        || endlist.size() > 0) {
                    // Begin and end failures are reported together, and the set lists a row once
                    // even if both its times fail. For example, begin rows [2] and end rows [2,3]
                    // give row numbers 2 and 3 for that bill.
                    startlist.addAll(endlist);
                    errMsgList.add(String.format(ResManager.loadKDString("%1$s分录第%2$s行", "MftOrderListTpl_24",
                            "bd-mpdm-formplugin"), mftOrderBill.getString("billno"),
                            Joiner.on("、").join(new HashSet<>(startlist))));
                }
                if (startDateNulllist.size() > 0
                        || endDateNulllist.size() > 0) {
                    // Rows with no calendar at all get their own message group, built the same way
                    // as the group above.
                    startDateNulllist.addAll(endDateNulllist);
                    errDateNullMsgList.add(String.format(ResManager.loadKDString("%1$s分录第%2$s行", "MftOrderListTpl_24",
                            "bd-mpdm-formplugin"), mftOrderBill.getString("billno"),
                            Joiner.on("、").join(new HashSet<>(startDateNulllist))));
                }
            }
        }
        // Out-of-workday rows and no-calendar rows become two separate sentences, joined into one
        // confirmation question.
        if (isShowMessage) {
            List<String> infoList = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(errMsgList)) {
                // 以下单据%1$s的计划开工时间/计划完工时间不在工作日内
                infoList.add(String.format(ResManager.loadKDString("以下单据%1$s的计划开工时间/计划完工时间不在工作日内",
                        "MftOrderListTpl_26", "bd-mpdm-formplugin"), Joiner.on("，").join(errMsgList)));
            }
            if (CollectionUtils.isNotEmpty(errDateNullMsgList)) {
                // 以下单据%1$s未找到生产组织设置的生产日历或计划开工时间/计划完工时间不在日历设置中日历的有效期范围内
                infoList.add(String.format(ResManager.loadKDString("以下单据%1$s未找到生产组织设置的生产日历或计划开工时间/计划完工时间不在日历设置中日历的有效期范围内",
                        "MftOrderListTpl_28", "bd-mpdm-formplugin"), Joiner.on("，").join(errDateNullMsgList)));
            }
            if (CollectionUtils.isNotEmpty(infoList)) {
                // %1$s，是否继续提交？
                String info = String.format(ResManager.loadKDString("%1$s，是否继续提交？",
                        "MftOrderListTpl_27", "bd-mpdm-formplugin"), Joiner.on("，").join(infoList));
                errMsg.append(info);
            }
            FormOperate source = (FormOperate) e.getSource();
            RefObject<String> afterConfirm = new RefObject<>();
            // This method is only reached when the variable is absent, so the confirm is shown and
            // the original submit is cancelled.
            if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                // The callback id must match the one checked in confirmCallBack.
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * On Yes, submit is invoked again with "afterconfirm" set, so beforeDoOperation skips the plan
     * date check. On any other answer the submit stays cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkPlanDate".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            //Yes是按钮的点击返回值
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                // The re-invoked submit acts on whatever the list has selected when the dialog
                // closes.
                this.getView().invokeOperation("submit", operateOption);
            }
        }
    }

    /**
     * 修改时间/记账日期界面关闭后，调用对应的修改操作
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reacts only when a dialog returned data and its action id is one of the three set by
        // modclosetime, modtransmittime or modBookDate.
        super.closedCallBack(closedCallBackEvent);
        if (null != closedCallBackEvent.getReturnData()
                && ("modCloseTime".equals(closedCallBackEvent.getActionId())
                || "modTransmitTime".equals(closedCallBackEvent.getActionId())
                || "modBookDate".equals(closedCallBackEvent.getActionId()))) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // All three operations receive the converted time or date under the same variable
            // name, "modCloseTimeOp".
            String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnData);
            OperateOption submitOption = OperateOption.create();

            // Reads the rows cached by the method that opened the dialog. Each of those methods
            // overwrites the cache, so the last dialog opened decides which rows are modified.
            String jsonString = this.getPageCache().get("billAndSelectRowMapList");
            submitOption.setVariableValue("modCloseTimeOp", timeStr);
            submitOption.setVariableValue("billAndSelectRowMapList", jsonString);
            if ("modCloseTime".equals(closedCallBackEvent.getActionId())) {
                this.getView().invokeOperation("modCloseTimeOp", submitOption);
            } else if ("modTransmitTime".equals(closedCallBackEvent.getActionId())) {
                this.getView().invokeOperation("modTransmitTimeOp", submitOption);
            } else if ("modBookDate".equals(closedCallBackEvent.getActionId())) {
                // The book-date dialog's "modtype" chooses the operation: "A" changes the begin
                // book date and then refreshes while keeping the selection, and "B" changes the
                // close book date. Null or any other value invokes nothing.
                Object modTypeObj = returnData.get("modtype");
                if (null != modTypeObj) {
                    String modType = String.valueOf(modTypeObj);
                    // 要根据选择方式不同而调用不同的修改操作
                    switch (modType) {
                        case "A":
                            this.getView().invokeOperation("modbeginbookdateOp", submitOption);
                            this.refreshAndFouse();
                            break;
                        case "B":
                            this.getView().invokeOperation("modclosebookdateOp", submitOption);
                            break;
                    }
                }

            }
        }
    }

    /**
     * The selection is captured before the refresh operation and re-applied afterwards by row key,
     * so the user keeps the same rows selected.
     */
    private void refreshAndFouse() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = null;
        if (billList != null) {
            selects = billList.getSelectedRows();
        }
        this.getView().invokeOperation("refresh");
        if (billList != null) {
            billList.selectRows(selects.getRowKeys());
        }
    }

    /**
     * Opens the close-time dialog for the selected rows, with action id "modCloseTime" for
     * closedCallBack to match.
     */
    private void modclosetime() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (null == selects || selects.size() == 0) {
            // 请选择要执行的数据。
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。",
                    "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        } else {
            if (selects.size() >= 1) {
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeListRowInfos(selects);
                // If no row info could be built from the selection, nothing opens and no message
                // is shown.
                if (rowInfos.size() > 0) {
                    String formId = "mpdm_ordermodetime";
                    String jsonString = SerializationUtils.toJsonString(rowInfos);
                    // The cache must be written before the dialog opens, because closedCallBack
                    // reads it once the dialog returns.
                    this.getPageCache().put("billAndSelectRowMapList", jsonString);
                    FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                            //修改关闭时间
                            ResManager.loadKDString("修改关闭时间", "MftOrderListTpl_12",
                                    "bd-mpdm-formplugin"),
                            this, "modCloseTime", formId);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Uses the same dialog form as the close-time change; only the title and the action id
     * "modTransmitTime" differ.
     */
    private void modtransmittime() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (null == selects || selects.size() == 0) {
            // 请选择要执行的数据。
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。",
                    "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        } else {
            if (selects.size() >= 1) {
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeListRowInfos(selects);
                if (rowInfos.size() > 0) {
                    String formId = "mpdm_ordermodetime";
                    String jsonString = SerializationUtils.toJsonString(rowInfos);
                    // Overwrites any rows cached by an earlier dialog.
                    this.getPageCache().put("billAndSelectRowMapList", jsonString);
                    FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                            //修改下达时间
                            ResManager.loadKDString("修改下达时间", "MftOrderListTpl_13",
                                    "bd-mpdm-formplugin"),
                            this, "modTransmitTime", formId);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 修改记账日期
     */
    private void modBookDate() {
        // Same flow as the time changes, but it opens the book-date form and uses action id
        // "modBookDate". The dialog's "modtype" later selects which book date is changed.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (null == selects || selects.size() == 0) {
            // 请选择要执行的数据。
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据。",
                    "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        } else {
            if (selects.size() >= 1) {
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeListRowInfos(selects);
                if (rowInfos.size() > 0) {
                    String formId = "mpdm_ordermodedate";
                    String jsonString = SerializationUtils.toJsonString(rowInfos);
                    // closedCallBack passes this cached JSON to the begin or close book-date
                    // operation.
                    this.getPageCache().put("billAndSelectRowMapList", jsonString);
                    FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                            //修改记账日期
                            ResManager.loadKDString("修改记账日期", "MftOrderListTpl_18",
                                    "bd-mpdm-formplugin"),
                            this, "modBookDate", formId);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

}
