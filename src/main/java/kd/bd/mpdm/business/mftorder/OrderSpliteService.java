package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Splitting order rows into new orders.
 */
public class OrderSpliteService {
    /** 按比例随拆分数量分出的分录数量 */
    private static final String[] QTY_FIELDS = {"qty", "baseqty", "planqty"};

    /**
     * The split bill of the plug-in's order form (pom_mftorder: pom_ordersplit, om_mftorder:
     * om_ordersplit), in a modal dialog that calls the plug-in back under the action id.
     */
    public static FormShowParameter splitOrderShowForm(String caption, IFormPlugin plugin, String actionId) {
        IFormView view = plugin.getView();
        String order = view.getEntityId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(order.substring(0, order.indexOf('_')) + "_ordersplit");
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }

    /**
     * Splits qty off an order's entry into a new order: a copy of the order holding a copy of that
     * entry, with the quantity and plan times given, and the source order and entry recorded on it.
     * The source entry keeps the rest; its quantities must exceed the split. Both orders are saved;
     * the new one, unsubmitted, is numbered after the source ("MO001-1", "MO001-2", ...).
     */
    public static DynamicObject splitOrder(SplitModel model, DynamicObject order, Object entryId, BigDecimal qty,
            Date planBegin, Date planEnd) {
        DynamicObject source = null;
        for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(entryId))) {
                source = row;
            }
        }
        String billNo = order.getString("billno");
        if (source == null || qty.compareTo(source.getBigDecimal("qty")) >= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("工单%1$s的分录数量不足，无法拆分。",
                    "OrderSpliteService_0", "bd-mpdm-business"), billNo));
        }
        DynamicObject newOrder = copyFields(order, new DynamicObject(order.getDynamicObjectType()));
        newOrder.set("billno", billNo + "-" + (countSplitOrders(model, billNo) + 1));
        newOrder.set("billstatus", "A");
        DynamicObject newRow = copyFields(source, newOrder.getDynamicObjectCollection("treeentryentity").addNew());
        newRow.set("pid", 0L);
        BigDecimal whole = source.getBigDecimal("qty");
        for (String field : QTY_FIELDS) {
            if (source.getDataEntityType().getProperty(field) != null) {
                BigDecimal part = source.getBigDecimal(field).multiply(qty).divide(whole, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                newRow.set(field, part);
                source.set(field, source.getBigDecimal(field).subtract(part));
            }
        }
        newRow.set("planbegintime", planBegin);
        newRow.set("planendtime", planEnd);
        newRow.set("srcsplitbillnumber", billNo);
        newRow.set(model.getSrcSeqField(), entryId);
        SaveServiceHelper.save(new DynamicObject[] {order, newOrder});
        return newOrder;
    }

    private static DynamicObject copyFields(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
        return to;
    }

    private static int countSplitOrders(SplitModel model, String billNo) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(model.getOrderEntity(), "id",
                new QFilter[] {new QFilter("treeentryentity.srcsplitbillnumber", "=", billNo)})) {
            ids.add(row.get("id"));
        }
        return ids.size();
    }
}
