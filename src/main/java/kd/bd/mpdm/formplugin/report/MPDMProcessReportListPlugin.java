/*
 * Adds charge-against (reversal) and backflush handling to a list of production report bills.
 * beforeDoOperation checks the selection for each operation key and hands entry ids to the
 * operation through option variables. For backflushout it reads the selected bills and opens a new
 * bill form for their numbers and their single organization. After a successful chargeagainst,
 * afterDoOperation opens a modal dialog for the first selected entry. The dialog's return data
 * reaches closedCallBack, which checks the dates and starts the reversal, so the list selection
 * must stay unchanged while the dialog is open.
 */
package kd.bd.mpdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产订单汇报单
 * 扩展包含工序汇报单，支持倒冲和倒冲冲销
 */
public class MPDMProcessReportListPlugin extends AbstractListPlugin {
    /**
     * Key of the list control; afterDoOperation and closedCallBack both read the selected rows
     * from it.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Only the keys are ever read, through containsKey: the backflushout and unbackflush branches
     * do nothing for a bill form that is not listed here.
     */
    public static Map<String, String> entityMap = new HashMap<>();
    static{
        entityMap.put("sfc_processreportbill","sfc_processreportbill");
        entityMap.put("pom_mftorderreport","pom_mftorderreport");
        entityMap.put("prop_processreportbill","prop_processreportbill");
        entityMap.put("prop_mftorderreport","prop_mftorderreport");
    }

