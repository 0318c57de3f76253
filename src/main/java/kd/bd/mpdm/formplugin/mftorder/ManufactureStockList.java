/*
 * Handles the list of stock (component) bills: hyperlink clicks, toolbar items, and the operations
 * run on the rows selected in the "billlistap" list control. beforeDoOperation sends each
 * operation key down its own path. Change keys are checked bill by bill through changeaddva.
 * Submit runs checkDemandDate, which loads the bills through loadStockMap, moves demand dates,
 * saves, and may cancel with a yes/no confirm. confirmCallBack then reruns submit with the
 * "afterconfirm" option so that the check is skipped the second time. Batch maintain checks the
 * selection and opens a form with the ids, and afterDoOperation opens order tracing or refreshes
 * the list.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.common.ext.IMftStockListBatchMaintainFilterMapper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ManufactureStockList extends AbstractListPlugin {
    /**
     * Most rows batch maintain accepts at once, read from a system property; Integer.getInteger
     * falls back to 2000 when the property is absent or not a number.
     */
    private static final int LIMIT = Integer.getInteger("mmc.batchmaintain.stock.limit", 2000).intValue();
    public static final String MPDM_BATCHMAINTAIN_VIEW_C = "mpdm_batchmaintain_view_c";
    public static final String CONTENT = "content";
    private static Log logger = LogFactory.getLog(ManufactureStockList.class);
    private static final String BILLLISTAP = "billlistap";
    private static final String UPDATE_STOCK_OP_KEY = "updatestock";
    private static final String UPDATE_STOCK_OPEN = "updatestockopendialog";
    private static final String UPDATE_STOCK_FORM_ID = "pom_updatestock_dialog";
    private static final String BATCH_MAINTAIN = "batchmaintain";
    private static final String BATCH_MAINTAIN_FORM = "pom_stockbatchmaintain";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // The lock check is on unless the property is set to something other than "true", compared
        // case-insensitively by Boolean.parseBoolean.
        String lockEnabled = System.getProperty("mmc.batchmaintain.saveuser.lock", "true");
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        // Defaults to the manufacturing stock entity; a list view with a non-empty bill form id
        // supplies the entity to check instead.
        String entityName = "pom_mftstock";
        if ((getView() instanceof AbstractListView) && StringUtils.isNotEmpty(((AbstractListView) getView()).getBillFormId())) {
            entityName = ((AbstractListView) getView()).getBillFormId();
        }
        // Only a click on the bill number of a row with a primary key and status "A" is checked;
        // any other click keeps its normal navigation.
        if (Boolean.parseBoolean(lockEnabled) && "billno".equals(event.getFieldName()) && currentRow != null && currentRow.getPrimaryKeyValue() != null && "A".equals(currentRow.getBillStatus())) {
            StringBuilder errMsg = new StringBuilder();
            // The helper writes its text into errMsg. When it returns true, the default navigation
            // is cancelled and that text goes to a modal form through the "content" custom
            // parameter.
            boolean sameUserLocked = BatchMaintainHelper.checkLockedForSameUser(getView().getPageId(), entityName, String.valueOf(currentRow.getPrimaryKeyValue()), errMsg);
            if (sameUserLocked) {
                e.setCancel(true);
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mpdm_batchmaintain_view_c");
                fsp.setCustomParam(CONTENT, errMsg.toString());
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(fsp);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes to clicks on the "bar_dealbiz" toolbar so that itemClick receives them.
        addItemClickListeners(new String[]{"bar_dealbiz"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (StringUtils.equals(UPDATE_STOCK_OPEN, evt.getItemKey())) {
            // The update-stock dialog needs at least one selected row; with none, only a tip is
            // shown and no dialog opens.
            if (selects == null || selects.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ManufactureStockList_7", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pom_updatestock_dialog");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }

    @Override
    public void initialize() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // A caller that passes "isshowtoolbarap" = "no" gets the list without its filter container
        // and toolbar.
        if (null != isshowtoolbarap && "no".equals(isshowtoolbarap)) {
            getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            getView().setVisible(Boolean.FALSE, new String[]{"toolbarap"});
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        // When opened with "istmctracebillop" = "yes", the common filter columns are emptied, so
        // the list shows no common filters.
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            commonFilterColumns.clear();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // A list row can stand for one entry, so the same bill can be selected many times. Primary
        // keys are de-duplicated before loading, and each bill is then checked once.
        if ("change".equals(key) || "omchange".equals(key)) {
            List<Object> stockidList = new ArrayList<>();
            for (int i = 0; i < selects.size(); i++) {
                Object stockid = selects.get(i).getPrimaryKeyValue();
                if (!stockidList.contains(stockid)) {
                    stockidList.add(stockid);
                }
            }
            QFilter[] stockidfilter = {new QFilter("id", "in", stockidList)};
            DynamicObject[] stocks = null;
            // "change" reads manufacturing stock bills and "omchange" reads outsourcing component
            // lists, with the same field set.
            if ("change".equals(key)) {
                stocks = BusinessDataServiceHelper.load("pom_mftstock", "billno,transactiontypeid,ischanged,orderentryid,billstatus", stockidfilter);
            } else {
                stocks = BusinessDataServiceHelper.load("om_componentlist", "billno,transactiontypeid,ischanged,orderentryid,billstatus", stockidfilter);
            }
            StringBuilder err = new StringBuilder();
            if (stocks != null) {
                for (int i2 = 0; i2 < stocks.length; i2++) {
                    err.append(changeaddva(stocks[i2], key));
                }
            }
            // Errors from all bills are shown together in one message, and one failing bill
            // cancels the whole operation.
            if (err.length() > 0) {
                getView().showMessage(ResManager.loadKDString("变更失败", "ManufactureStockList_0", "bd-mpdm-formplugin", new Object[0]), err.toString(), null);
                e.setCancel(true);
            }
        } else if ("submit".equals(key) && !StringUtils.equals("om_componentlist", billList.getEntityId())) {
            checkDemandDate(e);
        } else if (UPDATE_STOCK_OP_KEY.equals(key)) {
            OperateOption option = op.getOption();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Object expendBomTime = formShowParameter.getCustomParams().get("expendbomtime");
            // Passes the form's "expendbomtime" custom parameter to the operation as a string, or
            // null when the form was opened without it.
            option.setVariableValue("expendbomtime", expendBomTime != null ? expendBomTime.toString() : null);
        } else if (BATCH_MAINTAIN.equals(key)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pom_stockbatchmaintain");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // With no selection collection the form opens without ids; otherwise the checks below
            // must pass first.
            if (selects != null) {
                // For example, with the default limit of 2000, selecting 2001 rows shows the tip
                // and returns before the form is shown.
                if (selects.size() > LIMIT) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("最大批量维护数量为%s条，请重新选择。", "ManufactureStockList_71", "bd-mpdm-formplugin", new Object[0]), Integer.valueOf(LIMIT)));
                    return;
                }
                Set<Long> orgIds = new HashSet<>(2);
                Set<Long> headIds = new HashSet<>(selects.size());
                Set<Long> entryIds = new HashSet<>(selects.size());
                // Maps allowed bill status codes to display names. It starts with only "A", and an
                // extension plugin may change the map in place before the rows are checked against
                // it.
                Map<String, String> billStatus = new HashMap<>(4);
                billStatus.put("A", ResManager.loadKDString("暂存", "ManufactureStockList_75", "bd-mpdm-formplugin", new Object[0]));
                // extension plugins may adjust the bill statuses allowed for batch maintenance
                PluginProxy<IMftStockListBatchMaintainFilterMapper> extPlugin = PluginProxy.create(null, IMftStockListBatchMaintainFilterMapper.class, "POM_MFTSTOCK_BATCHMAINTAIN_BILLSTATUSFILTER_EXT", null);
                extPlugin.callReplace(mapper -> {
                    mapper.changeBatchMaintainBillStatus(billStatus);
                    return null;
                });
                for (ListSelectedRow listSelectedRow : selects) {
                    // Stops at the first row whose status is not a key of the map, naming that
                    // bill and listing the allowed status names.
                    if (!billStatus.containsKey(listSelectedRow.getBillStatus())) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("单据%1$s状态不为%2$s，请重新选择。", "ManufactureStockList_72", "bd-mpdm-formplugin", new Object[0]), listSelectedRow.getBillNo(), billStatus.values()));
                        return;
                    }
                    Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
                    // Rows without an entry key add nothing to any id set, so they also play no
                    // part in the organization check.
                    if (null != pkValue) {
                        entryIds.add(Long.parseLong(pkValue.toString()));
                        headIds.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
                        orgIds.add(listSelectedRow.getMainOrgId());
                    }
                }
                // All counted rows must share one main organization, because the form receives a
                // single org_id.
                if (orgIds.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("生产组织不一致，请重新选择。", "ManufactureStockList_73", "bd-mpdm-formplugin", new Object[0]));
                    return;
                }
                // Ids are passed as comma-joined strings; for example, heads 1001 and 1002 give
                // "1001,1002", in the set's iteration order.
                fsp.setCustomParam("head_ids", headIds.stream().map(Object::toString).collect(Collectors.joining(",")));
                fsp.setCustomParam("entry_ids", entryIds.stream().map(Object::toString).collect(Collectors.joining(",")));
                // org_id is null when no selected row carried an entry key.
                fsp.setCustomParam("org_id", orgIds.size() == 0 ? null : orgIds.iterator().next().toString());
            }
            getView().showForm(fsp);
        }
    }

    private void checkDemandDate(BeforeDoOperationEventArgs e) {
        FormOperate source = (FormOperate) e.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        // The resubmit from confirmCallBack carries "afterconfirm", so the check is skipped and
        // submit goes ahead.
        if (source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            return;
        }
        Long startdate = Long.valueOf(System.currentTimeMillis());
        logger.info("组件清单列表提交：开始检查需求日期");
        BillList billList = (BillList) getView().getControl("billlistap");
        String entityName = billList.getEntityId();
        List<Integer> demanddateList = new ArrayList<>();
        List<Integer> demandDateNullList = new ArrayList<>();
        int i = 0;
        ListSelectedRowCollection selectsOld = billList.getSelectedRows();
        ListSelectedRowCollection selects = new ListSelectedRowCollection();
        // keep one selected row per bill
        while (i < selectsOld.size()) {
            int numLabel = 0;
            int j = 0;
            while (true) {
                if (j >= selects.size()) {
                    break;
                } else if (selects.get(j).getPrimaryKeyValue().equals(selectsOld.get(i).getPrimaryKeyValue())) {
                    numLabel = 1;
                    break;
                } else {
                    j++;
                }
            }
            if (numLabel == 0) {
                selects.add(selectsOld.get(i));
            }
            i++;
        }
        // The outsourcing component-list variant leaves here, with nothing loaded, changed or
        // confirmed.
        if (StringUtils.equals(entityName, "om_xxcomponentlist")) {
            return;
        }
        StringBuilder errMsg = new StringBuilder();
        List<String> errMsgList = new ArrayList<>();
        List<String> errMsgDateNullList = new ArrayList<>();
        logger.info("组件清单列表提交：开始查询组件清单，总耗时" + (System.currentTimeMillis() - startdate.longValue()) + "ms");
        Map<Object, DynamicObject> stockMap = loadStockMap(selects, entityName);
        logger.info("组件清单列表提交：结束查询组件清单，总耗时" + (System.currentTimeMillis() - startdate.longValue()) + "ms");
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int i2 = 0; i2 < selects.size(); i2++) {
            // The row-number lists are cleared for each bill, so the numbers reported apply only
            // to that bill.
            demanddateList.clear();
            demandDateNullList.clear();
            DynamicObject obj = stockMap.get(selects.get(i2).getPrimaryKeyValue());
            // Only bills that were found and have status "A" are examined; others are left as
            // loaded.
            if (obj != null && "A".equals(obj.getString("billstatus"))) {
                DynamicObjectCollection stockCol = obj.getDynamicObjectCollection("stockentry");
                for (int j2 = 0; j2 < stockCol.size(); j2++) {
                    DynamicObject stockDym = stockCol.get(j2);
                    Date demanddate = stockDym.getDate("demanddate");
                    // The order entry comes from the bill head, except for pom_xmftstock, where
                    // each stock entry names its own order entry.
                    DynamicObject orderdym = obj.getDynamicObject("orderentryid");
                    if (StringUtils.equals(entityName, "pom_xmftstock")) {
                        orderdym = stockDym.getDynamicObject("entryorderentryid");
                    } else if (StringUtils.equals(entityName, "pom_mftstock")) {
                        orderdym = obj.getDynamicObject("orderentryid");
                    }
                    if (orderdym != null) {
                        // A missing planned start or end time is taken as the current time.
                        Date planendtime = orderdym.getDate("planendtime") == null ? TimeServiceHelper.now() : orderdym.getDate("planendtime");
                        Date planbeginime = orderdym.getDate("planbegintime") == null ? TimeServiceHelper.now() : orderdym.getDate("planbegintime");
                        // An empty demand date takes the planned start, and a date after the
                        // planned end is pulled back to it. For example, demand on the 10th with
                        // the plan ending on the 8th becomes the 8th.
                        if (demanddate == null) {
                            demanddate = planbeginime;
                        }
                        if (demanddate.after(planendtime)) {
                            demanddate = planendtime;
                        }
                        DynamicObject org = obj.getDynamicObject("org");
                        // calendarInfoMap is shared across all rows and bills and is handed to the
                        // calendar helper on every call.
                        Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
                        // Reported row numbers are 1-based. A null work date puts the row on the
                        // missing-calendar list, and a work date on a different day puts it on the
                        // non-workday list. Only a date that matches its work date is written back
                        // to the entry.
                        if (null == workDate) {
                            demandDateNullList.add(Integer.valueOf(j2 + 1));
                        } else if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                            demanddateList.add(Integer.valueOf(j2 + 1));
                        } else {
                            stockDym.set("demanddate", demanddate);
                        }
                    }
                }
                if (!demanddateList.isEmpty()) {
                    // Builds the bill number followed by the localized entry-row text, with row
                    // numbers joined by "、"; for example, rows 2 and 5 of a bill give its number
                    // plus "2、5".
                    String info = String.format(ResManager.loadKDString("分录第%1$s行", "ManufactureStockList_76", "bd-mpdm-formplugin", new Object[0]), Joiner.on("、").join(demanddateList));
                    errMsgList.add(obj.getString("billno") + info);
                }
                if (!demandDateNullList.isEmpty()) {
                    String info2 = String.format(ResManager.loadKDString("分录第%1$s行", "ManufactureStockList_76", "bd-mpdm-formplugin", new Object[0]), Joiner.on("、").join(demandDateNullList));
                    errMsgDateNullList.add(obj.getString("billno") + info2);
                }
            }
        }
        Collection<DynamicObject> values = stockMap.values();
        logger.info("组件清单列表提交：结束检查组件清单需求日期，总耗时" + (System.currentTimeMillis() - startdate.longValue()) + "ms");
        // Every loaded bill is saved, changed or not, before any confirm is shown. Adjusted dates
        // therefore stay saved even if the user then declines.
        SaveServiceHelper.update(values.toArray(new DynamicObject[values.size()]));
        logger.info("组件清单列表提交：结束更新组件清单，总耗时" + (System.currentTimeMillis() - startdate.longValue()) + "ms");
        List<String> infoList = new ArrayList<>(10);
        if (!errMsgDateNullList.isEmpty()) {
            String nullDateInfo = String.format(ResManager.loadKDString("以下单据%1$s未找到生产组织设置的生产日历或需求日期不在日历设置中日历的有效期范围内", "ManufactureStockList_78", "bd-mpdm-formplugin", new Object[0]), Joiner.on("，").join(errMsgDateNullList)) + "\n";
            infoList.add(nullDateInfo);
        }
        if (!errMsgList.isEmpty()) {
            String info3 = String.format(ResManager.loadKDString("以下单据%1$s的需求日期不在工作日内", "ManufactureStockList_79", "bd-mpdm-formplugin", new Object[0]), Joiner.on("，").join(errMsgList)) + "\n";
            infoList.add(info3);
        }
        // On any problem, both messages are merged into one yes/no question with callback id
        // "checkDemandDate", and this submit is cancelled; confirmCallBack decides whether it runs
        // again.
        if (!infoList.isEmpty() && !source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            String info4 = String.format(ResManager.loadKDString("%1$s，是否继续提交？", "ManufactureStockList_80", "bd-mpdm-formplugin", new Object[0]), Joiner.on("，").join(infoList));
            errMsg.append(info4);
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkDemandDate", this);
            getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
            e.setCancel(true);
        }
    }

    /**
     * Loads the given rows' bills with only the fields checkDemandDate reads, keyed by primary
     * key. pom_xmftstock also loads the per-entry order entry reference. Callers look rows up by
     * the list row's primary key value, so that value must equal the loaded bill's pk value.
     */
    private Map<Object, DynamicObject> loadStockMap(ListSelectedRowCollection selects, String entityName) {
        String selectPro = "billstatus,orderentryid,billno,org,stockentry.demanddate";
        if (StringUtils.equals(entityName, "pom_xmftstock")) {
            selectPro = "billstatus,orderentryid,billno,org,stockentry.demanddate,entryorderentryid";
        }
        // A set removes repeated keys before they go into the "in" filter.
        Set<Object> pks = new HashSet<>(selects.size());
        for (ListSelectedRow select : selects) {
            pks.add(select.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selectPro, new QFilter[]{new QFilter("id", "in", pks)});
        Map<Object, DynamicObject> stockMaps = new HashMap<>(load.length);
        for (DynamicObject stock : load) {
            stockMaps.put(stock.getPkValue(), stock);
        }
        return stockMaps;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Answering Yes reruns submit with "afterconfirm" = "true", which makes checkDemandDate
        // return at once. Any other answer leaves the original submit cancelled.
        if ("checkDemandDate".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                getView().invokeOperation("submit", operateOption);
            }
        }
    }

    /**
     * Returns one bill's error text, or an empty string when the bill may be changed. A missing
     * transaction type skips the type check. The message names outsourcing or production by the
     * type's entity name.
     */
    private String changeaddva(DynamicObject stock, String key) {
        StringBuilder err = new StringBuilder();
        DynamicObject tran = (DynamicObject) stock.get("transactiontypeid");
        if (tran != null) {
            boolean isStockChange = tran.getBoolean("isstockchange");
            if (!isStockChange) {
                if (StringUtils.equals("mpdm_transactout", tran.getDataEntityType().getName())) {
                    err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。", "ManufactureStockList_2", "bd-mpdm-formplugin", new Object[0]));
                } else {
                    err.append(ResManager.loadKDString("事务类型未启用生产组件清单变更。", "ManufactureStockList_3", "bd-mpdm-formplugin", new Object[0]));
                }
            }
        }
        // Only a manufacturing change checks the work order. It loads the order holding this entry
        // and, when the order is found, reads bizstatus from the entry resolved out of that
        // order's loaded tree entries. The status must be "A".
        if ("change".equals(key)) {
            DynamicObject orderentryid = (DynamicObject) stock.get("orderentryid");
            QFilter closestatus = new QFilter("treeentryentity.id", "=", orderentryid.getPkValue());
            DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pom_mftorder", "id,name,billno,treeentryentity,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus", new QFilter[]{closestatus});
            if (manuorder != null) {
                orderentryid = MPDMMftGenStocksUtils.getManuEntryByEntryID(manuorder, orderentryid.getPkValue().toString());
            }
            String bizstatus = orderentryid.getString("bizstatus");
            if (!"A".equals(bizstatus)) {
                err.append(ResManager.loadKDString("生产工单业务状态不是“正常”。", "ManufactureStockList_5", "bd-mpdm-formplugin", new Object[0]));
            }
        }
        String billstatus = (String) stock.get("billstatus");
        // Every change needs the bill in status "C", whatever the operation key.
        if (!"C".equals(billstatus)) {
            err.append(ResManager.loadKDString("单据未审核。", "ManufactureStockList_6", "bd-mpdm-formplugin", new Object[0]));
        }
        // Errors are prefixed with the bill number and ended with CRLF, so the combined message in
        // beforeDoOperation lists one bill per line.
        if (err.length() > 0) {
            err.insert(0, stock.getString("billno"));
            err.append("\r\n");
        }
        return err.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Loads each selected row's order id one at a time and collects each id once.
        if ("trackorder".equals(key)) {
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            List<Long> orderidList = new ArrayList<>();
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                Object stockid = row.getPrimaryKeyValue();
                DynamicObject stock = BusinessDataServiceHelper.loadSingle(stockid, billList.getEntityId(), "orderid");
                if (!orderidList.contains(Long.valueOf(Long.parseLong(stock.getString("orderid"))))) {
                    orderidList.add(Long.valueOf(Long.parseLong(stock.getString("orderid"))));
                }
            }
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            QFilter orderidqfilter = new QFilter("id", "in", orderidList);
            qfilterList.add(orderidqfilter);
            // One order opens its bill form directly; several open the order list filtered to
            // those ids. The order entity is derived from the list's stock entity.
            if (orderidList.size() == 1) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(EntityNameUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, billList.getEntityId()), orderidList.get(0));
                getView().showForm(showParameter);
            } else {
                ListShowParameter showParameter2 = ManuFactureTraceUtils.createShowParam(EntityNameUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, billList.getEntityId()), qfilterList);
                getView().showForm(showParameter2);
            }
        }
        // Reloads the list after these operations so that it shows the data they changed.
        if (UPDATE_STOCK_OP_KEY.equals(key) || "invrefresh".equals(key)) {
            BillList billList2 = (BillList) getView().getControl("billlistap");
            billList2.refresh();
        }
    }
}
