package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组件清单：分录数量计算、倒冲、货主与界面控制
 *
 * Quantities of a component row: standard quantity = base × numerator / denominator × use ratio / 100,
 * where the base is the order entry's quantity for quantity type "A" (variable) and 1 for "B" (fixed);
 * demand quantity adds the loss by the loss formula ("A": standard × (1 + scrap rate %) + fixed scrap,
 * "B": standard / (1 − scrap rate %) + fixed scrap, none: no loss); the over-issue limits are demand ×
 * (1 ± limit %) under over-issue control "B", else the demand itself; unissued = demand − issued +
 * returned; sendable = unissued, plus the over-issue allowance under control "B".
 */
public class MPDMMftGenStocksUtils {
    private static final String STOCK_ENTRY = "stockentry";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final int QTY_SCALE = 4;

    /** The header mirror of each row quantity the recalculation writes. */
    private static final String[][] QTY_MIRRORS = {
        {"standqty", "standqtyfield_qty"}, {"demandqty", "demandqtyfield"},
        {"extraratioqty", "extraratioqtyfield"}, {"lackraitioqty", "lackraitioqtyfield"},
    };

    /**
     * Recomputes a row's quantities after one of their inputs (key) changed; the mirrors follow when the
     * row is the one shown (row == sel).
     */
    public static void change4qtyRes(String key, BigDecimal newValue, IDataModel model, int row, int sel, IFormView view) {
        DynamicObject stockRow = rowOf(model, row);
        BigDecimal standqty = calStandQty(model, stockRow, row);
        model.setValue("standqty", standqty, row);
        model.setValue("demandqty", calDemandQty(stockRow, standqty), row);
        if ("B".equals(stockRow.getString("overissuecontrl"))) {
            calHighQty(row, model, view, false);
            calLowQty(row, model, view, false);
        } else {
            model.setValue("extraratioqty", stockRow.getBigDecimal("demandqty"), row);
            model.setValue("lackraitioqty", stockRow.getBigDecimal("demandqty"), row);
        }
        model.setValue("unissueqty", aculUnSendQty(stockRow), row);
        aculCanSendQty(row, model, row == sel);
        if (row == sel) {
            for (String[] mirror : QTY_MIRRORS) {
                model.setValue(mirror[1], stockRow.get(mirror[0]));
            }
        }
    }

    /** The rows of the component list's entry, or of a batch form's, whichever the model has. */
    private static DynamicObject rowOf(IDataModel model, int row) {
        String entry = model.getDataEntityType().getProperty(STOCK_ENTRY) != null ? STOCK_ENTRY : "entryentity";
        return model.getEntryRowEntity(entry, row);
    }