    /**
     * 打开冲销页面
     */
    private void opCaPage(String seq, String formid) {

        // The seq argument is the selected entry's primary key, not its sequence number; the
        // dialog returns it as "entrySeq", and closedCallBack turns it into the seq.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formid);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entrySeq", seq);
        // The action id set here is the one closedCallBack matches; if the two differ, closing the
        // dialog does nothing.
        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "chargeagainstCallback"));

        getView().showForm(parameter);

    }

    /**
     * 冲销完成后判断回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        // Data closed with no return data is ignored, so cancelling the dialog starts no reversal.
        if (object != null && "chargeagainstCallback".equals(actionId)) {
            JSONObject returnData = (JSONObject) object;
            String entrySeq = returnData.getString("entrySeq");
            String reason = returnData.getString("careason");
            Date caDate = returnData.getDate("cadate");
            Date cabookdate = returnData.getDate("cabookdate");
            // Both dates are required and are checked in order, so when both are empty only the
            // missing charge-against date is reported.
            if (caDate == null) {
                throw new KDBizException(ResManager.loadKDString("请填写“冲销日期”。",
                        "MPDMProcessReportListPlugin_0", "bd-mpdm-formplugin",
                        new Object[0]));
            }
            if (cabookdate == null) {
                throw new KDBizException(ResManager.loadKDString("请填写“记账日期”。",
                        "MPDMProcessReportListPlugin_5", "bd-mpdm-formplugin",
                        new Object[0]));
            }

            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = billList.getSelectedRows();
            // The bill is reloaded from the first selected row's bill key, which assumes the list
            // selection has not changed since the dialog opened.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(selects.getPrimaryKeyValues()[0], billList.getBillFormId());

            Date reportdate = srcBill.getDate("reportdate");
            Date bookdate = srcBill.getDate("bookdate");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The report date is cut to a date without time before the compare, but bookdate below
            // is compared as stored. before() is strict, so a bookkeeping date equal to the limit
            // passes.
            if (null != reportdate && cabookdate.before(DateUtils.getShortDate(reportdate))) {
                throw new KDBizException(ResManager.loadKDString("记账日期不能在源单日期之前。",
                        "MPDMProcessReportListPlugin_6", "bd-mpdm-formplugin",
                        new Object[0]));
            }
            if (null != bookdate && cabookdate.before(bookdate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前记账日期（%1$s）小于源单记账日期（%2$s），冲销失败，请修改记账日期。", "MPDMProcessReportListPlugin_11",
                        "bd-mpdm-formplugin", new Object[0]), sdf.format(cabookdate), sdf.format(bookdate)));
            }
            // The bookkeeping date may equal the charge-against date but may not come before it.
            if (cabookdate.before(caDate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前记账日期（%1$s）小于冲销日期（%2$s），冲销失败，请修改记账日期。", "MPDMProcessReportListPlugin_12",
                        "bd-mpdm-formplugin", new Object[0]), sdf.format(cabookdate), sdf.format(caDate)));
            }
            // The summary entry whose primary key matches the returned key gives its seq. If none
            // matches, the key string is passed on unchanged.
            DynamicObjectCollection objCols = srcBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : objCols) {
                if (sumentry.getPkValue().toString().equals(entrySeq)) {
                    entrySeq = sumentry.getString("seq");
                    break;
                }
            }
            // Runs the reversal itself; any exception it throws stops the code before the success
            // notice and the refresh.
            ChargeAgainstUtil.startCaService(srcBill, entrySeq, reason, caDate, cabookdate);
            getView().showSuccessNotification(ResManager.loadKDString("冲销完成。",
                    "MPDMProcessReportListPlugin_2", "bd-mpdm-formplugin", new Object[0]));
            billList.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        ListSelectedRowCollection selects = beforeDoOperationEventArgs.getListSelectedData();
        FormOperate formOperate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        String entityName = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // Operation keys not listed below pass through unchanged.
        switch (key){
            case "chargeagainst":
                // With no selection the branch returns without cancelling, so the operation still
                // runs.
                if (selects != null && selects.size() > 0) {
                    if (selects != null && selects.size() > 1) {
                        getView().showMessage(ResManager.loadKDString("此操作应用只支持单条分录。",
                                "MPDMProcessReportListPlugin_4",
                                "bd-mpdm-formplugin",
                                new Object[0]));
                        beforeDoOperationEventArgs.setCancel(true);
                        return;
                    }

                    FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
                    // The entry id goes to the operation as the option variable "entryid"; only
                    // single-row selections reach this line.
                    operate.getOption().setVariableValue("entryid", selects.get(0).getEntryPrimaryKeyValue().toString());
                } else {
                    return;
                }
                break;
            case "backflushout":
                if(entityMap.containsKey(entityName)){
                    // These are bill primary keys, so the query returns one row per selected bill
                    // and not per entry.
                    Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
                    QFilter qFilter = new QFilter("id","in",entryPrimaryKeyValues);
                    DataSet dataSet = null;
                    DataSet dataSetTemp = null;
                    try {
                        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "billno,billstatus,org",
                                new QFilter[]{qFilter}, null);
                        if (null != dataSet) {
                            //billstatus是单据状态
                            dataSetTemp = dataSet.copy();
                            List<String> billnos = new ArrayList<>(10);
                            Set<Long> proOrgSet = new HashSet<>(1);
                            while (dataSetTemp.hasNext()) {
                                Row row = dataSetTemp.next();
                                String billNo = row.getString("billno");
                                billnos.add(billNo);
                                long orgPkValue = row.getLong("org");
                                proOrgSet.add(orgPkValue);
                                // The Set ignores repeated rows from the same organization, so the
                                // operation is cancelled only when a second, different
                                // organization appears.
                                if (proOrgSet.size() > 1) {
                                    getView().showTipNotification(ResManager.loadKDString("不支持生产组织不同时，执行【倒冲领料】。",
                                            "MPDMProcessReportListPlugin_10", "bd-mpdm-formplugin", new Object[0]));
                                    beforeDoOperationEventArgs.setCancel(Boolean.TRUE);
                                    return;
                                }
                            }
                            // After these checks the operation is not cancelled, and a new bill
                            // form opens for the collected bill numbers and the one organization.
                            // The two prop_ forms get their parameters from a separate builder.
                            if (billnos.size() > 0 && proOrgSet.size() == 1) {
                                BillShowParameter showParameter = null;
                                if("prop_processreportbill".equals(entityName) || "prop_mftorderreport".equals(entityName)){
                                    showParameter = MftOrderReportTplUtils.createAddNewPropBillShowParam(billnos, proOrgSet.toArray()[0]);
                                }else{
                                    showParameter = MftOrderReportTplUtils.createAddNewBillShowParam(billnos, proOrgSet.toArray()[0]);
                                }
                                getView().showForm(showParameter);
                            }
                        }
                    } finally {
                        if (null != dataSet) {
                            dataSet.close();
                        }
                        if (null != dataSetTemp) {
                            dataSetTemp.close();
                        }
                    }
                }
                break;
            case "unbackflush":
                if(entityMap.containsKey(entityName)){
                List<Long> entryPks = new ArrayList<Long>(16);
                for(ListSelectedRow listSelectedRow : selects){
                    // Entry keys must be numeric, or Long.parseLong throws and stops the
                    // operation.
                    entryPks.add(Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString()));
                }
                String entryPksJsonString = SerializationUtils.toJsonString(entryPks);
                // The entry keys reach the operation as a JSON array of longs in the option
                // "unBackFlushEntryPks".
                formOperate.getOption().setVariableValue("unBackFlushEntryPks", entryPksJsonString);
                }
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The selection is read after the operation, and the first row supplies the entry key for
        // the dialog.
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("chargeagainst".equals(key)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess() && selects.size() > 0) {
                // On success, the charge-against dialog opens for the first selected entry; with
                // no selection none opens.
                opCaPage(selects.get(0).getEntryPrimaryKeyValue().toString(), "mpdm_changeagainst");
            }
        } else if ("audit".equals(key) || "unaudit".equals(key) || "updatebackflush".equals(key) || "unbackflush".equals(key)) {
            // The list is reloaded after these status-changing operations so the changed bills
            // show their current state.
            billList.refresh();
        }
    }

}
