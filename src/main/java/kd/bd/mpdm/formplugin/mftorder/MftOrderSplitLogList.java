/*
 * Turns clicks on the orderno and torderno hyperlinks of the order split log list into opening the
 * source or target order bill in a new tab. The split log form id comes from the billFormId custom
 * parameter. The primary key of the clicked entry finds the log row, whose order reference fields
 * give the order id and, through their F7 type name, the order form to open. openOrderBillForm
 * cancels the default link action and checks that the order still exists before showing it.
 * filterContainerInit uses the useorgIdFilter parameter to replace the default organisation
 * filter.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 生产订单拆分日志列表超链接处理
 *
 *
 */
public class MftOrderSplitLogList extends AbstractListPlugin {

    public MftOrderSplitLogList() {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hlc = args.getHyperLinkClickEvent();

        // 查找父单据分录主键
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // The entry primary key of the clicked row identifies the log entry; without it there is
        // nothing to look up, so a business exception is raised.
        ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
        Object entryPk = lsr.getEntryPrimaryKeyValue();
        if (entryPk == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderSplitLogList_1",
                    "bd-mpdm-formplugin", new Object[0]));
        }
        // 查找原单据标识
        Object customParam = this.getView().getFormShowParameter().getCustomParam("billFormId");

        // Without a non-empty billFormId string, args is not cancelled and the click is left to
        // the list's default handling.
        if (customParam instanceof String && StringUtils.isNotEmpty(customParam.toString())) {
            String fieldName = hlc.getFieldName();
            // orderno opens the source order and torderno the target order; other hyperlink fields
            // are not handled here.
            if ("orderno".equals(fieldName)) {

                // 查找单据ID，单据分录ID
                DynamicObject splitLogEntity = BusinessDataServiceHelper.loadSingleFromCache(customParam.toString(),
                    "orderid, orderentryid", new QFilter[] {new QFilter("billentry.id", "=", entryPk)});

                // The filter matches on billentry.id, so orderid and orderentryid are read from
                // the bill that holds the clicked entry.
                Long orderid = splitLogEntity.getLong("orderid");
                this.openOrderBillForm(args, orderid, getOrderTypeByOrderF7(splitLogEntity.getDynamicObject("orderentryid")));
            } else if ("torderno".equals(fieldName)) {

                DynamicObject splitLogEntity =
                    BusinessDataServiceHelper.loadSingleFromCache(customParam.toString(),
                        "torderid, torderentryid, tomorderentryid, billentry",
                        new QFilter[] {new QFilter("billentry.id", "=", entryPk)});
                // The target fields sit on the entry, so the loaded entry rows are scanned for the
                // one whose id equals the clicked key.
                DynamicObject entryRow =
                    splitLogEntity.getDynamicObjectCollection("billentry").stream()
                        .filter(x -> entryPk.equals(x.getLong("id")))
                        .findFirst()
                        .get();
                Long orderid = entryRow.getLong("torderid");
                // 兼容目标是生产订单和委外订单
                DynamicObject torderentryid = entryRow.getDynamicObject("torderentryid");
                DynamicObject tomorderentryid = entryRow.getDynamicObject("tomorderentryid");
                // A production-order reference is tried first, then an outsourced one; with
                // neither, the empty order type makes openOrderBillForm report the order as
                // missing.
                if (null != torderentryid) {
                    openOrderBillForm(args, orderid, getOrderTypeByOrderF7(torderentryid));
                } else if (null != tomorderentryid) {
                    openOrderBillForm(args, orderid, getOrderTypeByOrderF7(tomorderentryid));
                } else {
                    openOrderBillForm(args, orderid, "");
                }

            }
        }
    }

    /**
     * Maps an order F7 type name to the bill form to open: pom_mftorder_f7 gives pom_mftorder,
     * om_mftorder_f7 gives om_mftorder, and any other name gives null.
     */
    private String getOrderTypeByOrderF7(DynamicObject orderF7Obj) {
        DynamicObjectType orderF7Type = orderF7Obj.getDynamicObjectType();
        String orderF7TypeName = orderF7Type.getName();
        String orderType = null;

        switch (orderF7TypeName) {
            case "pom_mftorder_f7":
                orderType = "pom_mftorder";
                break;
            case "om_mftorder_f7":
                orderType = "om_mftorder";
                break;
            default:
                break;
        }
        return orderType;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("billFormId");
        if (customParam instanceof String && StringUtils.isNotEmpty(customParam.toString())) {
            // 兼容生产订单和委外订单,生产组织过滤
            List<Object> produceOrgIdFilter = (List<Object>) formShowParameter.getCustomParam("useorgIdFilter");
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                // Only the org.name column is adjusted.
                if (!StringUtils.equals("org.name", fieldName)) {
                    continue;
                }

                // 默认值
                List<Object> defaultValues = filterColumn.getDefaultValues();
                // A column with no defaults is left alone, as is any column when no organisation
                // list was passed.
                if (!defaultValues.isEmpty() && null != produceOrgIdFilter) {
                    // 清除已有默认值后再设置
                    defaultValues.clear();
                    // Example: a list holding one id makes that id the only default; a list of two
                    // ids leaves the column with no default at all.
                    if (produceOrgIdFilter.size() == 1) {
                        String produceOrgId = produceOrgIdFilter.get(0).toString();
                        filterColumn.setDefaultValue(produceOrgId);
                    }
                }
            }
        }

    }


    private void openOrderBillForm(HyperLinkClickArgs args, Long orderid, String orderType) {
        // Cancelling first stops the list's own hyperlink handling, even when the order turns out
        // to be missing.
        args.setCancel(true);
        //存在判断
        DynamicObjectCollection order = null;
        // A null or empty order type skips the query, so order stays null and the missing-order
        // message is shown.
        if (StringUtils.isNotEmpty(orderType)) {
            order = QueryServiceHelper.query(orderType, "billno", new QFilter[]{new QFilter("id", "=", orderid)});
        }
        if (CollectionUtils.isEmpty(order)) {
            this.getView().showMessage(
                    ResManager.loadKDString("当前工单不存在，或已被删除。", "MftOrderSplitLogList_0", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(orderid);
        billShowParameter.setFormId(orderType);
        // The order opens in a new main tab, using its id and its form.
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

}