    private static BigDecimal calStandQty(IDataModel model, DynamicObject stockRow, int row) {
        BigDecimal denominator = stockRow.getBigDecimal("qtydenominator");
        if (denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal base = BigDecimal.ONE;
        if (!"B".equals(stockRow.getString("qtytype"))) {
            DynamicObject orderEntry = getOrderEntry(model, row);
            base = orderEntry == null ? BigDecimal.ZERO : orderEntry.getBigDecimal("qty");
        }
        return base.multiply(stockRow.getBigDecimal("qtynumerator")).multiply(stockRow.getBigDecimal("useratio"))
                .divide(denominator.multiply(HUNDRED), QTY_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal calDemandQty(DynamicObject stockRow, BigDecimal standqty) {
        String formula = stockRow.getString("wastagerateformula");
        BigDecimal rate = stockRow.getBigDecimal("scraprate").divide(HUNDRED, QTY_SCALE + 2, RoundingMode.HALF_UP);
        BigDecimal fixscrap = stockRow.getBigDecimal("fixscrap");
        if ("A".equals(formula)) {
            return standqty.multiply(BigDecimal.ONE.add(rate)).add(fixscrap).setScale(QTY_SCALE, RoundingMode.HALF_UP);
        }
        if ("B".equals(formula) && rate.compareTo(BigDecimal.ONE) < 0) {
            return standqty.divide(BigDecimal.ONE.subtract(rate), QTY_SCALE, RoundingMode.HALF_UP).add(fixscrap);
        }
        return standqty;
    }

    /**
     * The order entry a row's quantities follow: the row's own on a change bill, else the header's (a
     * batch form's row carries its bill's).
     */
    private static DynamicObject getOrderEntry(IDataModel model, int row) {
        if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
            return (DynamicObject) model.getValue("entryorderentryid", row);
        }
        return (DynamicObject) model.getValue("orderentryid", row);
    }

    /** The over-issue limit quantity from the limit %: demand × (1 + limit / 100). */
    public static void calHighQty(int row, IDataModel model, IFormView view, boolean isShow) {
        calLimitQty(row, model, "issinhighlimit", "extraratioqty", BigDecimal.ONE, isShow);
    }

    /** The under-issue limit quantity from the limit %: demand × (1 − limit / 100). */
    public static void calLowQty(int row, IDataModel model, IFormView view, boolean isShow) {
        calLimitQty(row, model, "issinlowlimit", "lackraitioqty", BigDecimal.ONE.negate(), isShow);
    }

    private static void calLimitQty(int row, IDataModel model, String limitKey, String qtyKey, BigDecimal sign, boolean isShow) {
        if (row < 0) {
            return;
        }
        DynamicObject stockRow = rowOf(model, row);
        BigDecimal rate = stockRow.getBigDecimal(limitKey).divide(HUNDRED, 4, RoundingMode.HALF_UP);
        BigDecimal qty = stockRow.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(rate.multiply(sign)));
        model.setValue(qtyKey, qty, row);
        if (isShow) {
            model.setValue(qtyKey + "field", qty);
        }
    }

    /** The over-issue limit % from the limit quantity: (quantity / demand − 1) × 100. */
    public static void calHighLimit(int row, IDataModel model, IFormView view) {
        calLimit(row, model, "issinhighlimit", "extraratioqty", BigDecimal.ONE);
    }

    /** The under-issue limit % from the limit quantity: (1 − quantity / demand) × 100. */
    public static void calLowLimit(int row, IDataModel model, IFormView view) {
        calLimit(row, model, "issinlowlimit", "lackraitioqty", BigDecimal.ONE.negate());
    }

    private static void calLimit(int row, IDataModel model, String limitKey, String qtyKey, BigDecimal sign) {
        if (row < 0) {
            return;
        }
        DynamicObject stockRow = rowOf(model, row);
        BigDecimal demand = stockRow.getBigDecimal("demandqty");
        BigDecimal limit = BigDecimal.ZERO;
        if (demand.signum() != 0) {
            limit = stockRow.getBigDecimal(qtyKey).divide(demand, QTY_SCALE + 2, RoundingMode.HALF_UP)
                    .subtract(BigDecimal.ONE).multiply(sign).multiply(HUNDRED).setScale(2, RoundingMode.HALF_UP);
        }
        model.setValue(limitKey, limit, row);
        model.setValue(limitKey + "field", limit);
    }

    /** Sendable quantity: the unissued quantity, plus the over-issue allowance under over-issue control "B". */
    public static void aculCanSendQty(int row, IDataModel model, boolean isShow) {
        if (row < 0) {
            return;
        }
        DynamicObject stockRow = rowOf(model, row);
        BigDecimal qty = stockRow.getBigDecimal("unissueqty");
        if ("B".equals(stockRow.getString("overissuecontrl"))) {
            qty = qty.add(stockRow.getBigDecimal("extraratioqty")).subtract(stockRow.getBigDecimal("demandqty"));
        }
        model.setValue("cansendqty", qty, row);
        if (isShow) {
            model.setValue("cansendqtyfield", qty);
        }
    }

    /** Unissued quantity: demand − issued + returned. */
    public static BigDecimal aculUnSendQty(DynamicObject stockRow) {
        return stockRow.getBigDecimal("demandqty").subtract(stockRow.getBigDecimal("actissueqty"))
                .add(stockRow.getBigDecimal("rejectedqty"));
    }

    /**
     * Used quantity: what the order entry's finished quantity (stocked in) consumes at the row's
     * standard rate (standard quantity / order quantity).
     */
    public static BigDecimal aculUseQty(DynamicObject stockRow, Object orderEntryPk, DynamicObject transactionType, String orderEntity) {
        String entry = "pm_om_purorderbill".equals(orderEntity) ? "billentry" : "treeentryentity";
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderEntity, entry + ".qty," + entry + ".stockqty",
                new QFilter[] {new QFilter(entry + ".id", "=", orderEntryPk)});
        DynamicObject orderEntry = order == null ? null : getManuEntryByEntryID(order, entry, orderEntryPk.toString());
        if (orderEntry == null || orderEntry.getBigDecimal("qty").signum() == 0) {
            return BigDecimal.ZERO;
        }
        return orderEntry.getBigDecimal("stockqty").multiply(stockRow.getBigDecimal("standqty"))
                .divide(orderEntry.getBigDecimal("qty"), QTY_SCALE, RoundingMode.HALF_UP);
    }

