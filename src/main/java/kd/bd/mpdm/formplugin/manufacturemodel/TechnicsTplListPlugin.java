/*
 * Serves a list of bills whose entity id decides between repair (sfc_mromanuftech) and production
 * bill types, and vets list operations before they run. Custom show parameters can hide the
 * toolbar and filter panel or clear quick filters, and a toolbar item opens a modal route-sync
 * dialog. Before every operation beforeDoOperation writes the derived order, order-name and stock
 * bill types into the operation option, then checkIsBizOperation validates by operate key. For
 * "submit", a plan-date warning cancels the run and asks for confirmation, and confirmCallBack
 * re-invokes submit with "afterconfirm" set so the second pass goes through. After every operation
 * the list is refreshed.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.utils.CheckPlanDateUtil;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TechnicsTplListPlugin extends AbstractListPlugin {
    /**
     * Key of the list control; every method that needs the list or its selected rows or entity id
     * looks it up by this key.
     */
    protected static final String BILLLISTAP = "billlistap";
    protected static final String ROUTE_SYNC_OPEN = "syncProcessrouteDialog";
    protected static final String ROUTE_SYNC_FORM_ID = "sfc_manftch_route_dialog";
    /**
     * Custom parameter read from the list's show parameter and forwarded under the same key as an
     * option variable for the synchronization operation.
     */
    protected static final  String EXPEND_TIME = "expandtime";
    private static final Log logger = LogFactory.getLog(TechnicsTplListPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        //当isshowtoolbarap为no时，隐藏过滤面板和工具栏
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isshowtoolbarap = (String)formShowParameter.getCustomParam("isshowtoolbarap");
        // Only the exact value "no" hides the filter panel and toolbar; an absent parameter or any
        // other value leaves both visible.
        if(null != isshowtoolbarap && "no".equals(isshowtoolbarap)){
            getView().setVisible(false, "filtercontainerap");
            getView().setVisible(false, "toolbarap");
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("bar_dealbiz");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if(StringUtils.equals(ROUTE_SYNC_OPEN, evt.getItemKey())) {
            // The dialog opens only when at least one row is selected; with no selection the click
            // does nothing and shows no message.
            if (selects != null && selects.size() > 0) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(ROUTE_SYNC_FORM_ID);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(fsp);
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //不显示快捷过滤项，跟单现场录入列表
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String)formShowParameter.getCustomParam("istmctracebillop");
        // When the list is opened with istmctracebillop set to "yes", clearing the common filter
        // columns leaves no quick filter items.
        if(null != isshowtoolbarap && "yes".equals(isshowtoolbarap)){
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            commonFilterColumns.clear();

        }
    }


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        FormOperate operate = (FormOperate)args.getSource();
        // These three variables are set for every operation, whatever its key, so operation-side
        // code can tell repair bill types from production ones.
        operate.getOption().setVariableValue("orderBillType", getOrderBillType());
        operate.getOption().setVariableValue("orderBillName", getOrderBillName());
        operate.getOption().setVariableValue("stockBillType", getStockBillType());
        //将选中的工序分录主键保存在operateOption中
        if("donothing".equalsIgnoreCase(operate.getType())) {
            ListSelectedRowCollection rowCollection = args.getListSelectedData();
            List<Object> message = new ArrayList<>(rowCollection.size());
            for (ListSelectedRow listSelectedRow : rowCollection) {
                if ("oprentryentity".equals(listSelectedRow.getEntryEntityKey())) {
                    message.add(listSelectedRow.getEntryPrimaryKeyValue());
                }
            }
            operate.getOption().setVariableValue("operateOption", JSON.toJSONString(message));
        }
        // Validation runs after the option variables are set, so a cancelled operation has them
        // set too.
        this.checkIsBizOperation(args, key);
        if("donothing_synchronization".equals(key)){
            OperateOption option = operate.getOption();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Object expendBomTime = formShowParameter.getCustomParams().get(EXPEND_TIME);
            // A missing expandtime parameter is passed on as null; otherwise its string form is
            // passed.
            option.setVariableValue(EXPEND_TIME, expendBomTime != null ? expendBomTime.toString() : null);
        }
    }


    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Both branches refresh the same list control, so every completed operation reloads the
        // list, including failed or cancelled ones that still reach this event.
        super.afterDoOperation(e);
        //刷新列表
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        if("donothing_synchronization".equals(key)) {
            BillList list = (BillList) this.getControl(BILLLISTAP);
            list.refresh();
        }
        BillList list = (BillList) this.getControl(BILLLISTAP);
        list.refresh();
    }


    /**
     * Cancels the operation through args when validation fails. Only "selectorder" fills the
     * returned error text; "submit" shows its own messages and either returns or falls through
     * with errors still empty.
     */
    private void checkIsBizOperation(BeforeDoOperationEventArgs args, String operateKey) {
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        StringBuilder errors = new StringBuilder();
        switch(operateKey) {
            case "selectorder":
                errors = validSelectOrder(billList, selects, args);
                break;
            case "submit":
                List<StringBuilder> messages = new ArrayList(10);
                List<String> errorsMsg = new ArrayList<>();
                // Selected primary keys are collected into a set so that duplicate rows from the
                // same bill are loaded once, in a single query that reads only the fields from
                // selectProperties.
                Set<Object> billPks = new HashSet(selects.size());

                int i;
                for(i = 0; i < selects.size(); ++i) {
                    billPks.add(selects.get(i).getPrimaryKeyValue());
                }
                QFilter qFilter = new QFilter("id", "in", billPks);
                DynamicObject[] load = BusinessDataServiceHelper.load(billList.getEntityId(), selectProperties(), new QFilter[]{qFilter});
                for(i = 0; i < load.length; ++i) {
                    DynamicObject obj = load[i];
                    DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("oprentryentity");
                    // Bills whose status is "B" or "C" are skipped entirely; every other status
                    // has its operation entries checked.
                    if (!"B".equals(obj.get("billstatus")) && !"C".equals(obj.get("billstatus"))) {
                        for (int idx = 0; idx < dynamicObjectCollection.size(); idx++) {
                            DynamicObject dynamicObject = dynamicObjectCollection.get(idx);
                            DynamicObject dept = dynamicObject.getDynamicObject("oprorg");
                            if (dept == null) {
                                // The row number is the entry's position within the bill.
                                String info = String.format(ResManager.loadKDString("第%1$s行分录的生产组织为空。", "TechnicsTplListPlugin_14", "bd-mpdm-formplugin", new Object[0]), idx + 1) + "\n";
                                // Each entry without a production organization adds one message,
                                // so all missing rows across all loaded bills are collected before
                                // anything is shown.
                                errorsMsg.add(info);
                                args.setCancel(true);
                            }
                        }
                        // Plan-date checking runs per bill on the same entry collection; only a
                        // non-empty result is queued for confirmation.
                        StringBuilder planDate = CheckPlanDateUtil.checkPlanDate(dynamicObjectCollection, null, null);
                        if (planDate.length() > 0) {
                            messages.add(planDate);
                        }
                    }
                }
                // Organization errors take priority: each is shown, submit is cancelled and the
                // method returns before any plan-date confirmation is offered.
                if (!errorsMsg.isEmpty()){
                    for (String string : errorsMsg) {
                        getView().showMessage(string);
                    }
                    args.setCancel(true);
                    return;
                }
                if (messages.size() > 0) {
                    FormOperate source = (FormOperate)args.getSource();
                    RefObject<String> afterConfirm = new RefObject();

                    //只能弹出一次确认框，循环实质只执行一次
                    for(int i1 = 0;i1 < messages.size(); ++i1) {

                        // On the first submit the option has no "afterconfirm" variable, so the
                        // confirm box is shown and submit is cancelled. When confirmCallBack
                        // re-invokes submit, the variable is present, the loop finds nothing to
                        // stop, and submit proceeds.
                        if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                            // The text is the list's toString with its first character (the
                            // opening bracket) and its last two characters removed.
                            this.getView().showConfirm(messages.toString().substring(1, messages.toString().length() - 2), MessageBoxOptions.YesNo,listener);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // A non-empty error text cancels the operation and shows the collected messages in one
        // box.
        if (errors.length() != 0) {
            args.setCancel(true);
            this.getView().showMessage(errors.toString());
        }
    }

    /**
     * Replaces the passed-in selection with the operation's selected data. It checks each selected
     * bill still exists and collects its mftentryseq ids, then loads the matching orders and opens
     * them. Orders are opened even when some rows failed the existence check, and the returned
     * errors are shown and cancel the operation in the caller.
     */
    private StringBuilder validSelectOrder(BillList billList, ListSelectedRowCollection selects, BeforeDoOperationEventArgs args) {
        List<Object> numberList = new ArrayList();
        StringBuilder errors = new StringBuilder();
        selects = args.getListSelectedData();

        for(int i = 0; i < selects.size(); ++i) {
            Object billPK = selects.get(i).getPrimaryKeyValue();
            QFilter qfilter = new QFilter("id", "=", billPK);
            DynamicObjectCollection col = QueryServiceHelper.query(billList.getEntityId(), "id", new QFilter[]{qfilter}, "id");
            // An empty query result means the bill was deleted since the list was loaded; the
            // message is appended once per such row.
            if (col.size() == 0) {
                String info = ResManager.loadKDString("选中数据发生改变,请刷新后再操作。","TechnicsTplListPlugin_13",  "bd-mpdm-formplugin",new Object[0]) + "\n";
                errors.append(info);
            } else {
                DynamicObject technicsBill = BusinessDataServiceHelper.loadSingle(billPK, billList.getEntityId(), "id,mftentryseq.id,org.id");
                // An empty string from mftentryseq.id is treated as no linked sequence, and that
                // bill adds nothing to the filter list.
                if(!"".equals(technicsBill.getString("mftentryseq.id"))){
                    numberList.add(technicsBill.getLong("mftentryseq.id"));
                }
            }

        }
        ArrayList<QFilter> qfilterList = new ArrayList();
        QFilter qfilter = new QFilter("treeentryentity.id", "in", numberList);
        qfilterList.add(qfilter);

        // Orders are found by their tree entry id matching the collected ids; if no bill
        // contributed an id, the "in" filter has an empty list.
        DynamicObject[] mftorders = BusinessDataServiceHelper.load(getOrderBillType(), "id", new QFilter[]{qfilter});

        // For example, no match cancels with a "no source order" message, exactly one match opens
        // that order bill directly, and two or more open a list filtered by the same condition.
        if (mftorders.length == 0) {
            this.getView().showMessage(ResManager.loadKDString("没有来源生产工单。", "TechnicsTplListPlugin_7", "bd-mpdm-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (mftorders.length == 1) {
            FormShowParameter fsp = ManuFactureTraceUtils.createBillShowParam(getOrderBillType(), mftorders[0].getPkValue());
            this.getView().showForm(fsp);
        } else {
            FormShowParameter fsp = ManuFactureTraceUtils.createShowParam(getOrderBillType(), qfilterList);
            this.getView().showForm(fsp);
        }
        return errors;
    }

    /**
     * Any entity id other than sfc_mromanuftech falls back to the production order type.
     */
    protected String getOrderBillType() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        //检修的
        if ("sfc_mromanuftech".equals(billList.getEntityId())) {
            return "pom_mroorder";
        } else {
           return "pom_mftorder";
        }

    }

    protected String getOrderBillName() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        //检修的
        if ("sfc_mromanuftech".equals(billList.getEntityId())) {
            return ResManager.loadKDString("检修工单", "TechnicsTplListPlugin_9",
                    "bd-mpdm-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("生产工单", "TechnicsTplListPlugin_8",
                    "bd-mpdm-formplugin", new Object[0]);
        }
    }
    /**
     * Chosen by the same entity-id test as the order type, so the stock type always matches the
     * order type for a given list.
     */
    protected String getStockBillType() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        //检修的
        if ("sfc_mromanuftech".equals(billList.getEntityId())) {
            return "pom_mrostock";
        } else {
            return "pom_mftstock";
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("checkPlanDate".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a Yes answer re-runs submit with a new option carrying "afterconfirm"; No or
            // closing the box leaves the earlier cancel in place.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        }

    }

    /**
     * Builds the comma-separated field list (ending with a trailing comma) for the submit check.
     * oprorg is read by the null-organization test; the work center, workshop, plan begin and
     * finish times and operation number are loaded into the entry collection that is passed to the
     * plan-date check.
     */
    private static String selectProperties() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id,");
        strBuilder.append("billstatus,");
        strBuilder.append("oprentryentity").append('.').append("oprorg").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprworkcenter").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprworkshop").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprno").append(',');

        return strBuilder.toString();
    }
}
