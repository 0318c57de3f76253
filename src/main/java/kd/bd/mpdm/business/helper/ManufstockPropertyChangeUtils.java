/*
 * Reacts to edits of the batch-maintenance form's component rows: each method takes a row index,
 * writes the dependent fields back through the IDataModel and turns fields' editing on or off
 * through the IFormView. A material change runs the longest chain. It clears batch and lot, copies
 * defaults from the material's manufacturing, base and plan info, and fills the warehouses through
 * CreateStockUtils on the row entity. It then runs changeSupplyOrg, setbackflush and
 * setSupplyorgfield before recomputing quantities. Quantity-related changes put "true" under the
 * isIgnoreChangeMftstock page-cache key and then hand the arithmetic to MPDMMftGenStocksUtils.
 */
package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 组件清单批量维护：分录字段变更的联动（批量维护单的分录 entryentity 即组件清单分录，没有表头镜像字段）
 */
public class ManufstockPropertyChangeUtils {
    /**
     * Entry key passed to getEntryEntity and getEntryRowEntity; the batch form's entry is the
     * component list itself.
     */
    private static final String ENTRY = "entryentity";
    /**
     * Page-cache key that each quantity-related handler here sets to "true" just before its
     * recalculation call.
     */
    private static final String IGNORE = "isIgnoreChangeMftstock";

    /** Whether the batch form's grid has a selected row. */
    public static boolean getIsShow(int currentSelectIndex, IFormView view) {
        // Only the index decides: -1 means no selected row, and any index of 0 or above counts as
        // shown; the view is not consulted.
        return currentSelectIndex > -1;
    }

    /** Backflush time is kept, and typed, only on always-backflushed ("B") rows. */
    public static void setbackflush(Object backflush, int row, IDataModel model, IFormView view, boolean isShow) {
        // A negative index means no row, so nothing is written or enabled.
        if (row < 0) {
            return;
        }
        // The raw value is compared, so null or any code other than "B" clears the time and locks
        // it.
        boolean always = "B".equals(backflush);
        if (!always) {
            model.setValue("backflushtime", null, row);
        }
        // Enabling runs in both cases, so a row switched back to "B" becomes typeable again.
        view.setEnable(always, row, "backflushtime");
    }