    /** Work in process: issued − returned − used. */
    public static BigDecimal aculWIPQty(DynamicObject stockRow) {
        return stockRow.getBigDecimal("actissueqty").subtract(stockRow.getBigDecimal("rejectedqty"))
                .subtract(stockRow.getBigDecimal("useqty"));
    }

    /**
     * Backflush ("A" never, "B" always, "C" by the issue) of a row: an always-backflushed row takes the
     * transaction type's backflush time when it has none, any other row has none. When the row is the
     * one shown, the backflush time mirror follows, editable for always-backflushed rows of production
     * transaction types.
     */
    public static void setbackflush(Object backflush, int row, IDataModel model, IFormView view, boolean isShow) {
        if (row < 0) {
            return;
        }
        DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid");
        boolean always = "B".equals(backflush);
        Object time = model.getValue("backflushtime", row);
        if (!always) {
            time = null;
        } else if ((time == null || "".equals(time)) && tran != null && tran.containsProperty("backflushtime")) {
            time = tran.get("backflushtime");
        }
        model.setValue("backflushtime", time, row);
        if (isShow && row == getSelectRow(view)) {
            model.setValue("backflushtimefield", time);
            boolean outsourcing = tran != null && "mpdm_transactout".equals(tran.getDataEntityType().getName());
            view.setEnable(always && !outsourcing, "backflushtimefield");
        }
    }

    private static int getSelectRow(IFormView view) {
        int[] rows = ((EntryGrid) view.getControl(STOCK_ENTRY)).getSelectRows();
        return rows.length == 0 ? -1 : rows[0];
    }

    /** The order's status on the component list (orderstatus), from the order the list belongs to. */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        String orderEntity = EntityNameUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, model.getDataEntityType().getName());
        Object orderId = model.getValue("orderid");
        if (orderEntity == null || orderId == null || "".equals(orderId)) {
            return;
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderEntity, "billstatus",
                new QFilter[] {new QFilter("id", "=", Long.parseLong(orderId.toString()))});
        if (order != null) {
            model.setValue("orderstatus", OrderStatusEnum.getName(order.getString("billstatus")));
            model.setDataChanged(false);
        }
    }

    /** The use ratio is typed on replacement rows only (rows with a plan under a parent); other rows derive it. */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        DynamicObjectCollection rows = model.getEntryEntity(STOCK_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            boolean child = row.getDynamicObject("replaceplan") != null && !"0".equals(row.getString("pid"));
            view.setEnable(child, i, "useratio");
        }
    }

    /**
     * The component and what follows from it are chosen only on rows in no replacement, neither expanded
     * from the BOM nor brought in by a routing jump.
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        DynamicObjectCollection rows = model.getEntryEntity(STOCK_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            boolean enable = row.getDynamicObject("replaceplan") == null && !row.getBoolean("isbomextend") && !row.getBoolean("isjumplevel");
            view.setEnable(enable, i, "materialid", "qtytype", "bomreversion", "entryconfiguredcode");
        }
    }

    /** The row of an order's product entry with the given pk, or null. */
    public static DynamicObject getManuEntryByEntryID(DynamicObject order, String entryId) {
        return getManuEntryByEntryID(order, "treeentryentity", entryId);
    }

    private static DynamicObject getManuEntryByEntryID(DynamicObject order, String entry, String entryId) {
        for (DynamicObject row : order.getDynamicObjectCollection(entry)) {
            if (String.valueOf(row.getPkValue()).equals(entryId)) {
                return row;
            }
        }
        return null;
    }

    /** The issue mode of a row from the material's manufacturing info (the same codes: A, B, C). */
    public static String getIssuemode(Object issuemode) {
        return issuemode == null ? "" : issuemode.toString();
    }

    /**
     * The owners a supply org keeps stock for: the accounting orgs (view 10) related to the inventory
     * org (view 05).
     */
    public static List<Object> getOwners(Long orgId) {
        return new ArrayList<>(OrgUnitServiceHelper.getFromOrgs("05", orgId, "10"));
    }

    /** A row without a supply org gets the component list's org. */
    public static void setStockEntryWarehouse(DynamicObject org, String entityName, IDataModel model, int row) {
        if (model.getValue("supplyorgid", row) == null && org != null) {
            model.setValue("supplyorgid", org.getPkValue(), row);
        }
    }
}
