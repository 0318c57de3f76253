/*
 * Drives the edit form of a component list bill whose rows sit in the tree entry grid
 * "stockentry". Header-level "...field" controls act as a detail panel mirroring the selected row:
 * a row click fills the panel through showEntryDetial, and panel edits are copied back to that row
 * by setEntryDownFieldValue before propertyChanged reacts per field. The page-cache flag
 * "isIgnoreChangeMftstock" is shared by almost every method: while it is "true", propertyChanged
 * ignores most changes, so value writes made by the plugin itself are not handled again. Save,
 * submit and change are checked in beforeDoOperation, and soft date warnings go through a confirm
 * box whose callback re-runs the operation with an "afterconfirm" option. F7 pickers are narrowed
 * by org, warehouse and material, and quantities are recalculated through MPDMMftGenStocksUtils.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 组件清单单据编辑插件
 **/
public class ManufstockTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(ManufstockTplEdit.class);
    /**
     * Picker keys that get this plugin as their before-F7 listener; registerListener casts each
     * one to BasedataEdit, so every key must be a base-data control on the form. "materialunitid"
     * is registered here but has no case in beforeF7Select, so its picker is left unfiltered.
     */
    protected static final String[] f7Keys = new String[]{
            "materialunitid", "outwarehousefield", "outlocationfield", "warehousefield",
            "locationfield", "org", "supplyorgfield", "supplierfield", "bomreversion", "entryconfiguredcode" };

    /**
     * Hooks the row click of "stockentry" so the detail panel follows the grid selection, adds
     * this plugin as the before-F7 listener of every key in f7Keys, and registers the "batchno"
     * click that opens lot selection in click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
        for(String f7Key:f7Keys){
            BasedataEdit basedataEdit = this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

        this.addClickListeners(new String[]{"batchno"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the property name of the picker being opened; each branch adds list
        // filters or cancels the picker when a field it depends on is still empty.
        String fieldKey = e.getProperty().getName();

        switch (fieldKey){
            case "outwarehousefield" :
                outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocationfield" :
                outlocationFieldBeforeF7Select(e);
                break;
            case "warehousefield" :
                warehouseFieldBeforeF7Select(e);
                break;
            case "locationfield" :
                locationFieldBeforeF7Select(e);
                break;
            case "supplyorgfield" :
                supplyOrgFieldBeforeF7Select(e);
                break;
            case "supplierfield" :
                supplierFieldBeforeF7Select(e);
                break;
            case "bomreversion" :
                bomReVersionBeforeF7Select(e);
                break;
            case "org" :
                // The org picker only receives the custom parameter that includes all subordinate
                // units; no filter is added to it.
                e.getFormShowParameter().setCustomParam("isIncludeAllSub",Boolean.TRUE);
                break;
            // The configured code picker uses the same filter as the BOM version picker, limiting
            // the list to entries of the row's component material.
            case "entryconfiguredcode":
                bomReVersionBeforeF7Select(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Clears the dirty flag on every change while the bill is not a draft, so panel refreshes
        // and recalculations on a non-draft bill do not leave the model marked as modified.
        if(!"A".equals(this.getModel().getValue("billstatus"))){
            //非暂存状态不标记数据变更
            this.getView().getModel().setDataChanged(false);
        }
        String key = e.getProperty().getName();
        // Re-entrancy guard: while the flag is "true", only changes to "unissueqty" and
        // "supplyorgid" still get through. For example, setDefault writes supplyorgid under the
        // guard, and that change still runs the supply-org branch below, while its other writes
        // are skipped.
        if("true".equals(this.getPageCache().get("isIgnoreChangeMftstock"))&&!"unissueqty".equals(key)&&!"supplyorgid".equals(key)){
            return;
        }

        // Raises the guard before any handling, so every setValue made further down is not handled
        // a second time. Each path out of the method either resets it to "false" on the early
        // return or reaches the reset at the end.
        this.getPageCache().put("isIgnoreChangeMftstock", "true");
        // Only the first change in the change set is handled; its row index is -1 when the changed
        // property is a header field.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int changeIndex = e.getChangeSet()[0].getRowIndex();

        // With a row selected, the panel value is first copied into the matching entry column.
        // With no selection, the panel is cleared and the changed row itself becomes the working
        // row. Note that showEntryDetial sets the guard back to "false" when it finishes, which is
        // why several cases below raise it again before their own writes.
        int currentSelectIndex = getSelectEntryRowIndex();
        if(currentSelectIndex > -1){
            setEntryDownFieldValue(key, newObj, currentSelectIndex);
        }else{
            showEntryDetial(null);
            currentSelectIndex = changeIndex;
            // A header field changed with no row selected has no row to act on, so the guard is
            // released and handling stops.
            if(changeIndex == -1){
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                return;
            }
        }
        // True only when the changed row is the one shown in the panel, so the quantity utilities
        // also refresh the panel copies of the values they write.
        boolean isShow = getIsShow(changeIndex);
        switch (key){
            case "backflushfield" :
                MPDMMftGenStocksUtils.setbackflush(newObj, currentSelectIndex, getModel(), this.getView(),true);
                break;
            case "materialid" :
                // For stock-change entities, a component cannot be chosen before the row has a
                // component list number; the material is cleared again and no defaults are
                // applied.
                String name = this.getModel().getDataEntityType().getName();
                if(EntityNameUtils.getAllStockChangeName().contains(name)){
                    String stockno = (String) getModel().getValue("stockno");
                    if(newObj != null && (null == stockno || "".equals(stockno))){
                        this.getView().showTipNotification( ResManager.loadKDString( "请先录入组件清单编号。","ManufstockTplEdit_24","bd-mpdm-formplugin"));
                        this.getModel().setValue("materialid", null, changeIndex);
                        break;
                    }
                }
                // The order matters: the base unit is set first, then the material's issue and
                // limit defaults, then warehouse and owner defaults, then control locks, and
                // finally quantities are recalculated with the row's existing numerator so the new
                // unit and material take effect.
                change4material(newObj,"materialunitid",true,changeIndex,currentSelectIndex);
                change4material(newObj, changeIndex, currentSelectIndex);
                setDefault(changeIndex, currentSelectIndex, newObj);
                setAuxpropLock(newObj, changeIndex, currentSelectIndex);
                // Raised again because the earlier steps may have released the guard, and the
                // writes made by change4qtyRes must not be handled again.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("qtynumerator",(BigDecimal) getModel().getValue("qtynumerator", changeIndex), getModel(),
                        changeIndex, currentSelectIndex, getView());
                break;
            case "supplymodefield" :
                // The owner type cannot be blank: the old value is put back on both the panel and
                // the entry column, and the supplier only gets its must-input rule, with no new
                // default.
                if(StringUtils.isBlank(newObj)){
                    this.getView().showTipNotification(ResManager.loadKDString("货主类型不允许清空。","ManufstockTplEdit_0","bd-mpdm-formplugin"));
                    getModel().setValue( "supplymodefield", oldValue);
                    getModel().setValue("supplymode", oldValue);
                    setSupplyorgfield("mustinput", currentSelectIndex);
                    break;
                }
                // The supplier is re-defaulted from the supply org only when the owner type
                // changes from one value to another, not when it is first filled.
                if(!StringUtils.isBlank(oldValue)){
                    setSupplyorgfield("", currentSelectIndex);
                }
                break;
            case "supplyorgid" :
                // Runs even under the guard. It refreshes the row's inventory info for the new
                // supply org and clears the typed batch number and the lot reference.
                setMaterialInvInfo(changeIndex);
                getModel().setValue("batchno", null, changeIndex);
                getModel().setValue("lot", null, changeIndex);
                break;
            case "supplierfield" :
                // Choosing a supplier by hand only refreshes the supplier's must-input state; the
                // "mustinput" flag keeps setSupplyorgfield from overwriting the choice.
                setSupplyorgfield("mustinput", currentSelectIndex);
                break;
            case "supplyorgfield" :
                // A new supply org re-defaults the owner and clears warehouse and location on both
                // panel and row. The location stays locked until a warehouse is picked again,
                // whose change handler unlocks it when needed.
                setSupplyorgfield("", currentSelectIndex);
                getModel().setValue("warehousefield", null);
                getModel().setValue("warehouseid", null, currentSelectIndex);
                getModel().setValue("locationfield", null);
                getModel().setValue("location", null, currentSelectIndex);
                this.getView().setEnable(Boolean.FALSE,new String[]{"locationfield"});
                break;
            case "isstockallotfield":
                // The selected index is passed as both arguments so the panel's transfer controls
                // are also enabled or disabled.
                isstockallotChange(currentSelectIndex,currentSelectIndex);
                break;
            case "outorgunitfield":
                // The transfer-out warehouse can be picked only when the row has stock transfer
                // on. Changing the out org always clears the out warehouse and out location, and
                // the location control stays locked until a warehouse is chosen.
                Boolean isstock = (Boolean) getModel().getValue("isstockallot",currentSelectIndex);
                if(!isstock){
                    this.getView().setEnable(Boolean.FALSE , new String[]{"outwarehousefield"});
                }else{
                    this.getView().setEnable(Boolean.TRUE , new String[]{"outwarehousefield"});
                }
                getModel().setValue("outwarehousefield", null);
                getModel().setValue("outwarehouseid", null, currentSelectIndex);
                getModel().setValue("outlocationfield", null);
                getModel().setValue("outlocation", null, currentSelectIndex);
                this.getView().setEnable(Boolean.FALSE,new String[]{"outlocationfield"});
                break;
            case "useratio" :
                // Copies the new ratio to the row's substitute siblings and rebalances the parent.
                // There is no break, so control then runs into the quantity recalculation below
                // with the new ratio as the value.
                changeUseratio(changeIndex,currentSelectIndex);
            case "qtynumerator" :
            case "qtydenominator" :
                // Only a real denominator change is checked: zero or a negative value, such as 0
                // or -2, puts back the old value and skips the recalculation.
                if("qtydenominator".equals(key)){
                    BigDecimal qtydenominator = (BigDecimal) newObj;
                    if(BigDecimal.ZERO.compareTo(qtydenominator)>=0){
                        getModel().setValue("qtydenominator", oldValue);
                        break;
                    }
                }
            case "fixscrap" :
            case "wastagerateformula" :
            case "scraprate" :
                // The wastage formula field holds a code, not a number, so ONE is passed in its
                // place; every other key in this group passes its new numeric value.
                BigDecimal newDecimal = BigDecimal.ONE;
                if (!"wastagerateformula".equals(key)){
                    newDecimal = (BigDecimal) newObj;
                }
                // The quantities are recalculated only when the row has a material, a unit and a
                // quantity type (and, for change entities, a stock id); otherwise checkEntryMust
                // shows a tip.
                if(checkEntryMust(key.toLowerCase(),changeIndex)){
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.change4qtyRes(key.toLowerCase().trim(), newDecimal, getModel(),
                            changeIndex, currentSelectIndex, getView());
                }
                break;
            case "overissuecontrlfield" :
                // Over-issue "B" rebuilds the high and low limits from the percentages, "A" resets
                // them to the demand quantity, and in every case the quantity that can still be
                // sent is recalculated.
                String overfield = (String) getModel().getValue("overissuecontrlfield");
                if("B".equals(overfield)){
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.calHighQty(currentSelectIndex,getModel(),getView(),true);
                    MPDMMftGenStocksUtils.calLowQty(currentSelectIndex,getModel(),getView(),true);
                }else if("A".equals(overfield)){
                    clearLimitQty(currentSelectIndex,currentSelectIndex,"overissuecontrlfield");
                }
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "qtytype" :
                // A new quantity type starts the row over: the denominator becomes 1 and the
                // numerator and derived quantities become zero, with the use and WIP panel fields
                // zeroed too.
                this.getModel().setValue("qtydenominator",BigDecimal.ONE,changeIndex);
                this.getModel().setValue("qtynumerator",BigDecimal.ZERO,changeIndex);
                this.getModel().setValue("standqty",BigDecimal.ZERO,changeIndex);
                this.getModel().setValue("demandqty",BigDecimal.ZERO,changeIndex);
                this.getModel().setValue("unissueqty",BigDecimal.ZERO,changeIndex);
                this.getModel().setValue("useqty",BigDecimal.ZERO,changeIndex);
                this.getModel().setValue("wipqty",BigDecimal.ZERO,changeIndex);
                this.getModel().setValue("useqtyfield",BigDecimal.ZERO);
                this.getModel().setValue("wipqtyfield",BigDecimal.ZERO);
                break;
            case "iscannegative" :
                // Resets limits and issued quantity for the negative-component flag, then
                // recolours the demand and issued cells of the selected row.
                clearLimitQty(changeIndex,currentSelectIndex,"iscannegative");
                this.changeColor();
                break;
            case "unissueqty"  :
                // Passes the guard, so the sendable quantity follows even the unissued-quantity
                // writes made by the plugin; the panel is refreshed only when this row is shown.
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
                break;
            case "issinhighlimitfield" :
                MPDMMftGenStocksUtils.calHighQty(currentSelectIndex,getModel() ,getView(),true);
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "extraratioqtyfield" :
                // The guard stays raised so the limit writes made by calHighLimit are not handled
                // again here.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calHighLimit(currentSelectIndex,getModel(),getView());
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "extraratioqty"  :
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
                break;
            case "issinlowlimitfield" :
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calLowQty(currentSelectIndex,getModel() ,getView(),true);
                break;
            case  "lackraitioqtyfield" :
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calLowLimit(currentSelectIndex,getModel(),getView());
                break;
            case  "warehousefield" :
                // A new supply warehouse is copied to the row, the location is cleared, and the
                // location control is unlocked only if the warehouse uses locations and the row is
                // not a jump-level row.
                getModel().setValue("warehouseid", newObj, currentSelectIndex);
                getModel().setValue("locationfield", null);
                getModel().setValue("location", null, currentSelectIndex);
                lockLocationField(newObj,currentSelectIndex);
                break;
            case  "outwarehousefield" :
                // Same as the supply warehouse, for the transfer-out warehouse and location.
                getModel().setValue("outwarehouseid", newObj, currentSelectIndex);
                getModel().setValue("outlocationfield", null);
                getModel().setValue("outlocation", null, currentSelectIndex);
                lockOutLocationField(newObj,currentSelectIndex);
                break;
            case  "batchno" :
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                DynamicObject dynamicObject = getModel().getEntryRowEntity("stockentry", changeIndex);
                String lotnumber = dynamicObject.getString("batchno");
                if (lotnumber != null){
                    lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
                    getModel().setValue("batchno", lotnumber, changeIndex);
                }
                getModel().setValue("lot", null, changeIndex);
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                break;
            default:
                break;
        }
        // Releases the guard on every path that reaches the end of the method.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * Fills the detail panel from the clicked row, then applies the locks for rows that have
     * downstream bills; both calls read the grid's first selected row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (StringUtils.equals("stockentry",entryGrid.getKey())){
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry",this.getSelectEntryRowIndex());
            this.showEntryDetial(entryentity);
            this.showEntryDetial(entryentity, this.getSelectEntryRowIndex());
        }
    }


    /**
     * Shows the source order status, prepares locks and the panel, and, for draft bills only, sets
     * the material and downstream-row locks.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        // The order status is looked up only for non-change entities that have an order entry; how
        // it is found depends on the entity.
        if(orderEntry != null && !EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())){

            String stockName = this.getModel().getDataEntityType().getName();
            if(StringUtils.equals(stockName,"om_componentlist")){

                // For "om_componentlist", the status is read from the purchase order bill that
                // contains the linked entry; the dirty flag is then cleared so showing it does not
                // count as an edit.
                QFilter closestatus = new QFilter("billentry.id", "=", orderEntry.getPkValue());
                DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill", "id,name,billno,billstatus", new QFilter[]{closestatus});
                if(manuorder != null){
                    String billstatus = manuorder.get("billstatus") == null?"":manuorder.getString("billstatus");
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    this.getView().getModel().setDataChanged(false);
                }

            }else if(StringUtils.equals(stockName,"om_mftstockplan")){

                // For "om_mftstockplan", the order entry key is used as a purchase application
                // bill id. If several rows come back, the last one's status is used; if none do,
                // null is passed to OrderStatusEnum.getName.
                QFilter purApplybillid = new QFilter("id", "=", orderEntry.getPkValue());
                try(DataSet ds = QueryServiceHelper.queryDataSet(ManufstockTplEdit.class.getName(),
                        "pm_purapplybill","id,billno,billstatus", purApplybillid.toArray(),null)){
                    String billstatus = null ;
                    for(Row row :ds){
                        billstatus = row.get("billstatus") == null?"":row.getString("billstatus");
                    }
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    this.getView().getModel().setDataChanged(false);
                }
            }else{
                MPDMMftGenStocksUtils.setOrderStatus(this.getModel(),this.getView());
            }
        }
        // The panel stays read-only until a row is clicked and showEntryDetial enables it.
        setControlState(false);
        // Removes rows without data before the row-based locks below run.
        this.getModel().clearNoDataRow();
        this.getModel().forceClearNoDataRow();
        MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(),this.getView());
        lockJumpLevelRowData();

        // The remaining locks apply only to draft bills ("A"); other bills keep the read-only
        // state set above.
        String billstatus = this.getModel().getValue("billstatus").toString();
        if(!"A".equals(billstatus)){
            return;
        }

        //不可选择组件编码的逻辑
        MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());

        logger.info("控制存在下游单据可修改字段");
        this.lockPushEntryRow();
        // The modify button is disabled while the bill is locked by a batch operation; the
        // StringBuilder receives any message from the check and is not used here.
        this.getView().setEnable(
                !BatchMaintainHelper.checkLockedByBatchOp(
                        this.getModel().getDataEntityType().getName(),
                        String.valueOf(this.getModel().getDataEntity().getPkValue()),
                        new StringBuilder()),
                "bar_modify");
    }

    /**
     * Blocks deleting rows that were not added by hand or that already have downstream bills, then
     * sends save, submit and change operations to their checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The delete check applies only when a row is selected, and never to stock-change
        // entities.
        FormOperate op = (FormOperate) e.getSource();
        String name = this.getModel().getDataEntityType().getName();
        if(this.getSelectEntryRowIndex() != -1
                && StringUtils.equals("deleteentry", op.getOperateKey())
                && !EntityNameUtils.getAllStockChangeName().contains(name)){
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errBOMList = new ArrayList<>(selectRows.length);
            List<Integer> errPushList = new ArrayList<>(selectRows.length);
            // Rows expanded from the BOM, or taken from a recipe (sourcetype "F"), go to the first
            // list; any other row with downstream bills goes to the second. Row numbers are stored
            // one-based, so grid index 0 is reported as row 1.
            for (int j = 0; j < selectRows.length; j++) {
                int i = selectRows[j];
                Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", i);
                Boolean isRecipe = "F".equals(this.getModel().getValue("sourcetype", i));
                DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry",i);
                boolean isPush = BFTrackerServiceHelper.isPush(name, "stockentry", Long.parseLong(stockEntry.getPkValue().toString()));
                //系统展开或取自配方
                if (isbomextend || isRecipe) {
                    errBOMList.add(i + 1);
                }else if(isPush){
                    errPushList.add(i + 1);
                }
            }

            // The non-manual rows are reported first and cancel the delete on their own, so
            // downstream-bill rows are reported only when every selected row was added by hand.
            if(!errBOMList.isEmpty()){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不是手工新增。"
                                ,"ManufstockTplEdit_40","bd-mpdm-formplugin"),
                        errBOMList.stream().map(String::valueOf).collect(Collectors.joining(","))));
                e.cancel = true;
                return;
            }



            if(!errPushList.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录存在下游单据。"
                            ,"ManufstockTplEdit_41","bd-mpdm-formplugin"),
                    errPushList.stream().map(String::valueOf).collect(Collectors.joining(","))));
            e.cancel = true;
            return;
            }

        }
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        // "save", "submit" and "updatesave" share the field and date checks; "change" and
        // "omchange" check whether the bill may be changed at all.
        if(StringUtils.equals("save",op.getOperateKey()) || StringUtils.equals("submit",op.getOperateKey())
                || "updatesave".equals(op.getOperateKey())){
            saveaddva(rowcount,e,op.getOperateKey());
        }else if(StringUtils.equals("change",op.getOperateKey()) || StringUtils.equals("omchange",op.getOperateKey())){
            changeaddva(e);
        }
    }

    /**
     * Handles the confirm box from saveaddva, whose callback id is the operation key that was
     * passed to ConfirmCallBackListener.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if(StringUtils.equals("save",messageBoxClosedEvent.getCallBackId()) || StringUtils.equals("submit",messageBoxClosedEvent.getCallBackId())
                || StringUtils.equals("updatesave",messageBoxClosedEvent.getCallBackId())){
            // "Yes" re-runs the same operation with "afterconfirm" set, which makes saveaddva
            // return at once; any other answer resets demand dates that fall on non-working days
            // to the plan start time.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(messageBoxClosedEvent.getCallBackId(), operateOption);
            }else{
                updateDemandDate();
            }
        }
    }

    /**
     * Refreshes the panel and locks after the operations that change rows or status, and opens the
     * source order for "trackorder".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        //清理分录实体的数据缓存
        if (!entryEntity.isEmpty()){
            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
        if("updatestock".equals(e.getOperateKey())){
            this.getView().invokeOperation("refresh");
        }
        if(StringUtils.equals("deleteentry",e.getOperateKey())){
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            // With no selected row after a delete, the panel is cleared and the method ends, so
            // none of the later branches run.
            if (entryGrid.getSelectRows().length == 0){
                this.showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry",rowIndex);
            this.showEntryDetial(entry);
        }
        if(StringUtils.equals("newentry",e.getOperateKey())){
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length == 0){
                this.showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];

            String entityName = this.getModel().getDataEntityType().getName();
            DynamicObject orderEntry = (DynamicObject)getModel().getValue("orderentryid");
            // A new row on "pom_mftstock" takes its demand date from the order entry's plan start
            // time.
            if(StringUtils.equals(entityName,"pom_mftstock") && orderEntry != null){
                this.getModel().setValue("demanddate", orderEntry.get("planbegintime"),rowIndex);
            }
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry",rowIndex);
            this.showEntryDetial(entry);
        }
        if("trackorder".equals(e.getOperateKey())){
            // Opens the source order in view mode in a new tab; the order entity name is derived
            // from this stock entity. The primary key is the first field of the loaded object,
            // i.e. "id", and none is set when no order is found.
            String orderid = (String) this.getModel().getValue("orderid");
            BillShowParameter showParameter = new BillShowParameter();
            QFilter[] searchFilterList = new QFilter[]{
                    new QFilter("id", "=", Long.parseLong(orderid))
            };
            DynamicObject ds = null;
            String name = this.getModel().getDataEntityType().getName();
            showParameter.setFormId(EntityNameUtils.getEntityName(EntityNameUtils.STOCK,EntityNameUtils.ORDER,name));
            ds = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(EntityNameUtils.STOCK,EntityNameUtils.ORDER,name),
                    "id", searchFilterList);
            if (ds != null) {
                showParameter.setPkId(ds.get(0));
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);

        }else if(StringUtils.equals("draw",e.getOperateKey())){
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length == 0){
                this.showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry",rowIndex);
            this.showEntryDetial(entry);
        }
        // After unaudit or unsubmit, the panel and the downstream-row locks are refreshed for the
        // selected row.
        if("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())){
            int selectEntryRowIndex = getSelectEntryRowIndex();
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry",selectEntryRowIndex);
            this.showEntryDetial(entryentity);
            this.showEntryDetial(entryentity, getSelectEntryRowIndex());
        }

        // The bill is editable again, so the material locks and the downstream-row locks are
        // applied again.
        if("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())){
            MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());

            //锁定存在下游单据的分录字段
            this.lockPushEntryRow();
        }

        //提交后刷新当前行分录明细并更新界面
        if("submit".equals(e.getOperateKey())){
            // Uses the model's current row, not the grid selection, to refresh the panel after
            // submit.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("stockentry");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("stockentry",rowIndex);
            this.showEntryDetial(entryRowEntity);
            this.getView().updateView();
        }

    }


    /**
     * Prepares the guard flag, the wastage formula's must-input state and the red colouring of
     * negative components before binding.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Starts the guard released so the first user change is handled.
        this.getPageCache().put("isIgnoreChangeMftstock","false");

        FieldEdit wastageField = this.getView().getControl("wastagerateformula");
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        // The wastage formula is mandatory exactly when the transaction type considers loss;
        // without a transaction type, the control keeps its design-time setting.
        if(null != tran){
            boolean isConsiderLoss = tran.getBoolean("isconsiderloss");
            if(isConsiderLoss){
                wastageField.setMustInput(true);
            }else{
                wastageField.setMustInput(false);
            }
        }
        TreeEntryGrid grid= (TreeEntryGrid)this.getView().getControl("stockentry");
        // Expands the tree grid so child rows are visible.
        grid.setCollapse(false);

        DynamicObjectCollection stockentry = (DynamicObjectCollection)this.getModel().getValue("stockentry");
        if(!stockentry.isEmpty()){
            // Each negative-component row gets red demand and issued-quantity cells; every other
            // row gets black.
            for(int i = 0;i<stockentry.size();i++){
                Boolean iscancel = (Boolean ) stockentry.get(i).get("iscannegative");
                String redColor = "#000000";
                if(iscancel){
                    redColor = "#ff0000";
                }
                setColumsColor(redColor,this.getView(),"demandqty",i);
                setColumsColor(redColor,this.getView(),"actissueqty",i);
            }
        }
    }
    /**
     * Locks header fields for a row that has downstream bills: every non-entry property except
     * those in ManufstockTplHelper.xentryfields is disabled. Material and ratio locks and the
     * per-row downstream locks are applied again each time, and a null row does nothing.
     */
    private void showEntryDetial(DynamicObject stockEntry,int i){
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        String[] allFields = MetaDataHelper.getAllPropertyNameNoEntry(dt);
        String[] lockFields = getDifferentFromString(allFields,ManufstockTplHelper.xentryfields);
        //分录数据行为空时不处理
        if(null == stockEntry){
                return;
        }
        MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());

        //不可选择组件编码的逻辑
        MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
        // Rows with downstream bills stay locked, as at bind.
        this.lockPushEntryRow();

        //存在下游的单据，锁定分录以外的字段
        boolean isPush = BFTrackerServiceHelper.isPush(this.getModel().getDataEntityType().getName(), "stockentry", Long.parseLong(stockEntry.getPkValue().toString()));
        if(isPush){
            this.getView().setEnable(Boolean.FALSE,lockFields);
        }

    }

    /**
     * Returns the source keys that are not in exclude, as a set difference with no duplicates and
     * no kept order; for example, {a,b,c} minus {b} gives a and c in any order.
     */
    private String[] getDifferentFromString(String[] source, String[] exclude) {

        HashSet hs1 = new HashSet<String>(Arrays.asList(source));
        HashSet hs2 = new HashSet<String>(Arrays.asList(exclude));
        hs1.removeAll(hs2);
        return (String[]) hs1.toArray(new String[0]);
    }


    /**
     * Disables ManufstockTplHelper.entryLockfields on each row that has a downstream link. Only
     * saved, non-change bills with a key are checked, and the links are loaded once for the whole
     * bill.
     */
    private void lockPushEntryRow() {
        if(!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()){
            return;
        }
        logger.info("组件清单非新建");
        if(this.getModel().getDataEntity().getPkValue()==null){
            return;
        }
        if(EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())){
            return;
        }

        Long pkId = (Long)this.getModel().getDataEntity().getPkValue();

        //组件清单控制字段锁定
        logger.info("组件清单控制字段锁定"+pkId);
        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(this.getModel().getDataEntityType().getName(), new Long[]{pkId}, OperateOption.create());
        if (linkDownNodes == null || linkDownNodes.isEmpty()) {
            return;
        }
        logger.info("组件清单非新建");
        Set<Long> entryIdsExistLink = new HashSet<>(linkDownNodes.size());
        for (BFRowLinkDownNode node : linkDownNodes) {
            //只取本组件清单的下游分录
            if (Long.compare(pkId, node.getRowId().getBillId()) == 0) {
                entryIdsExistLink.add(node.getRowId().getEntryId());
            }
        }

        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        for(int i = 0;i<stockDymcol.size(); i++){
            DynamicObject stockEntry = stockDymcol.get(i);
            boolean isPush = entryIdsExistLink.contains((Long) stockEntry.getPkValue());
            if (isPush) {
                logger.info("组件清单有下游单据" + i);
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
            }
        }
    }
    /**
     * 设置字段颜色
     */
    private void setColumsColor(String redColor, IFormView view, String redColumn, int index) {
        // Sends one cell style per call, colouring only the given column of the given row.
        EntryGrid grid= view.getControl("stockentry");
        List<CellStyle> rowStyle = new ArrayList<>();
        CellStyle style = new CellStyle();
        style.setForeColor(redColor);
        style.setFieldKey(redColumn);
        style.setRow(index);
        style.setStyles();
        rowStyle.add(style);
        grid.setCellStyle(rowStyle);
    }
    /**
     * 根据负数组件标记设置数量列颜色
     */
    private void changeColor( ){
        // Works on the grid's first selected row; a null flag leaves the colour black.
        int currentRow = getSelectEntryRowIndex();
        int index = currentRow;
        Boolean value = (Boolean)getModel().getValue("iscannegative",currentRow);
        String redColor = "#000000";
        if(value!=null){
            if(value){
                redColor = "#ff0000";
            }
        }
        setColumsColor(redColor,this.getView(),"demandqty",index);
        setColumsColor(redColor,this.getView(),"actissueqty",index);
    }

    /**
     * 取消确认时，将不在工作日的需求日期重置为计划开工时间
     */
    private void updateDemandDate(){
        // For each row, finds the nearest working date from the org's calendar and, when it is a
        // different day from the demand date, resets the demand date to the order's plan start
        // time. The cache map is shared across rows so each calendar is fetched once.
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        IDataModel model = this.getModel();
        //缓存工作日历查询结果
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for(int index = 0; index<rowcount; index++){
            Date demanddate = (Date) model.getValue("demanddate", index);
            // Header bills take the order entry from the header; stock-change bills take it from
            // each row.
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            if(EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())){
                orderdym = (DynamicObject) model.getValue("entryorderentryid",index);
            }
            Date planbegintime = orderdym.getDate("planbegintime");
            DynamicObject org = (DynamicObject) model.getValue("org");
            //目标日期是否是工作日
            Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
            if(!CalendarUtils.compateDateAccurateDay(demanddate, workDate)){
                this.getModel().setValue("demanddate",planbegintime,index);
                //如果当前行在界面上，同步界面上的需求日期字段
                updateDemandDateView();
            }
        }
    }
    //变更操作前校验
    private void changeaddva(BeforeDoOperationEventArgs e) {
        // Collects every reason the bill cannot be changed and cancels the operation once, with
        // all messages joined, if there is any.
        StringBuilder err = new StringBuilder();
        DynamicObject tran = (DynamicObject)this.getModel().getValue("transactiontypeid");
        boolean isStockChange =tran.getBoolean("isstockchange");
        // The transaction type must allow stock change; the message names outsourcing or
        // production depending on the transaction type entity or this bill's entity.
        if(!isStockChange){
            if(StringUtils.equals("mpdm_transactout",tran.getDataEntityType().getName())){
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。","ManufstockTplEdit_3","bd-mpdm-formplugin"));
            }else if(StringUtils.equals("om_mftstock",this.getModel().getDataEntityType().getName())){
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。","ManufstockTplEdit_3","bd-mpdm-formplugin"));
            }else{
                err.append(ResManager.loadKDString("事务类型未启用生产组件清单变更。","ManufstockTplEdit_4","bd-mpdm-formplugin"));
            }
        }
        if(StringUtils.equals(this.getModel().getDataEntityType().getName(),"pom_mftstock")){
            DynamicObject orderentryid = (DynamicObject) this.getModel().getValue("orderentryid");

            // Reloads the order entry from "pom_mftorder" so its business status is current; if
            // the order cannot be loaded, the linked entry is used as it is.
            QFilter closestatus = new QFilter("treeentryentity.id", "=", orderentryid.getPkValue());
            DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pom_mftorder", "id,name,billno,treeentryentity,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus", new QFilter[]{closestatus});
            if(manuorder != null){
                orderentryid = MPDMMftGenStocksUtils.getManuEntryByEntryID(manuorder, orderentryid.getPkValue().toString());
            }

            String bizstatus = orderentryid.getString("bizstatus");
            // Only business status "A" passes; the tip says the production order status is not
            // normal.
            if(!"A".equals(bizstatus)){
                err.append(ResManager.loadKDString("生产工单业务状态不是正常。","ManufstockTplEdit_6","bd-mpdm-formplugin"));
            }
        }

        String billstatus = (String)this.getModel().getValue("billstatus");
        // Only billstatus "C" passes; the tip says the bill is not audited.
        if(!"C".equals(billstatus)){
            err.append(ResManager.loadKDString("单据未审核。","ManufstockTplEdit_7","bd-mpdm-formplugin"));
        }

        if(err.length() > 0){
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        }
    }

    /**
     * Checks every row before save, submit or update-save. Hard errors cancel with one tip, while
     * date problems only ask for confirmation. All row numbers are one-based, and the date checks
     * also write the adjusted demand date back to each row.
     */
    private void saveaddva(int rowcount, BeforeDoOperationEventArgs e, String saveorsubmit) {
        IDataModel model = this.getModel();
        FormOperate op = (FormOperate) e.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        // A re-run after the user confirmed carries "afterconfirm", so all checks are skipped.
        if(op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)){
            return;
        }

        List<Integer> materialList = new ArrayList<>();
        List<Integer> locationList = new ArrayList<>();
        List<Integer> backflushtimeList = new ArrayList<>();
        List<Integer> overissuecontrlList = new ArrayList<>();
        List<Integer> demanddateList = new ArrayList<>();
        List<Integer> demandDateNullList = new ArrayList<>();
        List<Integer> outorgunit = new ArrayList<>();
        List<Integer> wastagerateList = new ArrayList<>();
        List<Integer> supplierList = new ArrayList<>();
        List<Integer> supplyorgList = new ArrayList<>();
        List<Integer> isbackflushList = new ArrayList<>();
        List<Integer> issuemodeList = new ArrayList<>();
        List<Integer> replaceList = new ArrayList<>();
        //组件编码等于产品编码的行
        List<Integer> equalsMainList = new ArrayList<>();
        String stockName = model.getDataEntityType().getName();
        // The substitute-ratio check runs only for non-change entities.
        if(!EntityNameUtils.getAllStockChangeName().contains(stockName)){
            replaceList = getReplaceList();
        }
        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
        String bizBomType = "";
        boolean checkMain = false;
        // The "component equals product" check runs for outsourcing types unless feedtype is "E",
        // and for production types unless stockmaterials is "B" or the type is a rework type; any
        // other transaction type skips it.
        if(transactionType != null){
            if("mpdm_transactout".equals(transactionType.getDataEntityType().getName())){
                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);
            }else if("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())){
                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);

                //返工事务类型不校验组件与产品相同
                if(TransactionTypeQueryHelper.isReworkTransType(transactionType)){
                    checkMain = false;
                }
            }
        }
        if(checkMain){
            equalsMainList = getEqualsMainList(model.getDataEntityType().getName());
        }

        //缓存工作日历查询结果
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for(int index = 0; index<rowcount; index++){
            DynamicObject materialMft = (DynamicObject) model.getValue("materialid",index);
            if(materialMft == null){
                materialList.add(index+1);
            }
            String isbackflush = (String) model.getValue("isbackflush",index);
            // The backflush value must be one of "A", "B" or "C".
            if(!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)){
                isbackflushList.add(index+1);
            }
            String issuemode = (String) model.getValue("issuemode",index);
            DynamicObject warehouse = (DynamicObject) model.getValue("warehouseid",index);
            // The backflush time ("A" or "B") is required when backflush is "B", which the tip
            // calls always-backflush, and the issue mode is "A" or "B".
            if("B".equals(isbackflush) && ("A".equals(issuemode)||"B".equals(issuemode))){
                String backflushtime = (String) model.getValue("backflushtime",index);
                if(!"A".equals(backflushtime) && !"B".equals(backflushtime)){
                    backflushtimeList.add(index+1);
                }
            }
            String overissuecontrl = (String) model.getValue("overissuecontrl",index);
            if(!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)
                    && ("A".equals(issuemode)||"B".equals(issuemode))){
                overissuecontrlList.add(index+1);
            }
            // A location is required when the row backflushes ("B"), its warehouse uses locations,
            // and the issue mode is "A" or "B".
            if(warehouse != null && ("A".equals(issuemode)||"B".equals(issuemode))){

                Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                if("B".equals(isbackflush) && isopenlocation && model.getValue("location", index) == null){
                    locationList.add(index+1);
                }
            }
            Boolean isstockallot = (Boolean) model.getValue("isstockallot",index);
            // Only "om_mftstock" requires an out org for stock-transfer rows, and only when the
            // issue mode is "A" or "B".
            if(isstockallot && StringUtils.equals("om_mftstock",stockName)){
                Object outorg = model.getValue("outorgunitid",index);
                if(outorg == null && ("A".equals(issuemode)||"B".equals(issuemode))){
                    outorgunit.add(index+1);
                }
            }
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            boolean isConsiderLoss = tran.getBoolean("isconsiderloss");
            // When the transaction type considers loss, the wastage formula must be "A" or "B".
            if(isConsiderLoss){
                String wastagerate = (String) this.getModel().getValue("wastagerateformula",index);
                if(!"A".equals(wastagerate) && !"B".equals(wastagerate)){
                    wastagerateList.add(index+1);
                }
            }
            String supplyfield = (String) this.getModel().getValue("supplymode",index);
            DynamicObject supply = (DynamicObject) this.getModel().getValue("supplierid",index);
            // An owner is required when the owner type is "bos_org" and the issue mode is "A" or
            // "B".
            if("bos_org".equals(supplyfield) && supply == null && ("A".equals(issuemode)||"B".equals(issuemode))){
                supplierList.add(index+1);
            }

            DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid",index);
            if(supplyorg == null && ("A".equals(issuemode)||"B".equals(issuemode))){
                supplyorgList.add(index+1);
            }
            // Every row needs an issue mode of "A", "B" or "C".
            if(!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)){
                issuemodeList.add(index+1);
            }

			//工作日校验
			Date demanddate = (Date) model.getValue("demanddate",index);
			DynamicObject orderdym =(DynamicObject)model.getValue("orderentryid");
            // Demand dates are not checked for "om_componentlist" and "om_xxcomponentlist"; the
            // others use the header order entry, or the row's order entry for change entities.
            if(!StringUtils.equals(this.getModel().getDataEntityType().getName(),"om_componentlist")
            		&&!StringUtils.equals(this.getModel().getDataEntityType().getName(),"om_xxcomponentlist")){
	            if(EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())){
	                orderdym = (DynamicObject) model.getValue("entryorderentryid",index);
	            }else{
	                orderdym = (DynamicObject) model.getValue("orderentryid");
	            }
				if(orderdym != null){
					Date planendtime = orderdym.getDate("planendtime");
					Date planbeginime = orderdym.getDate("planbegintime");
					// An empty demand date takes the plan start time, and a date after the plan
					// end is capped at the plan end.
					if(demanddate==null){
						demanddate = planbeginime;
					}
					if (demanddate.after(planendtime)) {
						demanddate = planendtime;
					}
					DynamicObject org =(DynamicObject)model.getValue("org");
					Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
					// In all three outcomes the adjusted date is written back. A missing calendar
					// and a non-working day are only collected as warnings; a working day also
					// updates the panel copy.
					if(null == workDate){
						//未找到生产日历
						this.getModel().setValue("demanddate",demanddate,index);
						demandDateNullList.add(index+1);
					}else if(!CalendarUtils.compateDateAccurateDay(demanddate, workDate)){
						//需求日期不在工作日内
						this.getModel().setValue("demanddate",demanddate,index);
						demanddateList.add(index+1);
					}else{
						this.getModel().setValue("demanddate",demanddate,index);
						//如果当前行在界面上，同步界面上的需求日期字段
						updateDemandDateView();
					}
				}
            }
        }
        StringBuilder err = new StringBuilder();
        StringBuilder confirmstr = new StringBuilder();
        // Hard errors are added in a fixed order, each as the row list plus a message; for
        // example, rows [2,5] without material produce "第2,5行" followed by the material-required
        // text.
        if(!equalsMainList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(equalsMainList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录对应的组件编码等于产品编码。","ManufstockTplEdit_9","bd-mpdm-formplugin"));
        }

        if(!replaceList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(replaceList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录对应的替代关系使用比例之和不等于100%。","ManufstockTplEdit_10","bd-mpdm-formplugin"));

        }

        if(!materialList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(materialList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录组件编码必填。","ManufstockTplEdit_11","bd-mpdm-formplugin"));

        }

        if(!locationList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(locationList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录为倒冲组件，且供货仓库启用了仓位管理，请填写“供货仓位”。","ManufstockTplEdit_36","bd-mpdm-formplugin"));

        }

        if(!backflushtimeList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(backflushtimeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录倒冲为“始终倒冲”，倒冲时机必填。","ManufstockTplEdit_14","bd-mpdm-formplugin"));

        }

        if(!overissuecontrlList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(overissuecontrlList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录超发控制必填。","ManufstockTplEdit_15","bd-mpdm-formplugin"));

        }

        if(!outorgunit.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(outorgunit.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录物料启用备料调拨，调出组织必填。","ManufstockTplEdit_16","bd-mpdm-formplugin"));

        }

        if(!wastagerateList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(wastagerateList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录损耗计算公式必填。","ManufstockTplEdit_17","bd-mpdm-formplugin"));

        }
        if(!supplierList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(supplierList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录货主类型为业务单元，货主必填。","ManufstockTplEdit_18","bd-mpdm-formplugin"));

        }

        if(!supplyorgList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(supplyorgList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录供货组织必填。","ManufstockTplEdit_19","bd-mpdm-formplugin"));

        }

        if(!isbackflushList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(isbackflushList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录倒冲必填。","ManufstockTplEdit_20","bd-mpdm-formplugin"));

        }
        if(!issuemodeList.isEmpty()){
            err.append(ResManager.loadKDString( "第","ManufstockTplEdit_8","bd-mpdm-formplugin"));
            err.append(issuemodeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录领送料方式必填。","ManufstockTplEdit_21","bd-mpdm-formplugin"));

        }
       // The two date warnings are joined with a full-width comma into one question that asks
       // whether to continue.
       List<String> infoList  = new ArrayList<>(10);
        if(! demandDateNullList.isEmpty()){
            String info = String.format(ResManager.loadKDString("第%1$s行分录未找到生产组织设置的生产日历或需求日期不在日历设置中日历的有效期范围内"
                    ,"ManufstockTplEdit_42","bd-mpdm-formplugin"),
                    Joiner.on("，").join(demandDateNullList)) ;
            infoList.add(info);
        }
        if(! demanddateList.isEmpty()){
            String info = String.format(ResManager.loadKDString("第%1$s行分录需求日期不在工作日内"
                    ,"ManufstockTplEdit_43","bd-mpdm-formplugin"),
                    Joiner.on("，").join(demanddateList));
            infoList.add(info);
        }
        if(CollectionUtils.isNotEmpty(infoList)){
            String info = String.format(ResManager.loadKDString("%1$s，是否继续？"
                    ,"ManufstockTplEdit_44","bd-mpdm-formplugin"),
                    Joiner.on("，").join(infoList)) ;
            confirmstr.append(info);
        }
        // Hard errors win: the tip is shown and the operation cancelled. Otherwise, date warnings
        // open a Yes/No confirm and cancel this pass; confirmCallBack re-runs the operation after
        // "Yes".
        if(err.length() > 0){
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        }else if(confirmstr.length() > 0 && !op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(saveorsubmit,this);
            String confirmTip = confirmstr.toString();
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
            e.setCancel(true);
        }

    }

    /**
     * Lists one-based rows whose component is the product itself. Change entities compare only new
     * rows (entrychangetype "A") against each row's product; "om_componentlist" compares master
     * ids; other entities compare keys directly. A row with no material and no product compares ""
     * with "" and is listed.
     */
    private List<Integer> getEqualsMainList(String entityName) {
        List<Integer> equalsMainList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if(EntityNameUtils.getAllStockChangeName().contains(entityName)){
            for(int i = 0; i< entryEntity.size(); i++){
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");
                if("A".equals(changeType)){
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno");
                    if(productDym != null){
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";

                    if(material != null){
                        materialId = material.getPkValue().toString();
                    }

                    if(productId.equals(materialId)){
                        equalsMainList.add(i+1);
                    }
                }
            }
        }else if(entityName.equals("om_componentlist")){
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if(productDym != null){
                productId = productDym.getDynamicObject("masterid").getPkValue().toString();
            }
            for(int i = 0; i< entryEntity.size(); i++){
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if(material != null){
                    materialId = material.getDynamicObject("masterid").getPkValue().toString();
                }
                if(productId.equals(materialId)){
                    equalsMainList.add(i+1);
                }
            }

        }else{
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if(productDym != null){
                productId = productDym.getPkValue().toString();
            }
            for(int i = 0; i< entryEntity.size(); i++){
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if(material != null){
                    materialId = material.getPkValue().toString();
                }
                if(productId.equals(materialId)){
                    equalsMainList.add(i+1);
                }
            }
        }
        return equalsMainList;
    }

    /**
     * Checks that the ratios of each substitute group add up to 100 and returns the seq of the
     * main item of each group that does not.
     */
    private List<Integer> getReplaceList() {
        List<Integer> replaceList = new ArrayList<>();
        DynamicObjectCollection stockRows = this.getModel().getEntryEntity("stockentry");

        // 按替代方案和替代组分组
        Map<String, List<DynamicObject>> groupedPlanId = stockRows.stream()
                .filter(stockEntry -> stockEntry.getDynamicObject("replaceplan") != null)
                .collect(Collectors.groupingBy(entry -> {
                    DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                    String planId = replacePlan.getPkValue().toString();
                    String planGroupId = entry.getString("replacegroupid");
                    String plan = planId + planGroupId;
                    return plan;
                }));

        // 遍历分组后的数据并计算每个组的和
        for (Map.Entry<String, List<DynamicObject>> entry : groupedPlanId.entrySet()) {
            List<DynamicObject> sameGroup = entry.getValue();
            BigDecimal sum = BigDecimal.ZERO;

            // 同一优先级的子项只计一次
            Set<Integer> seenPriorities = new HashSet<>();
            int parentIndex = -1;
            for (DynamicObject item : sameGroup) {
                int priority = item.getInt("priority");
                //主料
                if("0".equals(item.getString("pid")) && item.getBoolean("ismainreplace")){
                    parentIndex = item.getInt("seq");
                    sum = sum.add(item.getBigDecimal("useratio"));
                }
                // 如果是子节点且 priority 没有出现过，计入总和
                if (!"0".equals(item.getString("pid")) && seenPriorities.add(priority)) {
                    sum = sum.add(item.getBigDecimal("useratio"));
                }
            }
            if(sum.compareTo(new BigDecimal(100)) != 0 && parentIndex != -1){
                replaceList.add(parentIndex);
            }
        }

        return replaceList;
    }

    /**
     * The panel's seqfield holds the shown row's one-based seq, so seq 3 reads the demand date of
     * row index 2 into the panel date field; with no row shown, nothing happens.
     */
    private void updateDemandDateView() {
        Object seqf = this.getModel().getValue("seqfield");
        if(seqf!=null){
            int i = (Integer)seqf;
            Date demand = (Date) this.getModel().getValue("demanddate", i-1);
            this.getModel().setValue("demanddatefield", demand);
        }
    }
    /**
     * Enables or disables the fixed list of panel controls as a whole; showEntryDetial and
     * afterBindData decide the flag.
     */
    private void setControlState(boolean flag) {
        this.getView().setEnable(flag, new String[]{
                "bomversionfield","auxpropertyfield","supplymodefield",
                "supplierfield","supplyorgfield","warehousefield","locationfield"
                ,"outorgunitfield","outwarehousefield","outlocationfield"
                ,"issuemodefield","backflushfield","backflushtimefield"
                ,"iskeypartfield","considerminbatchfield","overissuecontrlfield"
                ,"issinhighlimitfield","extraratioqtyfield","issinlowlimitfield"
                ,"lackraitioqtyfield","leadtimefield","demanddatefield"
                ,"setuplocationfield","childremarksfield"
                ,"rejectedqtyfield","feedingqtyfield","scrapqtyfield"
                ,"wipqtyfield","useqtyfield", "cansendqtyfield"
                ,"isstockallotfield","isbulkmaterialfield"
        });
    }
    /**
     * Keeps the row's unit in step with its component material. A null material clears the unit,
     * batch and lot, plus their panel copies when the row is shown. Otherwise the material
     * master's base unit is written, clearing it first; a master without a base unit leaves the
     * old unit, and isEntry false does nothing for a non-null material.
     */
    private void change4material(Object newObj, String destObject, boolean isEntry,
                                 int changeIndex, int currentSelectIndex) {
        if (newObj == null) {
            if(isEntry){
                getModel().setValue(destObject, null, changeIndex);
                getModel().setValue("batchno", null, changeIndex);
                getModel().setValue("lot", null, changeIndex);
                if (changeIndex==currentSelectIndex){
                    getModel().setValue("materialunitidfield", null);
                    getModel().setValue("batchnofield", null);
                }
            }else{
                getModel().setValue(destObject, null);
            }
        } else {
            DynamicObject mateMft = (DynamicObject) newObj;
            DynamicObject material = mateMft.getDynamicObject("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            if (baseunit != null){
                if(isEntry){
                    getModel().setValue(destObject, null, changeIndex);
                    getModel().setValue(destObject, baseunit, changeIndex);
                    if (changeIndex==currentSelectIndex){
                        getModel().setValue("materialunitidfield", null);
                        getModel().setValue("materialunitidfield", baseunit.get("id"));
                    }
                }
            }
        }
    }

    /**
     * 根据组件物料设置分录的默认属性
     * @param newObj
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void change4material(Object newObj, int changeIndex, int currentSelectIndex) {
        // Any material change clears the configured code, since it was chosen for the previous
        // material.
        getModel().setValue("entryconfiguredcode",null,changeIndex);
        // Clearing the material resets its flags: backflush "A", not key part, no minimum batch,
        // over-issue "B" and zero limits.
        if(newObj==null){
            getModel().setValue("isbackflush","A",changeIndex);
            getModel().setValue("iskeypart",Boolean.FALSE,changeIndex);
            getModel().setValue("considerminbatch",Boolean.FALSE,changeIndex);

            getModel().setValue("overissuecontrl","B",changeIndex);
            getModel().setValue("issinhighlimit",BigDecimal.ZERO,changeIndex);
            getModel().setValue("extraratioqty",BigDecimal.ZERO,changeIndex);
            getModel().setValue("issinlowlimit",BigDecimal.ZERO,changeIndex);
            getModel().setValue("lackraitioqty",BigDecimal.ZERO,changeIndex);
            if(changeIndex==currentSelectIndex){
                getModel().setValue("materielfield", null);

                getModel().setValue("backflushfield",Boolean.FALSE);
                getModel().setValue("iskeypartfield",Boolean.FALSE);
                getModel().setValue("considerminbatchfield",Boolean.FALSE);

                getModel().setValue("overissuecontrlfield","B");
                getModel().setValue("issinhighlimitfield",BigDecimal.ZERO);
                getModel().setValue("extraratioqtyfield",BigDecimal.ZERO);
                getModel().setValue("issinlowlimitfield",BigDecimal.ZERO);
                getModel().setValue("lackraitioqtyfield",BigDecimal.ZERO);
            }
        }else{
            //变更类型
            String changetype = "A" ;
            if(StringUtils.equals(changetype, "A")){
                DynamicObject mtfmaterial = (DynamicObject) newObj;
                getModel().setValue("isbackflush",mtfmaterial.get("isbackflush"),changeIndex);
                getModel().setValue("iskeypart",mtfmaterial.get("iskeypart"),changeIndex);
                getModel().setValue("considerminbatch",mtfmaterial.get("considerminbatch"),changeIndex);

                BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null?BigDecimal.ZERO:mtfmaterial.getBigDecimal("issinhighlimit");
                getModel().setValue("issinhighlimit",issinhighlimit,changeIndex);
                // demandqty is read without a row index, so the model's current row supplies it.
                BigDecimal demandQty = (BigDecimal) getModel().getValue("demandqty");
                // The high limit adds the percentage with four decimal places, rounding half up: a
                // demand of 200 with 5 gives 200 × 1.05 = 210.
                BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(issinhighlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
                getModel().setValue("extraratioqty",extraratioqty,changeIndex);

                BigDecimal issinlowlimit = mtfmaterial.get("issinlowlimit") == null?BigDecimal.ZERO:mtfmaterial.getBigDecimal("issinlowlimit");
                getModel().setValue("issinlowlimit",issinlowlimit,changeIndex);
                // The low limit subtracts the percentage: a demand of 200 with 3 gives 200 × 0.97
                // = 194.
                BigDecimal lackraitioqty = demandQty.multiply(BigDecimal.ONE.subtract(issinlowlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
                getModel().setValue("lackraitioqty",lackraitioqty,changeIndex);
                if(changeIndex==currentSelectIndex){
                    getModel().setValue("materielfield",mtfmaterial);

                    getModel().setValue("backflushfield",mtfmaterial.get("isbackflush"));
                    getModel().setValue("iskeypartfield",mtfmaterial.get("iskeypart"));
                    getModel().setValue("considerminbatchfield",mtfmaterial.get("considerminbatch"));

                    getModel().setValue("issinhighlimitfield",issinhighlimit);
                    getModel().setValue("extraratioqtyfield",extraratioqty);
                    getModel().setValue("issinlowlimitfield",issinlowlimit);
                    getModel().setValue("lackraitioqtyfield",lackraitioqty);

                }

                // Quota control "true" selects over-issue "B"; anything else, including a missing
                // value, selects "A".
                String isquotacontrol = mtfmaterial.get("isquotacontrol") == null?"":mtfmaterial.getString("isquotacontrol");
                if(StringUtils.equals(isquotacontrol,"true")){
                    getModel().setValue("overissuecontrl","B",changeIndex);
                    if(changeIndex==currentSelectIndex){
                        getModel().setValue("overissuecontrlfield","B");

                    }
                }else{
                    getModel().setValue("overissuecontrl","A",changeIndex);
                    if(changeIndex==currentSelectIndex){
                        getModel().setValue("overissuecontrlfield","A");
                    }
                }
            }
        }
    }

    /**
     * Treats as empty a null value, a DynamicObject whose id is zero or less, and an empty or
     * "none" string; any other value counts as filled.
     */
    private boolean checkFieldValueNull(String fieldname) {
        Object value = this.getModel().getValue(fieldname);
        if(value != null){
            if(value instanceof DynamicObject){
                DynamicObject doValue = (DynamicObject)value;
                return doValue.getLong("id") <= 0;
            }
            else if(value instanceof String){
                String valuestr = (String)value;
                if(StringUtils.isEmpty(valuestr) || StringUtils.equalsIgnoreCase(valuestr, "none")){
                    return true;
                }
            }
            return false;
        }
        else{
            return true;
        }
    }
    /**
     * Fills the detail panel from a row, or clears it when the row is null or nothing is selected.
     * The guard is raised for the whole fill so the panel writes are not copied back into the row.
     */
    private void showEntryDetial(DynamicObject entryentity) {
        logger.info("----------------生产组件清单 点击分录开始加载分录-----------------------------");
        getPageCache().put("isIgnoreChangeMftstock","true");
        IDataModel model = this.getModel();
        String name = this.getModel().getDataEntityType().getName();
        // With nothing to show, every panel field returns to null, false or zero and the panel is
        // disabled.
        if(entryentity == null || this.getSelectEntryRowIndex() == -1){
            //处理为空的情况，属性恢复为初始
            model.setValue("seqfield" ,null);
            model.setValue("materielfield" ,null);
            model.setValue("materialunitidfield" ,null);
            model.setValue("bomversionfield" ,null);
            model.setValue("auxpropertyfield" ,null);
            model.setValue("supplymodefield" ,null);
            model.setValue("supplierfield" ,null);
            model.setValue("supplyorgfield" ,null);
            model.setValue("warehousefield" ,null);
            model.setValue("locationfield" ,null);
            model.setValue("outorgunitfield" ,null);
            model.setValue("outwarehousefield" ,null);
            model.setValue("outlocationfield" ,null);
            model.setValue("issuemodefield" ,null);
            model.setValue("backflushfield" ,null);
            model.setValue("backflushtimefield" ,null);
            model.setValue("iskeypartfield",Boolean.FALSE);
            model.setValue("considerminbatchfield",Boolean.FALSE);
            model.setValue("overissuecontrlfield",null);
            model.setValue("issinhighlimitfield",null);
            model.setValue("extraratioqtyfield",null);
            model.setValue("issinlowlimitfield",null);
            model.setValue("lackraitioqtyfield",null);
            model.setValue("leadtimefield",null);
            model.setValue("demanddatefield",null);
            model.setValue("setuplocationfield",null);
            model.setValue("childremarksfield",null);
            model.setValue("seqfield_qty", null);
            model.setValue("materielfield_qty", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("standqtyfield_qty", null);
            model.setValue("demandqtyfield", null);
            model.setValue("actissueqtyfield", null);
            model.setValue("allotqtyfield", null);
            model.setValue("rejectedqtyfield", BigDecimal.ZERO);
            model.setValue("feedingqtyfield", BigDecimal.ZERO);
            model.setValue("scrapqtyfield", BigDecimal.ZERO);
            model.setValue("wipqtyfield", BigDecimal.ZERO);
            model.setValue("useqtyfield", BigDecimal.ZERO);
            model.setValue("cansendqtyfield", BigDecimal.ZERO);

            if ("pom_mftstock".equals(name)||"pom_xmftstock".equals(name)) {
                model.setValue("beginworkbffield", false);
            }
            this.setControlState(false);

        }else{
            // The panel is editable only on a draft bill and only for rows that did not come from
            // a jump level.
            if(StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")
                    && !isJumpLevel(entryentity) ){
                this.setControlState(true);
            }else{
                //非暂存单据、工艺跳层组件清单分录不可编辑
                this.setControlState(false);
            }
            DynamicObject material = entryentity.getDynamicObject("materialid");
            DynamicObject baseunit = entryentity.getDynamicObject("materialunitid");
            model.setValue("seqfield" ,entryentity.get("seq"));
            model.setValue("materielfield" ,material==null?null:material.getPkValue());
            // Unit fields are cleared before the row's unit is written.
            model.setValue("materialunitidfield" ,null);
            model.setValue("materialunitidfield_qty",null);
            model.setValue("materialunitidfield" ,baseunit);
            model.setValue("materialunitidfield_qty" ,baseunit);
            model.setValue("bomversionfield" ,entryentity.get("childbomversion"));
            DynamicObject auxproperty = (DynamicObject) entryentity.get("childauxpropertyid");
            model.setValue("auxpropertyfield" ,auxproperty);
            model.setValue("isbulkmaterialfield" ,entryentity.get("isbulkmaterial"));
            model.setValue("isstockallotfield" ,entryentity.get("isstockallot"));
            model.setValue("supplymodefield" ,entryentity.get("supplymode"));
            model.setValue("supplierfield" ,entryentity.get("supplierid"));
            model.setValue("supplyorgfield" ,entryentity.getDynamicObject("supplyorgid"));
            model.setValue("warehousefield" ,entryentity.getDynamicObject("warehouseid"));
            // The location control is locked or unlocked for the row's warehouse before the
            // location value is shown.
            lockLocationField(entryentity.getDynamicObject("warehouseid"), this.getSelectEntryRowIndex());
            model.setValue("locationfield" ,entryentity.getDynamicObject("location"));
            model.setValue("outorgunitfield" ,entryentity.getDynamicObject("outorgunitid"));
            model.setValue("outwarehousefield" ,entryentity.getDynamicObject("outwarehouseid"));
            lockOutLocationField(entryentity.getDynamicObject("outwarehouseid"),this.getSelectEntryRowIndex());
            model.setValue("outlocationfield" ,entryentity.getDynamicObject("outlocation"));
            model.setValue("issuemodefield" ,entryentity.get("issuemode"));
            model.setValue("backflushfield" ,entryentity.get("isbackflush"));
            model.setValue("backflushtimefield" ,entryentity.get("backflushtime"));
            model.setValue("iskeypartfield" ,entryentity.getBoolean("iskeypart"));
            model.setValue("considerminbatchfield" ,entryentity.getBoolean("considerminbatch"));
            model.setValue("overissuecontrlfield" ,entryentity.get("overissuecontrl"));
            model.setValue("issinhighlimitfield" ,entryentity.get("issinhighlimit"));
            model.setValue("extraratioqtyfield" ,entryentity.get("extraratioqty"));
            model.setValue("issinlowlimitfield" ,entryentity.get("issinlowlimit"));
            model.setValue("lackraitioqtyfield" ,entryentity.get("lackraitioqty"));
            model.setValue("leadtimefield" ,entryentity.get("leadtime"));
            model.setValue("demanddatefield" ,entryentity.getDate("demanddate"));
            model.setValue("setuplocationfield" ,entryentity.get("setuplocation"));
            model.setValue("childremarksfield" ,entryentity.get("childremarks"));
            //设置需求数量的统计
            model.setValue("seqfield_qty" ,entryentity.get("seq"));
            model.setValue("materielfield_qty" ,material == null?null:material.getPkValue());
            model.setValue("standqtyfield_qty" ,entryentity.getBigDecimal("standqty"));
            model.setValue("demandqtyfield" ,entryentity.getBigDecimal("demandqty"));
            model.setValue("actissueqtyfield" ,entryentity.getBigDecimal("actissueqty"));
            model.setValue("allotqtyfield" ,entryentity.getBigDecimal("allotqty"));

            model.setValue("rejectedqtyfield", entryentity.getBigDecimal("rejectedqty"));
            model.setValue("feedingqtyfield", entryentity.getBigDecimal("feedingqty"));
            model.setValue("scrapqtyfield", entryentity.getBigDecimal("scrapqty"));
            model.setValue("wipqtyfield", entryentity.getBigDecimal("wipqty"));
            model.setValue("useqtyfield", entryentity.getBigDecimal("useqty"));
            model.setValue("cansendqtyfield", entryentity.getBigDecimal("cansendqty"));
            DynamicObject trandym = (DynamicObject) this.getModel().getValue("transactiontypeid");
            // Applies the aux property, stock transfer and limit locks for the shown row, passing
            // the selected index as both the changed and the shown row.
            this.setAuxpropLock(material,this.getSelectEntryRowIndex(),this.getSelectEntryRowIndex());
            // Outsourcing transaction types always lock the backflush time; for other types it is
            // editable only when the row backflushes ("B"), and without a transaction type the
            // control is left as it was.
            if(trandym != null && StringUtils.equals("mpdm_transactout",trandym.getDataEntityType().getName())){
                this.getView().setEnable(Boolean.FALSE,new String[]{"backflushtimefield"});
            }else{

                if(trandym != null){
                    if("B".equals(entryentity.get("isbackflush"))){
                        this.getView().setEnable(Boolean.TRUE,new String[]{"backflushtimefield"});
                    }else{
                        this.getView().setEnable(Boolean.FALSE,new String[]{"backflushtimefield"});
                    }
                }
            }

            // The start-work backflush flag exists only on "pom_mftstock" and "pom_xmftstock".
            if ("pom_mftstock".equals(name)||"pom_xmftstock".equals(name)) {
                model.setValue("beginworkbffield", entryentity.get("beginworkbf"));
            }
        }

        // The owner's must-input state is refreshed only when a row is selected, using "mustinput"
        // so the supplier value is not overwritten.
        if(this.getSelectEntryRowIndex() > -1){
            setSupplyorgfield("mustinput", this.getSelectEntryRowIndex());
        }
        getPageCache().put("isIgnoreChangeMftstock","false");
        logger.info("----------------生产组件清单 加载分录结束-----------------------------------");

    }
    /**
     * Returns the first selected grid row, or -1 when nothing is selected.
     */
    private int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows != null && selectRows.length > 0){
            currentEntryIndex =  selectRows[0];
        }
        return currentEntryIndex;
    }
    /**
     * Copies a panel value to the matching entry column, found through
     * ManufstockTplHelper.getEntryFieldName; keys without a mapping are ignored. Multi-language
     * values are reduced to the first locale's text under the same key, or "" when there is none.
     */
    private void setEntryDownFieldValue(String key, Object newObj, int currentSelectIndex) {
        String entryFieldName = ManufstockTplHelper.getEntryFieldName(key);
        if(StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0){
            if(newObj instanceof LocaleDynamicObjectCollection){
                LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;
                String str = locales.size()>0?locales.get(0).getString(key):"";
                getModel().setValue(entryFieldName, str, currentSelectIndex);
            }else{
                getModel().setValue(entryFieldName, newObj, currentSelectIndex);
            }
        }
    }
    /**
     * True only when the row is the selected one; -1 is never shown.
     */
    private boolean getIsShow(int currentIndex) {
        boolean isShow = false;
        if(currentIndex == this.getSelectEntryRowIndex() && currentIndex != -1){
            isShow = true;
        }
        return isShow;
    }
    /**
     * Gives the new ratio to every other row of the same plan, parent, priority and group,
     * recalculating each one's quantities, and then rebalances the parent. Rows without a
     * substitute plan are ignored.
     */
    private void changeUseratio(int changeIndex,int currentSelectIndex) {

        DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan",changeIndex);
        if(firstDym == null) return;
        String pId = getModel().getValue("pid",changeIndex).toString();
        long replaceGroupId = (long) getModel().getValue("replacegroupid",changeIndex);
        int priority = (int) getModel().getValue("priority",changeIndex);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for(int i = 0; i< entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");

            if(replacePlan != null
                    && changeIndex != i
                    && replacePlan.getPkValue().equals(firstDym.getPkValue())
                    && pId.equals(entry.getString("pid"))
                    && priority == entry.getInt("priority")
                    && replaceGroupId == entry.getLong("replacegroupid")){
                //同一组的均进行赋比率
                getModel().setValue("useratio", getModel().getValue("useratio",changeIndex),i);
                //计算物料信息变更
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(),
                        i, currentSelectIndex, this.getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }

        changeParentUseratio(changeIndex,currentSelectIndex);

    }

    /**
     *修改使用比例重新计算父项的使用比例
     */
    private void changeParentUseratio(int changeIndex, int currentSelectIndex) {
        // For a child row, the parent is the row whose key as text equals pid. Children of the
        // same plan and parent count one ratio per distinct priority. The parent gets 100 minus
        // that sum, or 0 when the sum exceeds 100: children at priority 1 with 30 (two rows) and
        // priority 2 with 20 give 50, so the parent gets 50, while a sum of 120 gives 0.
        DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan",changeIndex);
        if(firstDym == null) return;
        String pId = getModel().getValue("pid",changeIndex).toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        // A main item ("0") has no parent to rebalance.
        if(pId.equals("0")){
            return;
        }
        BigDecimal childUseratio = BigDecimal.ZERO;
        int parentIndex = -1;
        List<Integer> childList = new ArrayList<>();
        for(int i = 0; i< entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if(replacePlan != null){
                if(entry.getPkValue().toString().equals(pId)){
                    parentIndex = i;
                }
                if(replacePlan.getPkValue().equals(firstDym.getPkValue())
                        && pId.equals(entry.getString("pid"))){
                    //同一优先级的子项只计一次
                    boolean isUsed = false;
                    Integer childPriority = entry.getInt("priority");
                    for(int j = 0; j<childList.size(); j++){
                        if(childPriority.equals(childList.get(j))){
                            isUsed = true;
                        }
                    }
                    if(!isUsed){
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                        childList.add(childPriority);
                    }

                }
            }
        }

        // When the parent row is not in the grid, nothing is changed.
        if(parentIndex == -1){
            return;
        }

        if(childUseratio.compareTo(new BigDecimal(100)) <= 0){
            getModel().setValue("useratio", new BigDecimal(100).subtract(childUseratio),parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(),
                    parentIndex, changeIndex, this.getView());

            //父项重新计算使用比例后也需要重新赋值此次替代关系中对应子项的使用比例
            changeParentUseratioByChild(parentIndex,new BigDecimal(100).subtract(childUseratio));
        }else{
            getModel().setValue("useratio", 0,parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(),
                    parentIndex, changeIndex, this.getView());
            changeParentUseratioByChild(parentIndex,BigDecimal.ZERO);
        }

        this.getPageCache().put("isIgnoreChangeMftstock", "false");


    }
    /**
     * Sets the given ratio on every other row that shares this row's plan, parent, priority and
     * group, and recalculates their quantities with the guard raised.
     */
    private void changeParentUseratioByChild(int currentIndex,BigDecimal childUseratio) {
        DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan",currentIndex);
        if(firstDym == null) return;
        String pId = getModel().getValue("pid",currentIndex).toString();
        long replaceGroupId = (long) getModel().getValue("replacegroupid",currentIndex);
        int priority = (int) getModel().getValue("priority",currentIndex);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for(int i = 0; i< entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if(replacePlan != null
                    && currentIndex != i
                    && replacePlan.getPkValue().equals(firstDym.getPkValue())
                    && pId.equals(entry.getString("pid"))
                    && priority == entry.getInt("priority")
                    && replaceGroupId == entry.getLong("replacegroupid")){
                //同一组的均进行赋比率
                getModel().setValue("useratio", childUseratio,i);
                //计算物料信息变更
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(),
                        i, currentIndex, this.getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
    }

    /**
     * 清除上下限限额数量
     * @param changeIndex：修改的界面index
     * @param currentSelectIndex:当前选择的index
     * @param key：修改的字段
     */
    private void clearLimitQty(int changeIndex,int currentSelectIndex,String key) {
        //超发控制
        Object demandqty = getModel().getValue("demandqty",changeIndex);
        // Resets both limit percentages to zero and both limit quantities to the demand quantity,
        // and sets over-issue to "A"; the panel over-issue field becomes "A" even when another row
        // is shown.
        getModel().setValue("issinhighlimit",BigDecimal.ZERO,changeIndex);
        getModel().setValue("extraratioqty",demandqty,changeIndex);
        getModel().setValue("issinlowlimit",BigDecimal.ZERO,changeIndex);
        getModel().setValue("lackraitioqty",demandqty,changeIndex);
        getModel().setValue("overissuecontrl","A",changeIndex);

        boolean isShow = false;
        if(changeIndex==currentSelectIndex){
            isShow = true;
            getModel().setValue("issinhighlimitfield",BigDecimal.ZERO);
            getModel().setValue("extraratioqtyfield",demandqty);
            getModel().setValue("issinlowlimitfield",BigDecimal.ZERO);
            getModel().setValue("lackraitioqtyfield",demandqty);
        }
        getModel().setValue("overissuecontrlfield","A");
        lockLimitQty(changeIndex, currentSelectIndex);

        // Only a change of the negative flag touches the issued quantity: it becomes the demand
        // quantity when the flag is on, and zero when it is off.
        if(key.equals("iscannegative")){
           if((boolean) getModel().getValue("iscannegative",changeIndex)){
               getModel().setValue("actissueqty",getModel().getValue("demandqty",changeIndex),changeIndex);
               if(changeIndex==currentSelectIndex){
                  getModel().setValue("actissueqtyfield",getModel().getValue("demandqty",changeIndex));
               }
           }else{
               getModel().setValue("actissueqty",BigDecimal.ZERO,changeIndex);
               if(changeIndex==currentSelectIndex){
                   getModel().setValue("actissueqtyfield",BigDecimal.ZERO);
               }
           }

        }
        //重算可领送料数量
        MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
        //计算未领数量、使用数量、在制数量
        //此处按照单据类型取订单分录
        DynamicObject stockEntry = getModel().getEntryRowEntity("stockentry", changeIndex);
        DynamicObject orderEntry;
        if(EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())){
            orderEntry = (DynamicObject)getModel().getValue("entryorderentryid",changeIndex);
        }else{
            orderEntry = (DynamicObject)getModel().getValue("orderentryid");
        }
        // Without an order entry, only the sendable quantity is recalculated; unissued, use and
        // WIP quantities keep their values.
        if(orderEntry==null){
            return;
        }
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontypeid");
        getModel().setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);
        String modelName=this.getModel().getDataEntityType().getName();
        // The use quantity is computed against the order entity that matches this bill's family,
        // change or plain stock.
        String ordername="";
        if(EntityNameUtils.getAllStockChangeName().contains(modelName)){
            ordername=EntityNameUtils.getEntityName(EntityNameUtils.STOCK_CHANGE,EntityNameUtils.ORDER,modelName);
        }else{
            ordername=EntityNameUtils.getEntityName(EntityNameUtils.STOCK,EntityNameUtils.ORDER,modelName);
        }
        // Each value is computed on the row object first and then written through the model, so
        // the grid and the panel get it.
        stockEntry.set("useqty",
                MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(),transactiontype,ordername));
        getModel().setValue("useqty", stockEntry.get("useqty"), changeIndex);
        if(changeIndex==currentSelectIndex){
            getModel().setValue("useqtyfield", stockEntry.get("useqty"));
        }
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        getModel().setValue("wipqty", stockEntry.get("wipqty"),changeIndex);
        if(changeIndex==currentSelectIndex){
            getModel().setValue("wipqtyfield", stockEntry.get("wipqty"));
        }
    }
    /**
     * Locks the location when no warehouse is set; otherwise unlocks it only for warehouses that
     * use locations, and never for jump-level rows.
     */
    private void lockLocationField(Object newObj,int changeIndex) {
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        if (DyObjUtils.isEmptyId(dyObjId)){
            //未录入仓库，锁定仓位
            this.getView().setEnable(Boolean.FALSE,new String[]{"locationfield"});
            return;
        }
        long warehouseId = dyObjId;
        DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
        boolean isopenlocation = warehouse.getBoolean("isopenlocation");
        if(isopenlocation && !isJumpLevel(changeIndex)){
            this.getView().setEnable(Boolean.TRUE, new String[]{"locationfield"});
        }else{
            this.getView().setEnable(Boolean.FALSE, new String[]{"locationfield"});
        }
    }
    /**
     * Same rule for the transfer-out location; a missing warehouse locks it.
     */
    private void lockOutLocationField(Object newObj,int changeIndex) {
        if (null == newObj){
            //未录入调出仓库，锁定仓位
            this.getView().setEnable(Boolean.FALSE,new String[]{"outlocationfield"});
            return;
        }
        DynamicObject warehouseObj = (DynamicObject) newObj;
        long warehouseId = (Long)warehouseObj.getPkValue();
        DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
        boolean isopenlocation = warehouse.getBoolean("isopenlocation");
        if(isopenlocation && !isJumpLevel(changeIndex)){
            this.getView().setEnable(Boolean.TRUE, new String[]{"outlocationfield"});
        }else{
            this.getView().setEnable(Boolean.FALSE, new String[]{"outlocationfield"});
        }
    }

    /**
     * Checks that a row can take quantity input. When the material or stock id is missing it only
     * shows a tip; when the unit or quantity type is missing it also clears the field that was
     * just changed.
     */
    private boolean checkEntryMust(String field,int currentRow) {
        DynamicObject mtfmaterial = (DynamicObject)this.getModel().getValue("materialid",currentRow);
        if(mtfmaterial==null){
            this.getView().showTipNotification(ResManager.loadKDString( "请先录入组件。","ManufstockTplEdit_23","bd-mpdm-formplugin"));
            return false;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        if(EntityNameUtils.getAllStockChangeName().contains(entityName)){
            // A stock id of "0" or "" means the change row has no component list yet.
            String stockId = this.getModel().getValue("stockid",currentRow).toString();
            if("0".equals(stockId) || "".equals(stockId)){
                this.getView().showTipNotification(ResManager.loadKDString( "请先录入组件清单编号。","ManufstockTplEdit_24","bd-mpdm-formplugin"));
                return false;
            }
        }
        DynamicObject unit = (DynamicObject)this.getModel().getValue("materialunitid",currentRow);
        if(unit == null){
            this.getView().showTipNotification(ResManager.loadKDString( "分录基本单位为空。","ManufstockTplEdit_25","bd-mpdm-formplugin"));
            this.getModel().setValue(field, null,currentRow);
            return false;
        }
        String qtyType = (String)getModel().getValue("qtytype",currentRow);
        if(StringUtils.isEmpty(qtyType)){
            this.getView().showTipNotification(ResManager.loadKDString( "请填写“用量类型”。","ManufstockTplEdit_26","bd-mpdm-formplugin"));
            this.getModel().setValue(field, null,currentRow);
            return false;
        }
        return true;
    }
    /**
     * Sets the edit state of aux property and stock transfer for manually added rows, then the
     * transfer and limit locks; jump-level rows are skipped entirely.
     */
    private void setAuxpropLock(Object materialMft,int changeIndex,int currentSelectIndex) {
        if(isJumpLevel(changeIndex)){
            return;
        }
        Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend",changeIndex);
        //是否取自配方
        Boolean isProgramme =  "F".equals(this.getModel().getValue("sourcetype",changeIndex));
        if(changeIndex==currentSelectIndex){
            //手工新增的组件可编辑辅助属性与备料调拨
            if(materialMft !=null && !isbomextend && !isProgramme){
                DynamicObject mateMft = (DynamicObject) materialMft;
                DynamicObject material = mateMft.getDynamicObject("masterid");
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                this.getView().setEnable(Boolean.TRUE,new String[]{"isstockallotfield"});
                if(material != null){
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if(isuseauxpty){
                        this.getView().setEnable(Boolean.TRUE,new String[]{"auxpropertyfield"});
                    }else{
                        this.getView().setEnable(Boolean.FALSE,new String[]{"auxpropertyfield"});
                    }
                }

            }else{
                this.getView().setEnable(Boolean.FALSE,new String[]{"auxpropertyfield"});
                if(!StringUtils.equals("om_mftstock",this.getModel().getDataEntityType().getName())){
                    this.getView().setEnable(Boolean.FALSE,new String[]{"isstockallotfield"});
                }
            }
            BigDecimal canqty = (BigDecimal) getModel().getValue("cansendqty",changeIndex);
            // A negative sendable quantity is shown as 0 in the panel; the row keeps its own
            // value.
            if(canqty.compareTo(BigDecimal.ZERO)<0){
                getModel().setValue("cansendqtyfield", 0);
            }
        }
        isstockallotChange(changeIndex,currentSelectIndex);
        lockLimitQty(changeIndex, currentSelectIndex);
    }


    /**
     * 负数组件不发放的处理
     */
    private void lockLimitQty(int changeIndex,int currentSelectIndex) {
        // A negative component is not issued: issue mode becomes "C" and backflush "A", and for
        // the shown row those controls and over-issue are locked. Otherwise the shown row's
        // controls are unlocked.
        if ((boolean) getModel().getValue("iscannegative",changeIndex)) {
            getModel().setValue("issuemode","C",changeIndex);
            getModel().setValue("isbackflush","A",changeIndex);
            if(changeIndex==currentSelectIndex){
                this.getView().setEnable(Boolean.FALSE,new String[]{"overissuecontrlfield"});
                this.getView().setEnable(Boolean.FALSE,new String[]{"issuemodefield"});
                this.getView().setEnable(Boolean.FALSE,new String[]{"backflushfield"});
                getModel().setValue("issuemodefield","C");
                getModel().setValue("backflushfield","A");
            }
        } else {
            if(changeIndex==currentSelectIndex){
                this.getView().setEnable(Boolean.TRUE,new String[]{"overissuecontrlfield"});
                this.getView().setEnable(Boolean.TRUE,new String[]{"issuemodefield"});
                this.getView().setEnable(Boolean.TRUE,new String[]{"backflushfield"});
            }
        }
    }

    /**
     * Enables the transfer-out controls for the shown row only when stock transfer is on. When the
     * row is neither BOM-expanded nor a transfer row, its out org, warehouse and location are
     * cleared.
     */
    private void isstockallotChange(int changeIndex,int currentSelectIndex) {
        Boolean isstockallot = (Boolean) getModel().getValue("isstockallot",changeIndex);
        Boolean isbomextend = (Boolean) getModel().getValue("isbomextend",changeIndex);
        if(changeIndex==currentSelectIndex){
            if(isstockallot){
                this.getView().setEnable(Boolean.TRUE , new String[]{"outorgunitfield"});
                this.getView().setEnable(Boolean.TRUE , new String[]{"outwarehousefield"});
            }else{
                this.getView().setEnable(Boolean.FALSE , new String[]{"outorgunitfield"});
                this.getView().setEnable(Boolean.FALSE , new String[]{"outwarehousefield"});
                this.getView().setEnable(Boolean.FALSE , new String[]{"outlocationfield"});
            }
        }
        // A missing flag stops before anything is cleared.
        if(ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)){
            return ;
        }
        if(!isbomextend && !isstockallot ){
            getModel().setValue("outorgunitid",null,changeIndex);
            getModel().setValue("outwarehouseid",null,changeIndex);
            getModel().setValue("outlocation",null,changeIndex);
            if(changeIndex==currentSelectIndex){
                getModel().setValue("outorgunitfield",null);
                getModel().setValue("outwarehousefield",null);
                getModel().setValue("outlocationfield",null);
            }

        }
    }

    /**
     * Applies material defaults to a new component row. Wastage formula, flags, issue mode and
     * backflush come from the material records; the warehouse and org come from CreateStockUtils;
     * the rework flag is set, the owner is defaulted, and the panel is synced when the row is
     * shown. A null material changes nothing, and a missing org stops after the master id is set.
     */
    private void setDefault(int changeIndex, int currentSelectIndex, Object newObj) {
        if(newObj!=null){
            DynamicObject material = (DynamicObject)newObj;
            DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject masterid = materialinfo.getDynamicObject("masterid");
            this.getModel().setValue("materielmasterid",masterid,changeIndex);
            QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
            filter.and(new QFilter("status", "=","C"));
            filter.and(new QFilter("enable", "=","1"));
            DynamicObject mtfOrg =(DynamicObject)getModel().getValue("org");
            if (mtfOrg == null){
                return;
            }
            // The wastage formula comes from the material's plan info for this org; without plan
            // info it is "B" when the transaction type considers loss, and "" otherwise.
            DynamicObject loadSingle = MaterialPlanQueryHelper.getDataCacheByMaterialID(masterid.getLong("id"),mtfOrg.getLong("id"),null);
            String wastagerateformula = "B";
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            boolean isConsiderLoss = false;
            if (tran!=null){
                isConsiderLoss = tran.getBoolean("isconsiderloss");
            }
            if(loadSingle != null) {
                wastagerateformula = loadSingle.getString("wastagerateformula");
            }else if(!isConsiderLoss){
                wastagerateformula = "";
            }
            getModel().setValue("wastagerateformula",wastagerateformula,changeIndex);
            // Raised so the following writes are not handled again; the supplyorgid write still
            // passes the guard and clears batch and lot through propertyChanged.
            this.getPageCache().put("isIgnoreChangeMftstock","true");
            this.getModel().setValue("isbulkmaterial",materialinfo.get("isbulkmaterial"),changeIndex);
            this.getModel().setValue("isstockallot",materialinfo.get("isstockallot"),changeIndex);

            String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
            this.getModel().setValue("issuemode",modestring ,changeIndex);
            this.getModel().setValue("batchno", null,changeIndex);
            this.getModel().setValue("lot", null,changeIndex);
            this.getModel().setValue("isbackflush",materialinfo.get("isbackflush"),changeIndex);

            //计算供货仓库供货仓位
            String entityName = this.getModel().getDataEntityType().getName();

            DynamicObject orderEntry=null;
            if(EntityNameUtils.getAllStockChangeName().contains(entityName)){
                orderEntry = (DynamicObject)getModel().getValue("entryorderentryid",changeIndex);
            }else{
                orderEntry = (DynamicObject)getModel().getValue("orderentryid");
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject stockEntry = getModel().getEntryRowEntity("stockentry", changeIndex);
            // Then copies the supply org, warehouses and locations from the row object, after
            // CreateStockUtils.getStockWareHouse has been called with it, through setValue.
            CreateStockUtils.getStockWareHouse(stockEntry, orderEntry, org, entityName);
            this.getModel().setValue("supplyorgid",stockEntry.get("supplyorgid"),changeIndex);
            this.getModel().setValue("warehouseid",stockEntry.get("warehouseid"),changeIndex);
            this.getModel().setValue("location",stockEntry.get("location"),changeIndex);
            this.getModel().setValue("outorgunitid",stockEntry.get("outorgunitid"),changeIndex);
            this.getModel().setValue("outwarehouseid",stockEntry.get("outwarehouseid"),changeIndex);
            this.getModel().setValue("outlocation",stockEntry.get("outlocation"),changeIndex);

            setMaterialInvInfo(changeIndex);
           //组件是否返工物料
            DynamicObject product = (DynamicObject) getModel().getValue("productid");
            // Change entities compare against the row's own product.
            if(EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())){
                product = (DynamicObject) getModel().getValue("productno",changeIndex);
            }
            // A component that is the product itself is flagged as rework ("true"); all others are
            // "false".
            this.getModel().setValue("rework","false",changeIndex);
            if(material != null && product != null && material.getPkValue().equals(product.getPkValue())){
                this.getModel().setValue("rework","true",changeIndex);
            }

            MPDMMftGenStocksUtils.setbackflush(materialinfo.get("isbackflush"), changeIndex, getModel(), this.getView(),true);
            //初始化货主规则
            setSupplyorgfield("", changeIndex);
            if(changeIndex==currentSelectIndex){
                this.getPageCache().put("isIgnoreChangeMftstock","true");
                this.getModel().setValue("supplyorgfield",getModel().getValue("supplyorgid",changeIndex));
                this.getModel().setValue("isbulkmaterialfield",materialinfo.get("isbulkmaterial"));
                this.getModel().setValue("isstockallotfield", materialinfo.get("isstockallot"));
                this.getModel().setValue("warehousefield",getModel().getValue("warehouseid",changeIndex));
                lockLocationField(this.getModel().getValue("warehouseid",changeIndex), changeIndex);
                this.getModel().setValue("locationfield",getModel().getValue("location",changeIndex));
                this.getModel().setValue("outorgunitfield",getModel().getValue("outorgunitid",changeIndex));
                this.getModel().setValue("outwarehousefield",getModel().getValue("outwarehouseid",changeIndex));
                lockOutLocationField(this.getModel().getValue("outwarehouseid",changeIndex),changeIndex);
                this.getModel().setValue("outlocationfield",getModel().getValue("outlocation",changeIndex));
                this.getModel().setValue("issuemodefield",modestring);
                this.getModel().setValue("backflushfield",materialinfo.get("isbackflush"));
            }
        }
    }
    /**
     * Looks up inventory info from the supply org and the material master; a row without material
     * keeps its old value.
     */
    private void setMaterialInvInfo(int changeIndex){
        DynamicObject mtfOrg= (DynamicObject) getModel().getValue("supplyorgid",changeIndex);
        DynamicObject materialMft = (DynamicObject) getModel().getValue("materialid",changeIndex);
        if(materialMft != null){
            this.getModel().setValue("materielinv", MaterialInvInfoHelper.getMaterialInvInfo(mtfOrg, materialMft.getDynamicObject("masterid")), changeIndex);
        }
    }

    /**
     * 更新货主规则
     * @param flag
     */
    private void setSupplyorgfield(String flag,int currentSelectIndex) {
        // The row passed in supplies the data, while the grid selection decides whether the panel
        // supplier control is touched. Owner type "bos_org" makes the supplier mandatory and,
        // unless flag is "mustinput", defaults it to the first of the supply org's owners,
        // followed by the org itself when it is an accounting org, or clears it when the list is
        // empty. Other owner types make the supplier optional.
        int currentIndex = getSelectEntryRowIndex();
        String supplyfield =(String) this.getModel().getValue("supplymode",currentSelectIndex);
        FieldEdit supplierField = (FieldEdit)this.getView().getControl("supplierfield");
        DynamicObject sypplyorgfield =(DynamicObject)this.getModel().getValue("supplyorgid",currentSelectIndex);
        if("bos_org".equals(supplyfield)){
            if(currentIndex != -1){
                supplierField.setMustInput(true);
            }
            if(!"mustinput".equals(flag)){
                if(sypplyorgfield != null){
                    ArrayList<Object> array = new ArrayList<>();
                    Long orgId = (Long) sypplyorgfield.getPkValue();
                    List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
                    array.addAll(ownerArray);
                    if((Boolean)sypplyorgfield.get("fisaccounting")){
                        array.add(sypplyorgfield.getPkValue());
                    }

                    if(!array.isEmpty()){
                        if(currentIndex != -1){
                            this.getModel().setValue("supplierfield",array.get(0));
                        }
                        this.getModel().setValue("supplierid",array.get(0),currentSelectIndex);
                    }else{
                        if(currentIndex != -1){
                            this.getModel().setValue("supplierfield",null);
                        }
                        this.getModel().setValue("supplierid",null,currentSelectIndex);
                    }
                }
            }
        }else{
            if(currentIndex != -1){
                supplierField.setMustInput(false);
            }
        }
    }
    /**
     * Cancels the picker until a component is entered, then limits versions to its material
     * master; materialid is read without a row index, so the model's current row is used.
     */
    private void bomReVersionBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject material = (DynamicObject)this.getModel().getValue("materialid");
        if (material == null){
            this.getView().showTipNotification(ResManager.loadKDString( "请先录入“组件编码”。","ManufstockTplEdit_38","bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        String materialstr = material.getDynamicObject("masterid").getPkValue().toString();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        //按组件物料过滤
        showParameter.getListFilterParameter().getQFilters().add( (new QFilter("material.id", "=", Long.parseLong(materialstr))));
    }
    /**
     * With owner type "bos_org" and a supply org, the supplier list is limited to that org's
     * owners plus the org itself when it is an accounting org; otherwise the list is not filtered.
     */
    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        String supplyfield =(String) this.getModel().getValue("supplymodefield");
        //货主类型为业务单元时，按供货组织过滤可选货主
        DynamicObject sypplyorgfield =(DynamicObject)this.getModel().getValue("supplyorgfield");
        if("bos_org".equals(supplyfield) && sypplyorgfield != null){
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long)sypplyorgfield.getPkValue();
            List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
            array.addAll(ownerArray);
            if((Boolean)sypplyorgfield.get("fisaccounting")){
                array.add(sypplyorgfield.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add( (new QFilter("id", "in", array)));
        }
    }
    /**
     * Limits supply orgs to the list OrgUnitServiceHelper.getAllToOrg returns for the header org;
     * without a header org, no filter is added.
     */
    private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue("org");
        if(null != supplyOrg){
            List<Long> idList  = OrgUnitServiceHelper.getAllToOrg("04","05",Long.valueOf(supplyOrg.getPkValue().toString()),true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub",Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add( (new QFilter("id", "in", idList)));
        }


    }
    /**
     * Requires a supply warehouse, reloads it, and limits locations to those in its entry rows; a
     * warehouse without locations gives an empty "in" list.
     */
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        List<Object> locationList =new ArrayList<>();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehousefield");
        if(warehouse==null){
            this.getView().showTipNotification(  ResManager.loadKDString("请先录入“供货仓库”。","ManufstockTplEdit_37","bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for(int i = 0; i<col.size() ;i++){
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject)obj.get("location");
            if(location!=null){
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();
        QFilter qfilter=new QFilter("id","in",locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

    }
    /**
     * Requires a supply org and limits warehouses to those WarehouseHelper returns as finished
     * initialisation for it, dropping null ids; when none are left, it filters on id 0 instead of
     * leaving the list unfiltered.
     */
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("supplyorgfield");

        if( org ==null){
            this.getView().showTipNotification(  ResManager.loadKDString("请先录入“供货组织”。","ManufstockTplEdit_30","bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }

        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for(Long warehouseid : warehouseids){
            if(warehouseid != null){
                ids.add(warehouseid);
            }
        }

        if(!ids.isEmpty()){
            ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();
            QFilter qfilter=new QFilter("id","in",ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else{
            ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();
            QFilter qfilter=new QFilter("id","in",Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }
    /**
     * Same as the supply location picker, using the transfer-out warehouse.
     */
    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        List<Object> locationList =new ArrayList<>();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("outwarehousefield");
        if(warehouse==null){
            this.getView().showTipNotification(  ResManager.loadKDString("请先录入“调出仓库”。","ManufstockTplEdit_31","bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for(int i = 0; i<col.size() ;i++){
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject)obj.get("location");
            if(location!=null){
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();
        QFilter qfilter=new QFilter("id","in",locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }
    /**
     * Same as the supply warehouse picker, using the out org and an "=" filter on id 0 when no
     * warehouse is left.
     */
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("outorgunitfield");

        if( org ==null){
            this.getView().showTipNotification(  ResManager.loadKDString("请先录入“调出组织”。","ManufstockTplEdit_32","bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }

        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for(Long warehouseid : warehouseids){
            if(warehouseid != null){
                ids.add(warehouseid);
            }
        }

        if(!ids.isEmpty()){
            ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();
            QFilter qfilter=new QFilter("id","in",ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }else{
            ListShowParameter listShowParameter=(ListShowParameter)e.getFormShowParameter();
            QFilter qfilter=new QFilter("id","=",Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Opens the lot list for the current row; the chosen lot comes back through
            // closedCallBack with action "mpdm_selectlot".
            case "batchno" : //取批号相关点击事件
                IDataModel model = this.getModel();
                MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model, "stockentry");
                break;
            default:
                break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // The returned map gives the lot number, the lot id and the name of the field that takes
        // the id, and both are written to the model's current row.
        if ("mpdm_selectlot".equals(actionId) && (returnData instanceof Map)){
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("stockentry");
            //取批号后 保存 批号和批号id
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;
            String lotidfield = (String) lotAttr.get("lotidfield");
            model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }
   /**
    * 根据分录行号判断是否工艺跳层的行分录数据
    * @param rowIndex
    * @return true：是工艺跳层的分录数据
    */
   public boolean isJumpLevel(int rowIndex) {
       // Index -1 (no row) is never a jump-level row.
       if(rowIndex == -1) return false;
       return (boolean)this.getModel().getValue("isjumplevel",rowIndex);
   }

    /**
     * 根据分录数据判断是否工艺跳层的行分录数据
     * @param stockEntry
     * @return true：是工艺跳层的分录数据
     */
    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

    /**
     * 将工艺跳层带出的组件清单分录字段控制为不可编辑，并回填父项序号
     */
    public void lockJumpLevelRowData() {
        // Runs inside beginInit/endInit, so the writes fire no change handling. It locks every
        // jump-level row, and for "om_mftstock", "pom_mftstock" and "prop_mftstock" rebuilds each
        // row's parent seq from pstockentryid.
        String entityName = this.getModel().getDataEntityType().getName();
        boolean setParentSeq = "om_mftstock".equalsIgnoreCase(entityName)||
                "pom_mftstock".equalsIgnoreCase(entityName) ||
                "prop_mftstock".equalsIgnoreCase(entityName);
        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        int size = stockDymcol.size();
        Map<Long,Integer> seqMap = new HashMap<>(size);
        boolean needLoop = false;
        Set<Integer> updateSeqSet = new HashSet<>(16);
        DataEntityPropertyCollection treeEntryProperties = stockDymcol.getDynamicObjectType().getProperties();
        IDataEntityProperty property = null;
        if(setParentSeq){
            property = treeEntryProperties.get("parentseq");
        }
        this.getModel().beginInit();
        for(int i = 0;i<size; i++){
            DynamicObject stockEntry = stockDymcol.get(i);
            if(isJumpLevel(stockEntry)){
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryfields);
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"batchno"});
            }
            if(setParentSeq){
                // Each row first resets to 0, so rows without a parent end with 0.
                stockEntry.set("parentseq", 0);
                Long stockId = (Long)stockEntry.getPkValue();
                Long parentStockId = stockEntry.getLong("pstockentryid");
                int seq = stockEntry.getInt("seq");
                //记录分录序号，供子项回填父项序号
                seqMap.put(stockId,seq);
                // A parent above the child gets its seq at once; a parent further down is handled
                // in the second pass. For example, when row 1's parent is row 3, the first pass
                // misses it and the second writes row 3's seq.
                if(parentStockId != null && !parentStockId.equals(0L)){
                    //父项已出现
                    if(seqMap.containsKey(parentStockId)){
                        this.getModel().setValue("parentseq",seqMap.get(parentStockId),i);
                        updateSeqSet.add(i);
                        //取消父项序号的业务变更标记
                        if(property != null){
                            // Clears the business-change mark on parentseq so the fill is not
                            // counted as a user edit.
                            stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(),false);
                        }
                    }else{
                        //父项在后面，需二次回填
                        needLoop = true;
                    }
                }
            }
        }
        if(needLoop){
            for(int i = 0;i<size; i++){
                DynamicObject stockEntry = stockDymcol.get(i);
                Long parentStockId = stockEntry.getLong("pstockentryid");
                //有父项且尚未回填的分录
                if(parentStockId != null && !parentStockId.equals(0L) && updateSeqSet.add(i)){
                    this.getModel().setValue("parentseq",seqMap.get(parentStockId),i);
                    //取消父项序号的业务变更标记
                    if(property != null){
                        stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(),false);
                    }
                }
            }
        }
        // Changes made in init mode are not pushed to the grid, so each filled row's parentseq is
        // refreshed after endInit.
        this.getModel().endInit();
        if(!updateSeqSet.isEmpty()){
            for (Integer integer : updateSeqSet) {
                int i = integer.intValue();
                this.getView().updateView("parentseq", i);
            }
        }
    }

}