    /**
     * A new component: base unit, the manufacturing info's defaults, the loss formula of the material's
     * plan info, warehouses, inventory info, rework and owner, then the quantities.
     */
    public static void changeMaterial(Object newObj, int currentSelectIndex, int changeIndex, IDataModel model,
            IFormView view, IPageCache pageCache) {
        // Batch, lot and configured code belong to the old component, so they are cleared even
        // when the new value is null.
        model.setValue("batchno", null, changeIndex);
        model.setValue("lot", null, changeIndex);
        model.setValue("entryconfiguredcode", null, changeIndex);
        // Clearing the component clears only the unit besides those three; the other copied fields
        // keep their old values.
        if (newObj == null) {
            model.setValue("materialunitid", null, changeIndex);
            return;
        }
        // newObj is the manufacturing info; its masterid leads to the material master, whose
        // baseunit becomes the row unit.
        DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(((DynamicObject) newObj).getPkValue());
        DynamicObject master = materialinfo.getDynamicObject("masterid");
        DynamicObject material = MaterialQueryHelper.getDataCacheByID(master.getPkValue());
        model.setValue("materielmasterid", master, changeIndex);
        model.setValue("materialunitid", material.getDynamicObject("baseunit"), changeIndex);
        // Each flag is copied under the same key from the manufacturing info to the row.
        for (String key : new String[] {"isbackflush", "iskeypart", "considerminbatch", "issinhighlimit", "issinlowlimit",
                "isbulkmaterial", "isstockallot"}) {
            model.setValue(key, materialinfo.get(key), changeIndex);
        }
        model.setValue("issuemode", MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode")), changeIndex);
        // Quota-controlled materials get control "B", the one that later computes limits; all
        // others get "A".
        model.setValue("overissuecontrl", materialinfo.getBoolean("isquotacontrol") ? "B" : "A", changeIndex);
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org the loss formula keeps its old value; with an org but no plan info it is
        // cleared.
        if (org != null) {
            DynamicObject plan = MaterialPlanQueryHelper.getDataCacheByMaterialID(master.getLong("id"), org.getLong("id"), null);
            model.setValue("wastagerateformula", plan == null ? null : plan.get("wastagerateformula"), changeIndex);
        }
        // The row entity goes to getStockWareHouse, and the six org, warehouse and location keys
        // are then read back from that entity and written through the model.
        DynamicObject row = model.getEntryRowEntity(ENTRY, changeIndex);
        CreateStockUtils.getStockWareHouse(row, null, org, "pom_mftstock");
        for (String key : new String[] {"supplyorgid", "warehouseid", "location", "outorgunitid", "outwarehouseid", "outlocation"}) {
            model.setValue(key, row.get(key), changeIndex);
        }
        // This must follow the copy above, because changeSupplyOrg reads the supplyorgid just
        // written.
        changeSupplyOrg(model, changeIndex);
        DynamicObject product = (DynamicObject) model.getValue("productid", changeIndex);
        // Rework when the row's product is the same manufacturing info as the new component; a row
        // with no product is not rework.
        model.setValue("rework", product != null && product.getPkValue().equals(materialinfo.getPkValue()), changeIndex);
        // The manufacturing info's own isbackflush decides, so only "B" keeps the backflush time
        // typeable.
        setbackflush(materialinfo.get("isbackflush"), changeIndex, model, view, true);
        setSupplyorgfield("", changeIndex, model, view);
        pageCache.put(IGNORE, "true");
        // The recalculation starts from the numerator key with the numerator currently held in the
        // row entity.
        MPDMMftGenStocksUtils.change4qtyRes("qtynumerator", row.getBigDecimal("qtynumerator"), model, changeIndex, -1, view);
    }

    /** The owner type may not be cleared (the old one comes back); a new one derives the owner again. */
    public static void changeSupplymode(IFormView view, IDataModel model, Object newObj, Object oldValue, int currentSelectIndex) {
        // Both null and an empty string count as clearing; the old value is written back and a tip
        // is shown.
        if (newObj == null || "".equals(newObj)) {
            view.showTipNotification(ResManager.loadKDString("货主类型不允许清空。", "ManufstockTplEdit_0", "bd-mpdm-formplugin"));
            model.setValue("supplymode", oldValue, currentSelectIndex);
            return;
        }
        setSupplyorgfield("", currentSelectIndex, model, view);
    }

    /** A new supply org: inventory info again; batch and lot cleared. */
    public static void changeSupplyOrg(IDataModel model, int changeIndex) {
        // Inventory info needs a component; without one it keeps its old value, but batch and lot
        // are cleared either way.
        DynamicObject material = (DynamicObject) model.getValue("materialid", changeIndex);
        if (material != null) {
            model.setValue("materielinv", MaterialInvInfoHelper.getMaterialInvInfo(
                    (DynamicObject) model.getValue("supplyorgid", changeIndex), material.getDynamicObject("masterid")), changeIndex);
        }
        model.setValue("batchno", null, changeIndex);
        model.setValue("lot", null, changeIndex);
    }

    /**
     * Owner type "bos_org" makes the owner required; unless flag is "mustinput" the owner becomes the
     * first of the supply org's owners (the org itself last, when it keeps accounts).
     */
    public static void setSupplyorgfield(String flag, int row, IDataModel model, IFormView view) {
        // Three ways out: no row, an owner type other than "bos_org", or flag "mustinput"; every
        // caller in this file passes "", so only the first two apply here.
        if (row < 0 || !"bos_org".equals(model.getValue("supplymode", row)) || "mustinput".equals(flag)) {
            return;
        }
        DynamicObject supplyOrg = (DynamicObject) model.getValue("supplyorgid", row);
        List<Object> owners = new ArrayList<>();
        // Example: a supply org with owners X and Y that keeps accounts gives [X, Y, org], so X is
        // chosen; no owners but accounting gives the org itself; neither gives a null owner.
        if (supplyOrg != null) {
            owners.addAll(MPDMMftGenStocksUtils.getOwners((Long) supplyOrg.getPkValue()));
            if (supplyOrg.getBoolean("fisaccounting")) {
                owners.add(supplyOrg.getPkValue());
            }
        }
        model.setValue("supplierid", owners.isEmpty() ? null : owners.get(0), row);
    }

    /** The out fields are typed on stock-allotment rows only; rows neither allotted nor expanded lose them. */
    public static void isstockallotChange(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        // Only Boolean.TRUE enables the out fields; a null flag counts as not allotted.
        boolean allot = Boolean.TRUE.equals(model.getValue("isstockallot", changeIndex));
        view.setEnable(allot, changeIndex, "outorgunitid", "outwarehouseid", "outlocation");
        // Expanded rows (isbomextend) keep their out values even though the fields are locked.
        if (!allot && !Boolean.TRUE.equals(model.getValue("isbomextend", changeIndex))) {
            model.setValue("outorgunitid", null, changeIndex);
            model.setValue("outwarehouseid", null, changeIndex);
            model.setValue("outlocation", null, changeIndex);
        }
    }

    /** A new out org clears the out warehouse and location. */
    public static void changeOutOrgunit(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        // The out location is locked whatever the new org; changeOutWarehouse enables it again for
        // a warehouse that keeps locations.
        model.setValue("outwarehouseid", null, changeIndex);
        model.setValue("outlocation", null, changeIndex);
        view.setEnable(false, changeIndex, "outlocation");
    }

    /**
     * A use ratio goes to the other rows of its replacement group at the same priority; the parent row
     * gets 100 less the children's ratios (each priority once), or 0 above 100.
     */
    public static void changeUseratio(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view, IPageCache pageCache) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        DynamicObject changed = rows.get(changeIndex);
        // Rows without a replacement plan, or top rows whose pid is "0", pass nothing on.
        if (changed.getDynamicObject("replaceplan") == null || "0".equals(changed.getString("pid"))) {
            return;
        }
        BigDecimal children = BigDecimal.ZERO;
        List<Integer> priorities = new ArrayList<>();
        int parent = -1;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The parent is found by matching each row's key as text against pid, so this check
            // sees every row, not only the group.
            if (String.valueOf(row.getPkValue()).equals(changed.getString("pid"))) {
                parent = i;
            }
            // Siblings share both pid and replacegroupid; the changed row itself counts as one.
            if (!changed.getString("pid").equals(row.getString("pid")) || row.getLong("replacegroupid") != changed.getLong("replacegroupid")) {
                continue;
            }
            // Rows at the changed row's priority take its ratio and get their quantities
            // recomputed, with ONE passed as the value.
            if (i != changeIndex && row.getInt("priority") == changed.getInt("priority")) {
                model.setValue("useratio", changed.get("useratio"), i);
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, model, i, -1, view);
            }
            // Each priority adds the ratio of the first sibling met at it. Example: priorities 1
            // and 2 at 30 and 50 give 80, so the parent gets 20; a total of 120 gives the parent
            // 0.
            if (!priorities.contains(row.getInt("priority"))) {
                priorities.add(row.getInt("priority"));
                children = children.add(row.getBigDecimal("useratio"));
            }
        }
        // When no row's key matches pid, parent stays -1 and no parent ratio is written.
        if (parent >= 0) {
            BigDecimal rest = BigDecimal.valueOf(100).subtract(children);
            model.setValue("useratio", rest.signum() < 0 ? BigDecimal.ZERO : rest, parent);
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, model, parent, -1, view);
        }
    }

    /** A quantity input changed: the row's quantities again, once it has a component, unit and quantity type. */
    public static void changeScrap(String key, Object newObj, int changeIndex, int currentSelectIndex, IFormView view,
            IDataModel model, IPageCache pageCache) {
        // Three checks in order, each stopping with a tip: component, base unit, then quantity
        // type.
        if (model.getValue("materialid", changeIndex) == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入组件。", "ManufstockTplEdit_23", "bd-mpdm-formplugin"));
            return;
        }
        if (model.getValue("materialunitid", changeIndex) == null) {
            view.showTipNotification(ResManager.loadKDString("分录基本单位为空。", "ManufstockTplEdit_25", "bd-mpdm-formplugin"));
            return;
        }
        Object qtyType = model.getValue("qtytype", changeIndex);
        if (qtyType == null || "".equals(qtyType)) {
            view.showTipNotification(ResManager.loadKDString("请填写“用量类型”。", "ManufstockTplEdit_26", "bd-mpdm-formplugin"));
            return;
        }
        pageCache.put(IGNORE, "true");
        // A new value that is not a BigDecimal, such as null, is passed on as ONE.
        MPDMMftGenStocksUtils.change4qtyRes(key, newObj instanceof BigDecimal ? (BigDecimal) newObj : BigDecimal.ONE, model,
                changeIndex, -1, view);
    }

    /** Over-issue control "B" computes the limit quantities, "A" clears the limits; then the sendable quantity. */
    public static void changeOverissueContrl(Object newObj, int changeIndex, int currentSelectIndex, IFormView view,
            IDataModel model, IPageCache pageCache) {
        pageCache.put(IGNORE, "true");
        // Values other than "A" and "B" neither compute nor clear limits; the sendable quantity is
        // recomputed in every case.
        if ("B".equals(newObj)) {
            calHighQty(changeIndex, model, view, false);
            calLowQty(changeIndex, model, view, false);
        } else if ("A".equals(newObj)) {
            clearLimitQty(changeIndex, currentSelectIndex, "overissuecontrl", model, view);
        }
        aculCanSendQty(changeIndex, model, false);
    }

    /** A new quantity type starts again from denominator 1 and no quantities. */
    public static void changeQtyType(IDataModel model, int changeIndex) {
        model.setValue("qtydenominator", BigDecimal.ONE, changeIndex);
        for (String key : new String[] {"qtynumerator", "standqty", "demandqty", "unissueqty", "useqty", "wipqty"}) {
            model.setValue(key, BigDecimal.ZERO, changeIndex);
        }
    }

    /**
     * No limits (both quantities the demand, control "A"); a negative-component row issues nothing itself
     * (issue mode "C", no backflush, issued = its demand), and unissued, sendable and WIP follow.
     */
    public static void clearLimitQty(int changeIndex, int currentSelectIndex, String key, IDataModel model, IFormView view) {
        // Demand is read once before the writes, so both limit quantities receive the same demand.
        Object demandqty = model.getValue("demandqty", changeIndex);
        model.setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
        model.setValue("extraratioqty", demandqty, changeIndex);
        model.setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
        model.setValue("lackraitioqty", demandqty, changeIndex);
        model.setValue("overissuecontrl", "A", changeIndex);
        boolean negative = Boolean.TRUE.equals(model.getValue("iscannegative", changeIndex));
        // Rows that are not negative keep their issue mode and backflush, but those fields become
        // editable again.
        if (negative) {
            model.setValue("issuemode", "C", changeIndex);
            model.setValue("isbackflush", "A", changeIndex);
        }
        view.setEnable(!negative, changeIndex, "overissuecontrl", "issuemode", "isbackflush");
        // Issued quantity is reset only when iscannegative triggered the call;
        // changeOverissueContrl, which passes "overissuecontrl", leaves it.
        if ("iscannegative".equals(key)) {
            model.setValue("actissueqty", negative ? demandqty : BigDecimal.ZERO, changeIndex);
        }
        // Unissued and WIP are computed from the row entity fetched after the writes above, with
        // the sendable quantity recomputed between them.
        DynamicObject row = model.getEntryRowEntity(ENTRY, changeIndex);
        model.setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(row), changeIndex);
        aculCanSendQty(changeIndex, model, false);
        model.setValue("wipqty", MPDMMftGenStocksUtils.aculWIPQty(row), changeIndex);
    }

    /**
     * Thin pass-through to MPDMMftGenStocksUtils, always giving false as the last argument; the
     * two below work the same way.
     */
    public static void aculCanSendQty(int row, IDataModel model, boolean isShow) {
        MPDMMftGenStocksUtils.aculCanSendQty(row, model, false);
    }

    public static void calHighQty(int row, IDataModel model, IFormView view, boolean isShow) {
        MPDMMftGenStocksUtils.calHighQty(row, model, view, false);
    }

    public static void calLowQty(int row, IDataModel model, IFormView view, boolean isShow) {
        MPDMMftGenStocksUtils.calLowQty(row, model, view, false);
    }

    /** The under-issue limit % from its quantity: (1 − quantity / demand) × 100. */
    public static void calLowLimit(int row, IDataModel model, IFormView view) {
        if (row < 0) {
            return;
        }
        BigDecimal demand = (BigDecimal) model.getValue("demandqty", row);
        BigDecimal qty = (BigDecimal) model.getValue("lackraitioqty", row);
        // Example: demand 200 and quantity 150 give 150/200 = 0.750000, then 1 − 0.75 = 0.25, then
        // × 100 = 25.00; a quantity above demand gives a negative limit, and a null or zero demand
        // or null quantity gives 0.
        BigDecimal limit = demand == null || demand.signum() == 0 || qty == null ? BigDecimal.ZERO
                : BigDecimal.ONE.subtract(qty.divide(demand, 6, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
        model.setValue("issinlowlimit", limit, row);
    }

    /** A new warehouse clears the location, typed only where the warehouse keeps locations. */
    public static void changeWarehouse(Object newObj, int row, IDataModel model, IFormView view) {
        changeWarehouse(newObj, row, model, view, "location");
    }

    public static void changeOutWarehouse(Object newObj, int row, IDataModel model, IFormView view) {
        changeWarehouse(newObj, row, model, view, "outlocation");
    }

    /**
     * Shared by both warehouse fields: the location is cleared first and is enabled only when the
     * new value is a DynamicObject whose cached warehouse has isopenlocation; a cleared warehouse
     * locks it.
     */
    private static void changeWarehouse(Object newObj, int row, IDataModel model, IFormView view, String locationKey) {
        if (row < 0) {
            return;
        }
        model.setValue(locationKey, null, row);
        boolean open = newObj instanceof DynamicObject
                && WarehouseQueryHelper.getDataCacheByID((Long) ((DynamicObject) newObj).getPkValue()).getBoolean("isopenlocation");
        view.setEnable(open, row, locationKey);
    }

    /** A typed batch number loses full-width spaces and surrounding blanks, and no longer names a lot. */
    public static void changeBatchNo(Object newObj, int changeIndex, int currentSelectIndex, IDataModel model,
            IFormView view, IPageCache pageCache) {
        pageCache.put(IGNORE, "true");
        if (newObj != null) {
            // Full-width spaces become ordinary spaces before trimming, so a value padded with
            // them ends up bare; a null value leaves batchno unchanged, but the lot is still
            // cleared.
            model.setValue("batchno", newObj.toString().replaceAll("\u3000", " ").trim(), changeIndex);
        }
        model.setValue("lot", null, changeIndex);
    }
}
