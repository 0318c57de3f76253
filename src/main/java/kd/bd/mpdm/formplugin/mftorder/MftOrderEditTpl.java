package kd.bd.mpdm.formplugin.mftorder;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;
import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamExt;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import org.apache.commons.collections.CollectionUtils;


/**
 * Edit-form plugin for the order bill. It wires the F7 selection filters and the lot picker,
 * handles the time-change dialog callbacks, and mirrors header-level fields onto the rows of
 * treeentryentity when values change.
 *
 * 生产制令模板
 *
 * Bill plugin for the order's product tree entry "treeentryentity": reacts after operations run,
 * opens linked stock, process plan and split-log views, and fills entry defaults on new bills.
 *
 * Edit-form plugin for manufacturing orders. It adjusts copied rows, locks controls by bill status
 * and source tracking, guards copy, delete-row and split operations, and filters each F7 picker by
 * the current row.
 *
 * Bill plug-in for manufacturing order edit pages. It handles clicks, row clicks and F7 selection,
 * and mirrors the selected entry row into the "entry*" header fields.
 *
 * Bill edit plugin for a manufacturing order with a tree entry ("treeentryentity"). It checks plan
 * dates against the production calendar before submit and builds joint and by-product rows from
 * the main product's BOM.
 *
 * Edit-form plugin for the manufacturing order. It handles clicks, row clicks and F7 selection
 * over the tree entry "treeentryentity".
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

    private static final String SUSPEND = "suspend";
    private static final String MASTERID = "masterid";
    /**
     * Action id that closedCallBack compares with the callback's action id; when it matches and
     * the return value is a Map, the picked lot number and lot id are written onto the model's
     * current entry row.
     */
    private static final String SELECTLOT = "mpdm_selectlot";
    /**
     * Operation keys that isBizOperation recognises. After any of them succeeds, afterDoOperation
     * clears the entry* header band, resets the header controls to their no-row state, refreshes
     * the page and drops cached entry references. An operation key missing from this set gets none
     * of that reset, so a new row-level business operation must be added here to get it.
     */
    private static Set<String> bizOp = Sets.newHashSet(
            new String[]{
                    "keep", "cancel",
                    "multransmit", "hold", "error", "transmit", "untransmit", "beginwork", "unbeginwork",
                    "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial"});
    /**
     * Header fields of the entry* band that stand for one row. propertyChanged uses isHeadField on
     * these names to apply a change to the first selected grid row instead of the row index
     * carried by the change data, and it stops handling the change when that selected index is -1.
     */
    private static final String[] HEADFIELDS = { "entryoutputoperation", "entryauxproperty", "entryinwardept", "entrywarehouse", "entrylocation", "entryiscontrolqty", "entryrcvinhighlimit", "entryrcvinlowlimit", "entryyieldrate" };

    // region Overrides
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on the tree entry refill the entry* header band through entryRowClick. The
        // controls fetched from here up to the process route are cast and used without a null
        // check, so every form bound to this plugin must define them; the controls fetched
        // afterwards are only registered when the form has them.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
        entryGrid.addRowClickListener(this);
        BasedataEdit otherLocation = (BasedataEdit) this.getView().getControl("entrylocation");
        otherLocation.addBeforeF7SelectListener(this);
        BasedataEdit unit = (BasedataEdit) this.getView().getControl("unit");
        unit.addBeforeF7SelectListener(this);
        // Clicking the batchno field opens the lot picker through click(), rather than through a
        // before-F7 filter like the other fields here.
        this.addClickListeners("batchno");
        BasedataEdit otherwarehouse = (BasedataEdit) this.getView().getControl("entrywarehouse");
        otherwarehouse.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit) this.getView().getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit processroute = (BasedataEdit) this.getView().getControl("processroute");
        processroute.addBeforeF7SelectListener(this);
        BasedataEdit routereplace = (BasedataEdit) this.getView().getControl("routereplace");
        if (routereplace != null) {
            routereplace.addBeforeF7SelectListener(this);
        }
        BasedataEdit manuversion = (BasedataEdit) this.getView().getControl("manuversion");
        if (manuversion != null) {
            manuversion.addBeforeF7SelectListener(this);
        }

        BasedataEdit producedept = (BasedataEdit) this.getView().getControl("producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }

        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryinwardept = (BasedataEdit) this.getView().getControl("entryinwardept");
        if (entryinwardept != null) {
            entryinwardept.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryopration = (BasedataEdit) this.getView().getControl("entryoutputoperation");
        if (entryopration != null) {
            entryopration.addBeforeF7SelectListener(this);
        }
        BasedataEdit configuredcode = (BasedataEdit) this.getView().getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }
        BasedataEdit tracknumber = (BasedataEdit) this.getView().getControl("tracknumber");
        if (tracknumber != null) {
            tracknumber.addBeforeF7SelectListener(this);
        }
        BasedataEdit bom = (BasedataEdit) this.getView().getControl("bomid");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }
        BasedataEdit qualityorg = (BasedataEdit) this.getView().getControl("qualityorg");
        if (qualityorg != null) {
            qualityorg.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the batchno key is handled; any other clicked control falls through the switch with
        // no effect.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "batchno":
                IDataModel model = getModel();
                // Opens the lot list for the tree entry. The chosen lot comes back through
                // closedCallBack, which writes the lot number and lot id when the action id equals
                // SELECTLOT.
                MftOrderSelectLotMain.showPageLotMainfileList(this,getView(),model,"treeentryentity");
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // Lot picker result. The values go to the model's current entry row, which is the row the
        // framework treats as focused and may differ from the first selected grid row used
        // elsewhere in this class.
        if (SELECTLOT.equals(actionId) && returnData instanceof Map) {
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            @SuppressWarnings("unchecked") Map<String,Object> lotAttr = (Map<String,Object>)returnData;
            // batchno has to be set before lot: the batchno branch of propertyChanged always
            // clears lot on the row, so writing lot second keeps the id that the picker returned
            // instead of having it wiped.
            model.setValue("batchno", lotAttr.get("lotnumber"),rowIndex);
            model.setItemValueByID("lot", lotAttr.get("lotid"),rowIndex);
        }
        // The three time-change dialogs return a map that MftOrderModTimeUtils turns into one
        // string. That string travels in the option variable modCloseTimeOp whichever dialog it
        // came from, together with the row list that modclosetime, modtransmittime or modBookDate
        // stored under billAndSelectRowMapList before opening the dialog. A null return value,
        // such as a dialog closed without confirming, runs no operation.
        if (null != e.getReturnData() && ("modCloseTime".equals(e.getActionId()) || "modTransmitTime".equals(e.getActionId()) || "modBookDate".equals(e.getActionId()))) {
            @SuppressWarnings("unchecked") Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
            String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnDataMap);
            OperateOption submitOption = OperateOption.create();
            String jsonString = this.getPageCache().get("billAndSelectRowMapList");
            submitOption.setVariableValue("modCloseTimeOp", timeStr);
            submitOption.setVariableValue("billAndSelectRowMapList", jsonString);
            if ("modCloseTime".equals(e.getActionId())) {
                getView().invokeOperation("modCloseTimeOp", submitOption);
            } else if ("modTransmitTime".equals(e.getActionId())) {
                getView().invokeOperation("modTransmitTimeOp", submitOption);
            } else if ("modBookDate".equals(e.getActionId())) {
                // For the book-date dialog the returned modtype chooses the operation: A runs the
                // begin-book-date operation and then refresh, B runs the close-book-date operation
                // without refresh, and any other value, or no modtype at all, runs nothing.
                Object modTypeObj = returnDataMap.get("modtype");
                if (null != modTypeObj) {
                    String modType = String.valueOf(modTypeObj);
                    switch (modType) {
                        case "A":
                            getView().invokeOperation("modbeginbookdateOp", submitOption);
                            getView().invokeOperation("refresh");
                            break;
                        case "B":
                            getView().invokeOperation("modclosebookdateOp", submitOption);
                            break;
                    }
                }
            }

        }
    }

    // endregion

    
    // region Entry Events
    @Override
    public void beforeBindData(EventObject e) {
        // Gives every tree-entry row whose id is 0 a generated id before the page binds, so later
        // code that matches rows by id, such as the pid test in autoChangeCoproduct and the
        // source-bill lookup in afterBindData, works on real keys.
        ORM orm = ORM.create();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        String entityName = dataEntity.getDataEntityType().getName();

        long[] genLongIds = null;
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            // entry rows without an id get a newly generated one
            Long rowid = dynamicObject.getLong("id");
            if (rowid == 0) {
                // One batch the size of the whole collection is generated on the first id-less row
                // only, and row i takes slot i; slots belonging to rows that already have ids stay
                // unused. With three rows where only row 1 has id 0, one batch of three ids is
                // made and row 1 takes the second value.
                if (genLongIds == null) {
                    genLongIds = orm.genLongIds(entityName + ".treeentryentity",
                            dynamicObjectCollection.size());
                }
                dynamicObject.set("id", genLongIds[i]);
            }
        }

        // super runs after the ids are in place, so binding and every later event see the final
        // keys.
        super.beforeBindData(e);
    }
    // endregion

    // region Value Changing
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        
        // Helpers set this flag to "true" around their own model writes. While it is "true" every
        // change event is dropped here, which keeps the handlers below from re-entering each other
        // when they write fields that have handlers of their own.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        String propertyName = e.getProperty().getName();

        // The transaction type is handled before the selection check, so it runs even when no grid
        // row is selected. After the header work in propChangeTransactionType, each row of product
        // type C that has a material gets its BOM re-picked for the new type, and its child rows
        // are rebuilt from that BOM unless the type was cleared.
        if ("transactiontype".equals(propertyName)) {
            propChangeTransactionType(e.getChangeSet()[0]);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntites = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entryEntites.size(); i++) {
                DynamicObject entryEntity = entryEntites.get(i);
                DynamicObject material = entryEntity.getDynamicObject("material");
                String productType = entryEntity.getString("producttype");
                if ("C".equals(productType) && material != null) {
                    DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", i);
                    setECNVersionByExpandDate(i, material.getDynamicObject(MASTERID), manuversion);
                    if (e.getChangeSet()[0].getNewValue() != null) {
                        autoCreateEntryByBOM(i);
                    }
                }

            }
        }

        // Apart from the transaction type above, nothing runs without a selected row except
        // planbegintime, because confirmCallBack changes plan begin times on rows while the grid
        // may have no selection at all.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0 && !"planbegintime".equals(propertyName)) {
            return;
        }

        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        // An entry* header field carries the change for the selected row, so the first selected
        // row index replaces the one from the change data before any of the branches below use it.
        if (isHeadField(propertyName)) {
            rowIndex = entryGrid.getSelectRows()[0];
            if (rowIndex == -1) {
                return;
            }
        }
        // Marks the page as changed; beforeClosed asks about unsaved data only when this flag is
        // "true" and the bill status is A.
        this.getPageCache().put("checkDataChange", "true");

        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();

        // A new BOM expansion time is checked against the BOM version's valid window first, then
        // the manufacturing version is re-picked, because the version lookup in setManuVersion
        // sends the expansion date as bomdate.
        if ("expendbomtime".equals(propertyName)) {
            propChangeExpandBOMTime(cd);
            setManuVersion(rowIndex);
        }

        // Quantity drives the inbound limits, the scrap quantity and the child quantities in
        // propChangeQty, and the manufacturing version is re-picked afterwards because
        // setManuVersion sends the row's base quantity to the version service.
        if ("qty".equals(propertyName)) {
            propChangeQty(cd);
            setManuVersion(rowIndex);
        }

        if ("baseqty".equals(propertyName)) {
            propChangeBaseQty(cd);
        }

        if ("auxptyqty".equals(propertyName)) {
            propChangeAuxptQty(cd);
        }

        // The header aux property is copied onto the row. The BOM is re-queried only when both the
        // old and the new value exist and their ids differ, so choosing a first value or clearing
        // the value leaves the row's BOM as it is; the version is re-picked in every case.
        if ("entryauxproperty".equals(propertyName)) {
            this.getModel().setValue("auxproperty", newValue, rowIndex);
            if (null != newValue && null != oldValue && !((DynamicObject) newValue).getString("id").equals(((DynamicObject) oldValue).getString("id"))) {
                queryBomAndSet(rowIndex);
            }
            setManuVersion(rowIndex);
        }

        // Changing the inward organisation clears the header warehouse, because warehouses are
        // filtered by that organisation; clearing it runs the entrywarehouse branch below on the
        // same selected row.
        if ("entryinwardept".equals(propertyName)) {
            this.getModel().setValue("inwardept", newValue, rowIndex);
            this.getModel().setValue("entrywarehouse", null);
        }
        // When plan scope is in use the header warehouse is not copied onto the row and the
        // location is neither cleared nor re-enabled.
        if ("entrywarehouse".equals(propertyName)) {
            boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
            if (!usePlanscope) {
                this.getModel().setValue("warehouse", newValue, rowIndex);
                this.getModel().setValue("entrylocation", null);
                if (newValue != null) {
                    // The location field is enabled only for a warehouse whose cached record has
                    // isopenlocation set; clearing the warehouse leaves the location's enabled
                    // state as it was.
                    long warehouseId = (Long) ((DynamicObject) newValue).getPkValue();
                    DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
                    boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    if (isopenlocation) {
                        this.getView().setEnable(Boolean.TRUE, "entrylocation");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "entrylocation");
                    }
                }

            }
        }
        if ("entrylocation".equals(propertyName))
            this.getModel().setValue("location", newValue, rowIndex);

        // Switching inbound quantity control on enables the limit fields, loads the default upper
        // and lower limits from the material's manufacturing info into both the row and the header
        // band, and recomputes the maximum and minimum. With no material the whole handler stops
        // here, so none of the later branches run for this change.
        if ("entryiscontrolqty".equals(propertyName)) {
            this.getModel().setValue("iscontrolqty", newValue, rowIndex);
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, "entryrcvinhighlimit", "entryrcvinlowlimit");
                DynamicObject material = (DynamicObject) this.getModel().getValue("material");
                if (material == null) {
                    return;
                }
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                this.getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
                this.getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
                this.getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
                this.getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));
                calHighQty(rowIndex);
                calLowQty(rowIndex);
            } else {
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.getView().setEnable(Boolean.FALSE, "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit");
                BigDecimal baseqty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);

                this.getModel().setValue("entryinwarmax", baseqty);
                this.getModel().setValue("entryinwarmin", baseqty);
                this.getModel().setValue("entryrcvinhighlimit", null);
                this.getModel().setValue("entryrcvinlowlimit", null);

                this.getModel().setValue("inwarmax", baseqty);
                this.getModel().setValue("inwarmin", baseqty);
                this.getModel().setValue("rcvinhighlimit", null);
                this.getModel().setValue("rcvinlowlimit", null);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }

        if ("entryrcvinhighlimit".equals(propertyName)) {
            // When calHighQty returns false, the previous limit is restored on both the header
            // field and the row, with change events off so the restore does not come back here.
            if (!calHighQty(rowIndex)) {
                this.getModel().beginInit();
                this.getModel().setValue("entryrcvinhighlimit", oldValue);
                this.getModel().setValue("rcvinhighlimit", oldValue, rowIndex);
                this.getModel().endInit();
            } else {
                this.getModel().setValue("rcvinhighlimit", newValue, rowIndex);
            }
        }

        // Same restore rule as the upper limit: when calLowQty cannot compute a minimum, the
        // previous lower limit is put back on the header and the row without change events;
        // otherwise the new limit is copied to the row.
        if ("entryrcvinlowlimit".equals(propertyName)) {
            if (!calLowQty(rowIndex)) {
                this.getModel().beginInit();
                this.getModel().setValue("entryrcvinlowlimit", oldValue);
                this.getModel().setValue("rcvinlowlimit", oldValue, rowIndex);
                this.getModel().endInit();
            } else {
                this.getModel().setValue("rcvinlowlimit", newValue, rowIndex);
            }
        }
        // The header output operation is mirrored onto the row's outputoperation field.
        if ("entryoutputoperation".equals(propertyName)) {
            this.getModel().setValue("outputoperation", newValue, rowIndex);
        }

        // Any new product type clears the row's material first. Type C clears and disables the
        // output operation and enables the row's process route; any other type clears the route
        // through DomainIgnoreValSeUtil, disables it, and enables the output operation instead.
        if ("producttype".equals(propertyName)) {
            this.getModel().setValue("material", null, rowIndex);
            if ("C".equals(newValue.toString())) {
                this.getModel().setValue("entryoutputoperation", null);
                this.getView().setEnable(Boolean.FALSE, "entryoutputoperation");
                this.getView().setEnable(Boolean.TRUE, rowIndex, "processroute");
            } else {
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex, DomainEnum.PROP.getName());
                this.getView().setEnable(Boolean.TRUE, "entryoutputoperation");
                this.getView().setEnable(Boolean.FALSE, rowIndex, "processroute");
            }
        }

        // A material change resets and refills the dependent row fields in propChangeMaterial,
        // after which the manufacturing version is re-picked for the new material.
        if ("material".equals(propertyName)) {
            propChangeMaterial(cd);
            setManuVersion(rowIndex);
        }

        if ("bomid".equals(propertyName)) {
            propChangeBOM(cd);
        }

        if ("unit".equals(propertyName)) {
            propChangeUnit(cd);
        }

        // Clearing the process route also clears routereplace on the row, since that value comes
        // from the route.
        if (newValue == null && "processroute".equals(propertyName)) {
            this.getModel().setValue("routereplace", null, rowIndex);
        }

        // With a selected row the plan end time is recomputed and the begin time is copied to
        // child rows. Without one, the row indexes that confirmCallBack stored as a comma list are
        // used instead, for example "0,2" recomputes rows 0 and 2, and the list is then emptied so
        // it is processed only once.
        if ("planbegintime".equals(propertyName)) {
            if (entryGrid.getSelectRows().length != 0) {
                calPlanEndTime(rowIndex);
                autoChangeCoproduct(rowIndex, "planbegintime");
            }
            else {
                String planbegintimeentrySeqList = this.getView().getPageCache().get("planbegintimeentrySeqList");
                if (StringUtils.isNotBlank(planbegintimeentrySeqList)) {
                    String[] split = planbegintimeentrySeqList.split(",");
                    for (String s : split) {
                        calPlanEndTime(Integer.parseInt(s));
                        autoChangeCoproduct(Integer.parseInt(s), "planbegintime");
                    }
                    this.getView().getPageCache().put("planbegintimeentrySeqList", "");
                }
            }
        }
        // These keys, like several below, only need their new value copied from this parent row to
        // its child rows, which autoChangeCoproduct does.
        if ("planscope".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, propertyName);
        }
        if ("supplyrule".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, propertyName);
        }
        // A cleared work center ends the handling here; a set one is copied to child rows and the
        // manufacturing version is re-picked, because setManuVersion sends the work center to the
        // version service except on prop_mftorder.
        if ("workcenter".equals(propertyName)) {
            if (newValue == null) {
                return;
            }
            autoChangeCoproduct(rowIndex, "workcenter");
            setManuVersion(rowIndex);
            Object mObj = this.getModel().getValue("manuversion", rowIndex);
            Object cObj = this.getModel().getValue("workcenter", rowIndex);
            Long manuCenterId = 0L;
            Long centerId = 0L;
            if (mObj != null) manuCenterId = (Long) ((DynamicObject) this.getModel().getValue("manuversion",
                    rowIndex)).get("workcenter.id");
            if (cObj != null)
                centerId = (Long) ((DynamicObject) this.getModel().getValue("workcenter", rowIndex)).get("id");
        }
        if ("planendtime".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "planendtime");
        }
        // A chosen route is copied to child rows, and its routereplace value is read from the
        // route's cached record and set on the row.
        if ("processroute".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "processroute");
            if (newValue != null) {
                DynamicObject route = (DynamicObject) newValue;
                if (route != null) route = MsProcessRouteQueryHelper.getDataCacheByID(route.getPkValue());
                this.getModel().setValue("routereplace", route.get("routereplace"), rowIndex);
            }
        }
        if ("routereplace".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "routereplace");
        }
        if ("producedept".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "producedept");
        }
        if ("tracknumber".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "tracknumber");
        }
        if ("inwardept".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "inwardept");
            setMaterialInvInfo(rowIndex);
        }
        if ("srcbillno".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "srcbillno");
        }
        // The header yield rate is written to the model's current entry row, and that row's qty
        // and yield rate then give the estimated scrap quantity through setYieldrateQty.
        if ("entryyieldrate".equals(propertyName)) {
            IDataModel model = this.getModel();
            int entryRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            model.setValue("yieldrate", newValue, entryRowIndex);
            setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(model, "qty", entryRowIndex), DynamicObjDataUtil.getDataModelBigDecimalData(model, "yieldrate", entryRowIndex));

        }

        // propChangeManuVersion checks the version's BOM type and route and brings both onto the
        // row when they pass.
        if ("manuversion".equals(propertyName)) {
            propChangeManuVersion(cd);
        }

        // A configured code change may drop the BOM in propChangeConfigCode; the version is then
        // re-picked, and setBom chooses a BOM that matches the new version and code, in that order
        // so the BOM follows the new version.
        if ("configuredcode".equals(propertyName)) {
            propChangeConfigCode(newValue, rowIndex);
            setManuVersion(rowIndex);
            setBom(rowIndex);
        }

        // Bill status D locks the page and status A unlocks it through setEnableViseble.
        if ("billstatus".equals(propertyName)) {
            setEnableViseble(e.getChangeSet()[0].getNewValue());
        }
        // a typed lot number drops full-width spaces and unlinks the selected lot
        if ("batchno".equals(propertyName)) {
            // Suppression is on so that writing the cleaned lot number back does not run this
            // branch again.
            this.getPageCache().put("isIgnoreChangeListener","true");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
            String lotnumber  = dynamicObject.getString("batchno");
            if(lotnumber!=null)
            {
                lotnumber = lotnumber.replaceAll("\u3000","").trim();
                this.getModel().setValue("batchno",lotnumber,rowIndex);
            }
            // Any typed change unlinks the lot master record; only closedCallBack sets lot, and it
            // does so after batchno for this reason.
            this.getModel().setValue("lot", null,rowIndex);
            this.getPageCache().put("isIgnoreChangeListener","false");
        }
        // A new quality organisation recomputes whether the row needs inspection.
        if ("qualityorg".equals(propertyName)) {
            propChangeQualityorg(cd);
        }
        if ("bdproject".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "bdproject");
        }
        // Clears the suppression flag after every change that reaches this point, so a helper that
        // set it and returned early, as propChangeBaseQty does without a base unit, does not leave
        // later changes ignored.
        this.getPageCache().put("isIgnoreChangeListener","false");
        // Auxiliary unit changes are handled per change entry; a cleared unit, or one with a
        // non-positive id, zeroes that row's aux quantity.
        for (ChangeData changeData : e.getChangeSet()) {
            switch (propertyName) {
                case "auxptyunit":
                    auxPtyUnitChange(changeData);
                    break;
            }
        }
    }

	/**
	 * 设置BOM
	 * 
	 * @param rowIndex
	 */
	private void setBom(int rowIndex) {
		// Re-selects the row's BOM from cache using the master material, the order's org, the
		// manufacturing version, the allowed BOM types, the expansion date, the aux property and
		// the configured code. A missing expansion date falls back to the current time.
		Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
		if (expendbomtime == null) {
			expendbomtime = new Date();
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		//获取生产事务类型的BOM类型集合
		Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
		String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
		String orderByStr = "";
		DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", rowIndex);
		if(manuversion != null){
			// The version stored on the row is replaced by its full cached record before it is
			// passed to the lookup.
			manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
		}

		//get配置编码
		DynamicObject configcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
		// A configured code of 0 stands for no configured code in the lookup.
		Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
		DynamicObject master =  (DynamicObject)this.getModel().getValue("materielmasterid", rowIndex);
		DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
		DynamicObject bom = MsBomQueryHelper.getBomFromCache(master, Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet,expendbomtime, selectProperties, orderByStr, auxproprtty,
				configcodeId);
		// Writes whatever the lookup returned onto bomid; with change handling active this runs
		// the bomid branch of propertyChanged, which rebuilds child rows.
		this.getModel().setValue("bomid", bom, rowIndex);
	}
	
	/**
	 * 获取生产事务类型的BOM类型集合(如果未获取到则为空集合)
	 * @return
	 */
	private Set<Long> getBomTypeIDSet(){
		// Collects the ids of the transaction type's bomtypes multi-select field. No transaction
		// type, or a type with no BOM types, gives an empty set, which callers pass to the BOM
		// lookup unchanged.
		Set<Long> bomTypeIDSet = new HashSet<Long>(16);
		DynamicObject transactiontype =  (DynamicObject)this.getModel().getValue("transactiontype");
		if(transactiontype != null) {
			DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				bomTypeIDSet = new HashSet<Long>(16);
				for(DynamicObject dyn : bomtypes){
					// fbasedataid_id holds the referenced BOM type id of each multi-select entry.
					bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
				}
			}
		}
		return bomTypeIDSet;
	}

	/**
	 * 设置工艺路线版本
	 * 
	 * @param rowIndex
	 */
	private void setManuVersion(int rowIndex) {
		// Asks the manufacturing-version service for the row's version, writes the first match,
		// and fills the scheduler when the row has none. Nothing happens without a transaction
		// type, or when plan scope is off and the type's versionreq is unchecked. A missing
		// material, master material or expansion date clears the version instead of calling the
		// service.
		IDataModel thModel=this.getModel();
		DynamicObject transactionTypeDyn = (DynamicObject) thModel.getValue("transactiontype");
		if(null==transactionTypeDyn){
			return;
		}
		boolean isVersionReq = transactionTypeDyn.getBoolean("versionreq");
		// The plan-scope switch comes from a remote service call on every invocation, and its
		// Boolean result is unboxed.
		boolean isEnablePlanScope = (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IPlanScopeService", "isEnablePlanScope", new Object[0]);
		// 未启用计划范围且事务类型的versionreq未勾选时不处理
		if(!isEnablePlanScope && !isVersionReq) {
			return;
		}

		DynamicObject org = (DynamicObject) thModel.getValue("org");
		//校验物料工作台
		DynamicObject materialInfoDyn = (DynamicObject) thModel.getValue("material", rowIndex);
		if (null == materialInfoDyn) {
			thModel.setValue("manuversion", null, rowIndex);
			return;
		}
		//校验物料
		DynamicObject materialDyn = (DynamicObject) thModel.getValue("materielmasterid", rowIndex);
		if (null == materialDyn) {
			thModel.setValue("manuversion", null, rowIndex);
			return;
		}
		
		BigDecimal qtyDec = (BigDecimal) thModel.getValue("baseqty", rowIndex);
		// Only two zero spellings are turned into plain 0: 0E-10 and 0.0000. Any other scale of
		// zero, such as 0.00, is sent to the service as it is.
		if ("0E-10".equals(qtyDec.toString()) || "0.0000".equals(qtyDec.toString())) {
			qtyDec = BigDecimal.valueOf(0);
		}
		Date expBomDat = (Date) thModel.getValue("expendbomtime", rowIndex);
		if (null == expBomDat) {
			thModel.setValue("manuversion", null, rowIndex);
			return;
		}
		// One request map per row, with the keys bizorg, materialInfo, material, bomdate and qty,
		// plus workcenter, configure and auxproperty when those fields are filled.
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(16);
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("bizorg", org.getPkValue());
		map.put("materialInfo", materialInfoDyn.getPkValue());
		map.put("material", materialDyn.getPkValue());
		map.put("bomdate", expBomDat);
		// On prop_mftorder forms the work center is never sent.
		if (!this.getView().getEntityId().equals("prop_mftorder")) {
			DynamicObject workCenterDyn = (DynamicObject) thModel.getValue("workcenter", rowIndex);
			if (null != workCenterDyn) {
				map.put("workcenter", workCenterDyn.getPkValue());
			}
		}

		//配置/辅助特征
		DynamicObject configureDyn = (DynamicObject) thModel.getValue("configuredcode", rowIndex);
		if (null != configureDyn) {
			map.put("configure", configureDyn.getPkValue());
		}
		DynamicObject auxPropertyDyn = (DynamicObject) thModel.getValue("auxproperty", rowIndex);
		if (null != auxPropertyDyn) {
			map.put("auxproperty", auxPropertyDyn.getPkValue());
		}
		map.put("qty", qtyDec);
		// Each registered extension receives the request map, the model and the row before the
		// service call and may add or change keys; setManuVersionParamByExt adapts one extension
		// to the callReplace function shape.
		PluginProxy<IAutoSetManuVersionParamExt> newExtPlugin = AutoSetManuVersionParamHelper.genExtPluginxy();
		if (newExtPlugin != null){
			newExtPlugin.callReplace(ext -> setManuVersionParamByExt(map, thModel, rowIndex, ext));
		}
		params.add(map);
		// The result is keyed first by org pk, then by master material pk, and holds a set of
		// versions; only the first element in the set's iteration order is used, and the version
		// record is then loaded from cache by its id.
		Map<Object, Map<Object, Set<DynamicObject>>> resMap =  (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd",
				"mpdm", "IAutoSetManuVersionService", "getBatchManuVersion",new Object[] {params});
		// 获取到工艺路线
		if (!resMap.isEmpty()) {
			Map<Object, Set<DynamicObject>> materailAndVersionDyn = resMap.get(org.getPkValue());
			logger.info("materailAndVersionDyn size = " + materailAndVersionDyn.size());
			Set<DynamicObject> versions = materailAndVersionDyn.get(materialDyn.getPkValue());
			if (versions != null && versions.size() > 0) {
				DynamicObject version = (DynamicObject) versions.toArray()[0];
				Object pkValue = version.get("id");
				logger.info("versionId = " + pkValue);
				DynamicObject versionDyn = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pdm_manuversion");
				thModel.setValue("manuversion", versionDyn, rowIndex);
				// The scheduler is only filled when it is empty: the version's person wins,
				// otherwise setSchedulerForPropChange uses the person on the row's material.
				DynamicObject scheduler = (DynamicObject) thModel.getValue("scheduler", rowIndex);
				if (null == scheduler) {
					// 先取工艺路线的负责人
					if (versionDyn.get("person") != null) {
						DynamicObject dynScheduler = (DynamicObject) versionDyn.get("person");
						thModel.setValue("scheduler", dynScheduler, rowIndex);
					} else {// 其次是取物料工作台的负责人
						this.setSchedulerForPropChange(thModel, rowIndex);
					}
				}
			}
		} else {
			// With no result at all the scheduler is taken from the material and the row's version
			// is cleared.
			this.setSchedulerForPropChange(thModel, rowIndex);
			// 清空已选定的工艺路线
			thModel.setValue("manuversion", null, rowIndex);
		}

	}
	
	/**
	 * Called by setManuVersion for each manufacturing-version extension: the extension may change
	 * the request map of the row before the service is called.
	 */
	private Object setManuVersionParamByExt(Map<String, Object> map, IDataModel model, int rowIndex, IAutoSetManuVersionParamExt ext) {
		// callReplace expects a function, so the extension call is wrapped and null returned as
		// its result.
		ext.setManuVersionParam(map, model, rowIndex);
		return null;
	}

	/**
	 * 根据分录中物料工作台的负责人修改调度员
	 */
	private void setSchedulerForPropChange(IDataModel thModel, int rowIndex){
		// Copies the person of the row's material onto scheduler when there is one; with no
		// material or no person the scheduler is left as it was.
		DynamicObject materialManu = (DynamicObject) thModel.getValue("material", rowIndex);
		if (materialManu != null) {
			// 如果物料工作台存在负责人，则根据此项进行调度员修改
			if (materialManu.get("person") != null) {
				DynamicObject person = (DynamicObject) materialManu.get("person");
				thModel.setValue("scheduler", person, rowIndex);
			}
		}
	}

	/**
	 * 配置编码发生变化，将BOM值置空
	 * @param newValue
	 * @param rowIndex
	 */
	private void propChangeConfigCode(Object newValue,int rowIndex) {
		//分录实体
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity",rowIndex);
		//BOM
		DynamicObject bom = dynamicObject.getDynamicObject("bomid");
		// Nothing to reconcile when the row has no BOM.
		if (null==bom) {
			return;
		}
		//判断是否是超级bom
		boolean issuperBom = ConfigBomToStockUtils.chkIsSuperBomType(bom);
		// A BOM that ConfigBomToStockUtils reports as a super BOM is kept whatever the configured
		// code becomes.
		if(issuperBom) {
			return ;
		}
		
		DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
		// A BOM without its own configured code is cleared on any code change, including a change
		// to an empty code.
		if (null==configuredcode) {
			this.getModel().setValue("bomid",null,rowIndex);
			return;
		}
		//如果配置编码修改为空，则不更新BOM。
		if(null==newValue){
			return;
		}
		// The BOM is kept only when the new code's id equals the BOM's own code id; for example a
		// BOM coded 10 stays when the new code is 10 and is cleared when it is 11.
		Object pkValue = ((DynamicObject) newValue).getPkValue();
		if (!((Long)pkValue).equals((Long)configuredcode.getPkValue())) {
			this.getModel().setValue("bomid",null,rowIndex);
		}
	}

	private void setEnableViseble(Object val){
		// Status D disables the content and page panels, hides the delete, save and submit buttons
		// and shows refresh; status A does the reverse. Any other status leaves the view
		// unchanged.
		if ("D".equals(val)) {
			getView().setEnable(false, new String[]{"contentpanelflex", "pagepanel"});
			getView().setVisible(false, new String[]{"bar_del","bar_save","bar_submit"});
			getView().setVisible(true, new String[]{"bar_refresh"});
		} 
		if("A".equals(val)) {
			getView().setEnable(true, new String[]{"contentpanelflex", "pagepanel"});
			getView().setVisible(true, new String[]{"bar_save","bar_submit"});
			getView().setVisible(false, new String[]{"bar_refresh"});

		}
	}
	/**
	 * 切换生产事务类型时触发的事件
	 * 
	 * @param cd
	 */
	private void propChangeTransactionType(ChangeData cd) {
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();

		// Sets biztype from the new type, refuses a type that expands by BOM without BOM types,
		// clears row BOMs whose type no longer fits, and resets the production department on every
		// row.
		DynamicObject transactiontype = (DynamicObject) newValue;

		if (transactiontype != null) {
			long transId = (Long) transactiontype.getPkValue();
			// The new value is swapped for the type's cached record by id before its fields are
			// read.
			transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
			DynamicObject bizType = (DynamicObject)transactiontype.get("transactiontype");
			String bizTypeName = "";
			if(bizType != null){
				bizTypeName = bizType.getString("name");
			}
			this.getModel().setValue("biztype", bizTypeName);
			DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
			// 生产事务类型为按BOM展开，且无bom类型
			String stockmaterials = transactiontype.getString("stockmaterials");
			// stockmaterials A with no BOM types is refused: a tip names the type and the old type
			// is written back with change handling suppressed, so this method is not entered again
			// for the restore.
			if (CollectionUtils.isEmpty(newbomtype) && "A".equals(stockmaterials)) {
				this.getView().showTipNotification(String
						.format(ResManager.loadKDString("生产事务类型（%1$s ）的用料清单为按BOM展开，BOM类型不能为空。", "MftOrderEditTpl_57", "bd-mpdm-formplugin", new Object[0]), transactiontype.getString("name")));
				this.getPageCache().put("isIgnoreChangeListener", "true");
				this.getModel().setValue("transactiontype", oldValue);
				this.getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
			// Row BOMs are checked only when there was a previous type. compareBomtypes only asks
			// whether the new set holds all old types, so a pure widening such as {1} to {1,2}
			// keeps every BOM, while {1,2} to {1} runs clearEntryBOM, which clears only BOMs whose
			// type is outside the new set.
			if (oldValue != null) {
				DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue).getDynamicObjectCollection("bomtypes");
				// 生产事务类型由无BOM变有BOM/生产事务类型由有BOM变无BOM/生产事务类型由有BOM变有BOM,且有变化
				if ((CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype))
						|| (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype))
						|| (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype)
								&& !compareBomtypes(oldbomtype, newbomtype))) {
					clearEntryBOM(newbomtype);
				}
			}

			DynamicObject producedept = transactiontype.getDynamicObject("producedept");
			// A department on the type is written to every row only when queryProducedeptBoolean
			// allows it; otherwise each row falls back to its material's department through
			// resetProducedeptByMftinfo.
			if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())) {
				for (int i = 0; i < this.getModel().getEntryEntity("treeentryentity").size(); i++) {
					this.getModel().setValue("producedept", producedept, i);
				}
			} else {
				this.resetProducedeptByMftinfo();
			}

		} else {
			this.getModel().setValue("biztype", null);
			this.resetProducedeptByMftinfo(); // 根据物料制造信息重置生产部门
		}
	}

	// 根据物料制造信息重置生产部门
	private void resetProducedeptByMftinfo() {
		// Clears producedept on every row first, then sets the department from the material's
		// manufacturing info when it exists and queryProducedeptBoolean allows it; rows without a
		// material, or with a department that is not allowed, stay empty.
		for (int i = 0; i < this.getModel().getEntryEntity("treeentryentity").size(); i++) {
			this.getModel().setValue("producedept", null, i);
			DynamicObject material =(DynamicObject) this.getModel().getValue("material",i);
			if (material != null) {
				DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
				if (mftmaterial != null) {
					DynamicObject departmentorg = (DynamicObject) mftmaterial.get("departmentorgid");
					if (departmentorg != null && queryProducedeptBoolean((Long) departmentorg.getPkValue())) {
						this.getModel().setValue("producedept", departmentorg, i);
					}
				}
			}
		}
	}

	/**
	 * 两个BOM类型集合进行比较，判断newbomtypes是否包含oldbomtypes中的全部类型
	 * 
	 * @param oldbomtypes
	 * @param newbomtypes
	 * @return
	 */
	private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
		// Returns false at the first old type missing from the new list; an empty old list returns
		// true. Extra types in the new list do not count as a difference.
		List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
		for (DynamicObject oldBomType : oldbomtypes) {
			if (!newBomtypePks.contains(oldBomType.getLong("fbasedataid_id"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 展开BOM时间修改时事件
	 * 
	 * @param cd
	 */
	private void propChangeExpandBOMTime(ChangeData cd) {
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();
		int rowIndex = cd.getRowIndex();
		// 校验修改后的展开BOM时间是否在BOM版本有效期内
		DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
		// Only a row with a BOM and a non-null new date is checked; otherwise nothing happens here
		// and child rows are not synced either.
		if (bom != null && newValue != null) {
			bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
			DynamicObject bomversion = (DynamicObject) bom.get("version");
			// A BOM without a version is not checked, and child rows are not updated.
			if (bomversion == null) {
				return;
			}
			bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue() , "bd_bomversion");
			Date effectdate = bomversion.getDate("effectdate");
			Date invaliddate = bomversion.getDate("invaliddate");
			Date expendbomtime = (Date) newValue;
			if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("展开时间修改后不在BOM有效期内，请重新修改。", "MftOrderEditTpl_1", "bd-mpdm-formplugin", new Object[0]));
				// Writing the old value back raises another change event, which runs this check
				// again on the old date.
				this.getModel().setValue("expendbomtime", oldValue, rowIndex);
			}
			// Child rows are synced even when the new date was rejected, so they take whatever
			// value the main row now holds.
			this.autoChangeCoproduct(rowIndex, "expendbomtime");
			return;
		}

	}




    /**
     * 物料变化
     */
    private void propChangeMaterial(ChangeData cd){
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        Object otransactype = getModel().getValue("transactiontype");
        // Without a transaction type the material change is not processed at all, so no dependent
        // field is reset.
        if(otransactype == null){
            return ;
        }
        DynamicObject material = (DynamicObject)newValue;
        DynamicObject oldmaterial = (DynamicObject)oldValue;
        if (material != null) {
            // Dependent values are cleared only when the material id really changes, so
            // re-selecting the same material keeps the version, route, unit, configured code and
            // track number.
            if (oldmaterial == null || !material.getPkValue().equals(oldmaterial.getPkValue())) {
                getModel().setValue("entryyieldrate", null);
                getModel().setValue("yieldrate", 0, rowIndex);
                getModel().setValue("estscrapqty", 0, rowIndex);
                getModel().setValue("entryestscrapqty",null);
                // 将关联属性值全部清空,版本，路线，计量单位
                getModel().setValue("manuversion", null, rowIndex);
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                    new String[] {DomainEnum.PROP.getName()});
                getModel().setValue("unit", null, rowIndex);
                getModel().setValue("configuredcode",null,rowIndex);
                getModel().setValue("tracknumber",null,rowIndex);
            }
            DynamicObject dept = (DynamicObject)getModel().getValue("org");
            // The org pk is cast to long, with 0 when there is no org; it is only used as the org
            // for the default route lookup.
            long deptId = dept == null ? 0 : (long)dept.getPkValue();
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            getModel().setValue("entrymaterial", material);
            // The material variable is reused: first the manufacturing-info record, then its
            // master, then the full cached master record used for the aux property lock.
            material = (DynamicObject)mftmaterial.get("masterid");
            getModel().setValue("materielmasterid", material, rowIndex);
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            // 根据物料设置辅助属性锁定
            setAuxpropLock(material);
            getModel().setValue("unit", mftmaterial.get("mftunit"), rowIndex);
            // 生产部门：有父级行时取父级行的，否则取交易类型或物料的生产部门
            Object pid = getModel().getValue("pid",rowIndex);
            // A child row, with pid other than 0, copies producedept from its parent row; the
            // parent's seq minus one is used as the parent's row index.
            if(pid != null && Long.parseLong(pid.toString()) != 0){
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                for (DynamicObject entryObj : entryEntity) {
                    Long id = entryObj.getLong("id");
                    if(pid.equals(id)){
                        Object deparOrg = getModel().getValue("producedept", entryObj.getInt("seq") - 1);
                        getModel().setValue("producedept",deparOrg,rowIndex);
                        break;
                    }
                }
            }else{
                // A top-level row takes the transaction type's department, else the material's
                // department, each only when queryProducedeptBoolean allows it, and otherwise no
                // department.
                DynamicObject transactiontype = (DynamicObject)getModel().getValue("transactiontype");
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                if(producedept != null && queryProducedeptBoolean((Long)producedept.getPkValue())){
                    getModel().setValue("producedept",producedept,rowIndex);
                }else{
                    DynamicObject departmentorg = (DynamicObject)mftmaterial.get("departmentorgid");
                    if(departmentorg != null && queryProducedeptBoolean((Long)departmentorg.getPkValue())){
                        getModel().setValue("producedept",departmentorg,rowIndex);
                    }else{
                        getModel().setValue("producedept",null,rowIndex);
                    }
                }
            }

            // 控制入库数量及上下限
            getModel().setValue("iscontrolqty",mftmaterial.get("isstoragelimit"),rowIndex);
            getModel().setValue("entryiscontrolqty",mftmaterial.get("isstoragelimit"));
            getModel().setValue("rcvinhighlimit",mftmaterial.get("rcvinhighlimit"),rowIndex);
            getModel().setValue("entryrcvinhighlimit",mftmaterial.get("rcvinhighlimit"));
            getModel().setValue("rcvinlowlimit",mftmaterial.get("rcvinlowlimit"),rowIndex);
            getModel().setValue("entryrcvinlowlimit",mftmaterial.get("rcvinlowlimit"));
            // 汇报规则
            getModel().setValue("isconreportqty",mftmaterial.get("isreportlimit"),rowIndex);
            getModel().setValue("repmaxrate",mftmaterial.get("rpthighlimit"),rowIndex);
            getModel().setValue("repminrate",mftmaterial.get("rptlowlimit"),rowIndex);
            // 设置物料库存信息
            setMaterialInvInfo(rowIndex);
            // 工艺路线
            DynamicObject processroute = getProcessRoute(mftmaterial,dept);
            if(processroute != null){
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", processroute.getPkValue(), rowIndex,
                    new String[] {DomainEnum.PROP.getName()});
            }
            // 根据展开日期设置版本
            DynamicObject manuversion = (DynamicObject)getModel().getValue("manuversion",rowIndex);
            setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), manuversion);
            // 设置产量比例
            setYieldrateAll(rowIndex);
            // 计算计划完工日期
            calPlanEndTime(rowIndex);
            // 更新是否检验
            DynamicObject qualityorg = (DynamicObject) getModel().getValue("qualityorg", rowIndex);
            long qualityorgId = qualityorg == null ? 0L : (long)qualityorg.getPkValue();
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,qualityorgId);
            this.getModel().setValue("isinspection",isinspection,rowIndex);
            // Recomputes base, aux and plan quantities from the row's existing qty with the new
            // material's units; changeQtyOrUnit throws when the material is blank.
            changeQtyOrUnit("qty", getModel().getValue("qty",rowIndex), rowIndex);
        } else {
            // 清除一些关联数据 产品 关联的产品ID
            getModel().setValue("materielmasterid",null,rowIndex);
            getModel().setValue("bomid",null,rowIndex);
            DynamicObject transactiontype = (DynamicObject)getModel().getValue("transactiontype");
            DynamicObject producedept = transactiontype.getDynamicObject("producedept");
            if(producedept != null && queryProducedeptBoolean((Long)producedept.getPkValue())){
                getModel().setValue("producedept",producedept,rowIndex);
            }else{
                getModel().setValue("producedept",null,rowIndex);
            }
            getModel().setValue("unit", null, rowIndex); // 单位
            // 清空工艺路线
            DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex, new String[] {DomainEnum.PROP.getName()});
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            getModel().setValue("entryyieldrate", null);
            getModel().setValue("yieldrate", 0, rowIndex);
            getModel().setValue("estscrapqty", 0, rowIndex);
            getModel().setValue("entryestscrapqty",null);
            // 入库仓库关联数据
            getModel().setValue("entryinwardept", null);
            getModel().setValue("inwardept", null, rowIndex);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("warehouse", null, rowIndex);
            // 清除检验及汇报规则相关数据
            getModel().setValue("isinspection", null, rowIndex);
            getModel().setValue("isconreportqty", null, rowIndex);
            getModel().setValue("repmaxrate", null, rowIndex);
            getModel().setValue("repminrate", null, rowIndex);

            getModel().setValue("configuredcode",null,rowIndex);
            getModel().setValue("tracknumber",null,rowIndex);
        }
    }

    /**
     * 质量组织变化
     */
    private void propChangeQualityorg(ChangeData cd){
        // An empty material is passed to OrderQualityOrgService as null and an empty quality
        // organisation as id 0.
        Object newValue = cd.getNewValue();
        int rowIndex = cd.getRowIndex();
        long qualityorgId = 0L;
        DynamicObject mftmaterial = null;
        Object mftmaterialObj = getModel().getValue("material",rowIndex);
        if(null != mftmaterialObj){
            mftmaterial = (DynamicObject)mftmaterialObj;
        }
        if (newValue != null ) {
            DynamicObject qualityorg = (DynamicObject) newValue;
            qualityorgId =  qualityorg == null ? 0L : (long)qualityorg.getPkValue();
        }
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,qualityorgId);
        this.getModel().setValue("isinspection",isinspection,rowIndex);
    }

    private boolean calHighQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal)this.getModel().getValue("baseqty", index);
        BigDecimal highlimit = (BigDecimal)this.getModel().getValue("entryrcvinhighlimit");
        DynamicObject baseunit = (DynamicObject)this.getModel().getValue("baseunit", index);
        // Without a base unit the rounding precision is unknown, so a tip names the 1-based row
        // and false is returned; the entryrcvinhighlimit branch of propertyChanged then restores
        // the previous limit.
        if (baseunit == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }

        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // Upper inbound limit is baseqty × (1 + limit/100). The ratio is divided at scale 4 with
        // ROUND_HALF_UP, then rounded to the base unit's precision using its own rounding
        // mode. For example, baseqty 100 with a limit of 5 gives 0.0500, so the maximum is 105.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100L), 4, BigDecimal.ROUND_HALF_UP)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmax", extraratioqty);
        this.getModel().setValue("inwarmax", extraratioqty, index);
        flag = true;
        return flag;
    }

    private boolean calLowQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal)this.getModel().getValue("baseqty", index);
        BigDecimal lowlimit = (BigDecimal)this.getModel().getValue("entryrcvinlowlimit");
        DynamicObject baseunit = (DynamicObject)this.getModel().getValue("baseunit", index);
        if (baseunit == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }

        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // The lower bound is baseqty × (1 − limit/100) with the same scale-4 division and
        // base-unit rounding as the upper bound; base quantity 100 with a limit of 3 gives 0.0300
        // and a minimum of 97.
        BigDecimal lackratioqty = demandQty.multiply(BigDecimal.ONE.subtract(lowlimit.divide(BigDecimal.valueOf(100L), 4, BigDecimal.ROUND_HALF_UP)));
        lackratioqty = lackratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmin", lackratioqty);
        this.getModel().setValue("inwarmin", lackratioqty, index);
        flag = true;
        return flag;
    }



	/* 操作执行完事件*/
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String key = e.getOperateKey();
		// viewstock opens the component lists of the order, but only after the user's org
		// permission on that entity has been checked.
		if ("viewstock".equals(key)) {
			/*
			 * 转到“组件清单”界面
			 * 1.有选中行取选中行内组件清单父单据信息；
			 * 2.无选中行取所有行内组件清单父单据信息；
			 * 3.组件清单父单据信息都存在，如果只有一条，则取该条对应的组件清单，否则取页面配置的“组件清单”列表页面。
			 */
			ListShowParameter listShowParameter = new ListShowParameter();
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			// Resolves the stock entity paired with this order entity, with pom_mftstock as the
			// default.
			String keyEntity = StockChangeUtils.getEntityName(EntityNameUtils.ORDER, EntityNameUtils.STOCK, getView().getEntityId(), "pom_mftstock");
			boolean validateOrgPermission = this.validateOrgPermission(listShowParameter, filters, keyEntity);
			if (!validateOrgPermission) {
				this.getView().showMessage(ResManager.loadKDString("请联系管理员获取“组件清单”查看权限。", "MftOrderEditTpl_22", "bd-mpdm-formplugin", new Object[0]));
				return;
			}
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			List<Object> idList = new ArrayList<>();
			// No selection means every row is used; with a selection only main-product rows count,
			// so selecting only child rows leads to the no-component-list tip.
			if (entryGrid.getSelectRows().length == 0) {
				DynamicObject manuBill = this.getModel().getDataEntity();
				DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					idList.add(entry.getPkValue());
				}
			} else {
				for (int i = 0; i < entryGrid.getSelectRows().length; ++i) {
					DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
					String producttype = entry.getString("producttype");
					if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
						// 选中行并且产品类型为主产品的才取其id作为查询使用；
						idList.add(entry.getPkValue());
					}
				}
			}
			List<Long> stockIDList = OrderOpUtils.queryStockIdByOrderEntrys(idList, keyEntity);
			if (stockIDList.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有下游组件清单。", "MftOrderEditTpl_4",
									"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			// Exactly one result opens that bill directly; several results open a list filtered by
			// their ids.
			if (stockIDList.size() == 1) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity,
						stockIDList.get(0));
				this.getView().showForm(showParameter);
			} else {
				ArrayList<QFilter> qfilterList = new ArrayList<>();
				QFilter qfilter = new QFilter("id", "in", stockIDList);
				qfilterList.add(qfilter);
				ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity, qfilterList);
				this.getView().showForm(showParameter);
			}
		}
		// viewtechnics follows the same row rules and the same one-versus-many display, for
		// sfc_manftech.
		if ("viewtechnics".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			List<Object> idList = new ArrayList<>();
			if (entryGrid.getSelectRows().length == 0) {
				DynamicObject manuBill = this.getModel().getDataEntity();
				DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					idList.add(entry.getPkValue());
				}
			} else {
				for (int i = 0; i < entryGrid.getSelectRows().length; ++i) {
					DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
					String producttype = entry.getString("producttype");
					if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
						idList.add(entry.getPkValue());
					}
				}
			}
			List<Long> technicsIDList = OrderOpUtils.queryManuTechIdByOrderEntrys(idList,
					"sfc_manftech");
			if (technicsIDList.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有下游工序计划。", "MftOrderEditTpl_5",
									"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			if (technicsIDList.size() == 1) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("sfc_manftech",
						technicsIDList.get(0));
				this.getView().showForm(showParameter);
			} else {
				ArrayList<QFilter> qfilterList = new ArrayList<>();
				QFilter qfilter = new QFilter("id", "in", technicsIDList);
				qfilterList.add(qfilter);
				ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("sfc_manftech",
						qfilterList);
				this.getView().showForm(showParameter);
			}
		}
		/*AddRow*/
		if ("newentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			// 承制方
			if (null != getModel().getValue("org")) {
				DynamicObject obj = (DynamicObject) getModel().getValue("org");
				if (obj.getBoolean("fisinventory"))// 库存组织
					getModel().setValue("inwardept", obj, rowIndex);
			}
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			int index = getModel().getEntryCurrentRowIndex("treeentryentity");
			getModel().setValue("producttype", ManuBillProductTypeEnum.MAIN.getValue(), index);
			getView().setEnable(Boolean.FALSE, index, new String[] { "producttype" });
			// 良品率
			setYieldrate(rowIndex, BigDecimal.ONE);
			// 展示其他信息
			showOtherInfo(entry, rowIndex);
			// 设置随时改变的控件状态
			setSomeControl(entry);
			// 给质量组织赋值
			DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
			fillEntryQualityorg(entry, mftOrg, rowIndex);
		}
		/*insertRow*/
		if ("insertentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			// 良品率
			setYieldrate(rowIndex, BigDecimal.ONE);
			// 展示其他信息
			showOtherInfo(entry, rowIndex);
			// 设置随时改变的控件状态
			setSomeControl(entry);
			// 自动带出相关信息
			int parentIndex = getParentRowIndex(rowIndex);
			if (parentIndex != -1) {
				autoChangeCoproduct(parentIndex, "srcbillno");
				autoChangeCoproduct(parentIndex, "planscope");
				autoChangeCoproduct(parentIndex, "supplyrule");
			}
			// 给质量组织赋值
			DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
			fillEntryQualityorg(entry, mftOrg, rowIndex);
		}
		/*deleteRow*/
		if ("deleteentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			// 展示其他信息
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			showOtherInfo(entry, rowIndex);
			// 设置随时改变的控件状态
			setSomeControl(entry);
		}

		/* 以下是对于单据操作来说，至少是一种业务操作
		   需要把“其他参数页面”设置为初始化时的状态，
		   且需要刷新相应的字段（生产订单编号---联查使用）。*/
		if (isBizOperation(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			showOtherInfo(null, -1);
			setSomeControl(null);
			this.getView().updateView();
			this.getView().invokeOperation("refresh");
			// 单据操作之后产品信息的基础资料多选引用应该更新
			refreshOrderF7();
		}


		/*保存或提交成功后，把主产品的物料分录设置为不可编辑。*/
		if (("save".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey()))
				&& e.getOperationResult().isSuccess()) {
			this.lockMaterialAfterSave();
			// 单据操作之后产品信息的基础资料多选引用应该更新
			refreshOrderF7();
			if ("submit".equals(e.getOperateKey())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_refresh" });
				this.getView().invokeOperation("refresh");
			}
		}

		/* 审核、反审核成功后，更新基础资料多选引用并刷新单据。*/
		if ((("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey())))
				&& e.getOperationResult().isSuccess()) {
			refreshOrderF7();
			this.getView().invokeOperation("refresh");
		}
		// 拆分工单
		if ("ordersplit".equals(e.getOperateKey())) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				ordersplitAfterOp(operate);
			}
		}

		// Shows the split logs that contain the selected rows, as a list filtered by orderentryid
		// and by the bill's org, in a new main tab; the log entity can be overridden through the
		// operation option.
		if ("ordersplitlog".equals(key)) {
			String orderSplitLogEntity = operate.getOption().getVariableValue(
					"orderSplitLogEntity",
					"pom_mftorder_splitlog");
			TreeEntryGrid orderEntry = (TreeEntryGrid) this.getView().getControl("treeentryentity");
			int[] selectRows = orderEntry.getSelectRows();
			if (selectRows.length <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39",
									"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			List<Object> entryPkValues = new ArrayList<>(10);
			for (int i = 0; i < selectRows.length; i++) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity",
						selectRows[i]);
				entryPkValues.add(entryRowEntity.getPkValue());
			}

			if (entryPkValues.size() > 0) {
				//查询订单分录的下一层拆分成的订单，查询拆分日志
				//查询日志分录中含有选中行的分录id的日志id
				Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryPkValues, null, orderSplitLogEntity);
				if (result.size() > 0) {
					//存在拆分日志，列表显示拆分日志明细。
					//声明显示参数对象
					ListShowParameter showParam = new ListShowParameter();
					//设置拆分日志实体，报单单据标识（列表需要根据该标识显示）
					showParam.setBillFormId(orderSplitLogEntity);
					//拼装日志分录id过滤条件
					ArrayList<QFilter> qfilterList = new ArrayList<>();
					qfilterList.add(new QFilter("orderentryid", "in", entryPkValues));
					//增加自定义过滤条件
					showParam.getListFilterParameter().setQFilters(qfilterList);
					//显示样式（主页签新页显示）
					showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					//根据单据组织设置过滤，设置自定义参数
					DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
					List<String> orgPkValues = new ArrayList<>();
					orgPkValues.add(obj.getPkValue().toString());
					showParam.setCustomParam("billFormId", orderSplitLogEntity); //单据标识
					showParam.setCustomParam("useorgIdFilter", orgPkValues); //设置自定义参数：组织过滤
					//显示列表界面
					this.getView().showForm(showParam);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("选中行无拆分日志。", "MftOrderEditTpl_40",
										"bd-mpdm-formplugin", new Object[0]));
				}
			}

		}

		/******************生产订单生成批号***********************/
		if (StringUtils.equals("genlotnum", e.getOperateKey())) {
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
			// 检测当前单据是否保存
			checkSaveBill(dataEntity);
			// 设置入参
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("entryfield", "treeentryentity");
			paramMap.put("material", "material");
			paramMap.put("lotmap", "batchno");
			long begin = System.currentTimeMillis();
			// The service returns a map from 1-based seq to either a lot number or a message
			// starting with ERROR; seq minus one is the row index.
			Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
					"LotCodeRuleService", "getLotCode", new Object[] { dataEntity, paramMap });
			long end = System.currentTimeMillis();
			logger.info("获取批号总时间：" + (end - begin) + "ms");
			// 获得批号字段
			String lotKey = paramMap.get("lotmap");
			// 批号返回值的处理
			StringBuilder sb = new StringBuilder();
			// beginInit keeps these writes from raising change events, which would otherwise run
			// the batchno branch and clear lot on each row.
			this.getView().getModel().beginInit();
			// 记录每次set操作的seq
			List<Integer> index = new ArrayList<>(12);
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				Integer seq = entry.getKey();
				String value = entry.getValue();
				if (value.startsWith("ERROR")) {
					sb.append(value.substring("ERROR".length()));
					sb.append("\n");
				} else {
					this.getView().getModel().setValue(lotKey, value, seq - 1);
					index.add(seq - 1);
				}
			}
			this.getView().getModel().endInit();
			// 刷新界面
			index.forEach(p -> {
				this.getView().updateView(lotKey, p.intValue());
			});
			// 报错提示
			if (sb.length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("生成批号异常",
							"MftOrderEditTpl_43", "bd-mpdm-formplugin", new Object[0]),
						sb.toString(), MessageTypes.Commit);
				return;
			}
			// 处理批号主档
			handleLotMainFile(dataEntity, dataEntity.getDynamicObjectCollection("treeentryentity"), e.getOperateKey(),
					"treeentryentity.lot", "batchno");
		}
		
		/******************调整预计交货时间、衔接工序时间、记账日期***********************/
		if (StringUtils.equals("modclosetime", e.getOperateKey()) ) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				modclosetime();// 调整预计交货时间
			}
		} else if (StringUtils.equals("modtransmittime", e.getOperateKey())) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				modtransmittime();// 调整衔接工序时间
			}
		} else if (StringUtils.equals("modbookdate", e.getOperateKey())) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				modBookDate();// 调整记账日期
			}
		}

	}

	private void ordersplit(FormOperate operate, BeforeDoOperationEventArgs e) {
		// Runs before the split operation. With no selection it cancels; otherwise it puts the
		// selected row ids as JSON in billSelectRowList and sets isFromMftOrderBill on the option,
		// which ordersplitAfterOp reads after the operation.
		TreeEntryGrid orderEntry = (TreeEntryGrid) this.getView()
				.getControl("treeentryentity");
		int[] selectRows = orderEntry.getSelectRows();
		if (selectRows.length <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39",
								"bd-mpdm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		List<Long> billSelectRowList = new ArrayList<>(10);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity",
					orderEntry.getSelectRows()[i]);
			billSelectRowList.add(entry.getLong("id"));
		}
		// 转换成josn格式，page封装使用；
		if (billSelectRowList.size() > 0) {
			String jsonString = SerializationUtils.toJsonString(billSelectRowList);
			operate.getOption().setVariableValue("billSelectRowList", jsonString);
			operate.getOption().setVariableValue("isFromMftOrderBill", "true");
		} else {
			e.setCancel(true);
		}
	}

	private void ordersplitAfterOp(FormOperate operate) {
		// 生产订单拆分单参数传递
		FormShowParameter showParameter = OrderSpliteService.splitOrderShowForm(
				ResManager.loadKDString("拆分工单", "MftOrderEditTpl_41", "bd-mpdm-formplugin",
						new Object[0]), this, "ordersplit");
		// The split form receives the flag, the row id JSON and, when an org is set, the org id as
		// mainOrgId.
		showParameter.setCustomParam("isFromMftOrderBill", "true");
		// 打开动态表单
		String billSelectRowList = operate.getOption().getVariableValue("billSelectRowList");
		showParameter.setCustomParam("billSelectRowList", billSelectRowList);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (null != org) {
			// 获取主组织id
			long mainOrgId = org.getLong("id");
			showParameter.setCustomParam("mainOrgId", mainOrgId);
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * 触发批号主档服务
	 * @param bill 单据
	 * @param entryEntity 单据产品信息
	 * @param operate 单据操作
	 * @param lotidField 批号字段
	 * @param lotnumber 批号号码字段
	 */
	private void handleLotMainFile(DynamicObject bill, DynamicObjectCollection entryEntity, String operate,
			String lotidField, String lotnumber) {
		// 调用服务业务
		Map<Integer, String> result = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
				new Object[] { operate, bill, entryEntity, lotidField });
		// 错误信息处理
		StringBuilder sb = new StringBuilder();
		// 最后处理批号字段
		Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
		// The id key is the last segment of the dotted field path, so treeentryentity.lot becomes
		// lot.
		String[] paramNodes = lotidField.split("\\.");
		String lotIDKey;
		if (paramNodes.length > 1) {
			lotIDKey = paramNodes[paramNodes.length - 1];
		} else {
			lotIDKey = lotidField;
		}
		for (Map.Entry<Integer, String> entry : entrySet) {
			Integer seq = entry.getKey();
			String msg = entry.getValue();
			// ERRORLOTNUMBERCLEAR is tested inside the ERROR branch because it shares that prefix;
			// it also blanks the row's lot number. Messages without the ERROR prefix are lot ids
			// written to the row at seq minus one.
			if (msg.startsWith("ERROR")) {
				if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
					sb.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
					this.getView().getModel().setValue(lotnumber, "", seq - 1);
				} else {
					sb.append(msg.substring("ERROR".length())).append('\n');
				}
			} else {
				this.getView().getModel().setValue(lotIDKey, msg, seq - 1);
			}
		}
		this.getView().getModel().endInit();
		// The whole entry is refreshed once instead of cell by cell.
		this.getView().updateView(entryEntity.getDynamicObjectType().getName());
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("生成批号主档异常。", "MftOrderEditTpl_44",
								"bd-mpdm-formplugin", new Object[0]), sb.toString(),
					MessageTypes.Commit);
		}
	}

	private void checkSaveBill(DynamicObject bill) {
		// A bill counts as saved only with a non-null, non-zero pk that was loaded from the
		// database; otherwise KDBizException aborts lot generation before the service is called.
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		Object pkValue = bill.getPkValue();
		if (pkValue != null && !pkValue.equals(0L) && isFromDataBase) {
			return;
		}
		throw new KDBizException(
				ResManager.loadKDString("当前单据未保存，无法生成批号。", "MftOrderEditTpl_45",
							"bd-mpdm-formplugin", new Object[0]));
	}

	/**
	 * 清除基础资料多选的缓存，以更新数据
	 */
	private void refreshOrderF7() {
		// Uses the row type of the first entry row to remove that type's cached entities through
		// DataEntityCacheManager; with no rows nothing is removed.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
		if (!entryEntity.isEmpty()) {
			IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
			cacheManager.removeByDt();
		}
	}

	/* 新增数据事件*/
	@Override
	public void afterCreateNewData(EventObject e) {
		// New bills start with the entry* edits locked and with the org's default transaction type
		// chosen by setDefaultTrans.
		super.afterCreateNewData(e);
		// 初始化时锁定部分控件
		this.lockSomeControls();
		// 设置默认值
		this.setDefaultTrans();
		// 给承制方赋值
		if (null != getModel().getValue("org")) {
			DynamicObject obj = (DynamicObject) getModel().getValue("org");
			// An inventory org becomes the inward org of every row.
			if (obj.getBoolean("fisinventory"))// 库存组织
				for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); i++)
					getModel().setValue("inwardept", obj, i);
		}

		int rowcount = this.getModel().getEntryRowCount("treeentryentity");
		// The first row becomes the main product and its product type is locked; the type and
		// department are set on the row object, not through the model, so no change handling runs
		// for them.
		if (rowcount > 0) {
			int rowIndex = 0;
			// 默认第一行为主产品
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			entry.set("producttype", ManuBillProductTypeEnum.MAIN.getValue());
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "producttype" });

			DynamicObject transactiontype = (DynamicObject) this.getModel()
					.getValue("transactiontype");
			if (transactiontype != null) {
				DynamicObject producedept = transactiontype.getDynamicObject("producedept");
				if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())) {
					entry.set("producedept", producedept);
				}
			}
		}
		setEnableViseble("A");

		// 按生产组织为各分录填充质量组织
		String entityId = this.getView().getEntityId();
		// Only pom_mftorder and om_mftorder fill the quality org and the inspection flag on each
		// row of a new bill.
		if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
			DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
			if (null != mftOrg) {
				DynamicObjectCollection entrys = this.getModel().getEntryEntity("treeentryentity");
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entryentity = entrys.get(i);
					fillEntryQualityorg(entryentity, mftOrg, i);
				}
			}
		}
	}


    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copies keep the entry* edits locked like new bills.
        this.lockSomeControls();

        String entityId = this.getView().getEntityId();

        if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            if (null != mftOrg) {
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("treeentryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryentity = entrys.get(i);
                    // A row without a quality org passes 0 to the inspection lookup; the quality
                    // org itself is not refilled here.
                    DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");
                    long initOrgId = 0;
                    if (null != qualityorg) {
                        initOrgId = qualityorg.getLong("id");
                    }
                    // 准备时间
                    Date preparetime = (Date) this.getModel().getValue("planpreparetime", i);
                    // 计划开工时间
                    Date begintime = (Date) this.getModel().getValue("planbegintime", i);
                    // Copying can leave the prepare time later than the planned begin time, so it
                    // is pulled back to the begin time. For example, prepare 10:00 and begin 08:00
                    // become 08:00 for both, which keeps prepare no later than begin on every
                    // copied row that has both times.
                    if (preparetime != null && begintime != null && preparetime.compareTo(begintime) > 0) {
                        this.getModel().setValue("planpreparetime", begintime, i);
                    }

                    // 计算是否检验
                    boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(
                            entryentity.getDynamicObject("material"), initOrgId);
                    this.getModel().setValue("isinspection", isinspection, i);
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded bills also lock material and product type on main rows that already have
        // component lists.
        this.lockSomeControls();
        this.lockMaterialAfterSave();

        String billstatus = (String) this.getModel().getValue("billstatus");
        // Only status D changes the page here; other statuses keep the state set by the framework.
        if ("D".equals(billstatus)) {
            this.setEnableViseble(billstatus);
        }
        TreeEntryGrid control = this.getControl("treeentryentity");
        // The tree is shown expanded so child rows are visible.
        control.setCollapse(false);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Maximum and minimum inbound quantity in the header band are always read-only here, since
        // they are computed from the limits.
        this.getView().setEnable(Boolean.FALSE,  "entryinwarmax");
        this.getView().setEnable(Boolean.FALSE,  "entryinwarmin");
        DynamicObjectCollection orderEntrys = getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : orderEntrys) {
            long orderEntryId = Long.parseLong(dynamicObject.getPkValue().toString());
            // Rows created from a source bill, as reported by the BOTP tracker, keep their product
            // type locked; every other row gets it enabled. seq minus one gives the row index.
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(this.getView().getEntityId(), new Long[] { orderEntryId });
            if (map != null && map.size() > 0) {
                this.getView()
                        .setEnable(Boolean.valueOf(false), dynamicObject.getInt("seq") - 1, "producttype");
            } else {
                this.getView().setEnable(Boolean.valueOf(true), dynamicObject.getInt("seq") - 1, "producttype");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Asks about unsaved data only when propertyChanged has marked the page and the bill
        // status is A; every other status closes without the check.
        String checkDataChange = this.getPageCache().get("checkDataChange");
        if ("true".equals(checkDataChange)) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!StringUtils.equals("A", billStatus)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only the tree entry drives the header band: the first selected row fills it, and no
        // selection clears it.
        if ("treeentryentity".equals(entryGrid.getKey())) {
            if (entryGrid.getSelectRows().length > 0) {
                int rowIndex = entryGrid.getSelectRows()[0];
                DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                showOtherInfo(entry, rowIndex);
                setSomeControl(entry);
            } else {
                showOtherInfo((DynamicObject) null, -1);
                setSomeControl((DynamicObject) null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();

        // submit may be cancelled here until the user answers the work-calendar prompt in
        // confirmCallBack.
        if ("submit".equals(key)) {
            checkPlanDate(e);
        }

        // 复制时判断BOM是否已禁用
        if ("copy".equals(key)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject entryrow : entry) {
                DynamicObject bom = entryrow.getDynamicObject("bomid");
                if (bom == null) {
                    continue;
                }

                // Each disabled BOM, with enable "0", shows its own error and cancels the copy;
                // the loop goes on so every such BOM is named.
                bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "enable");
                String enable = bom.getString("enable");
                if ("0".equals(enable)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("BOM“%1$s”已禁用，不允许复制。", "MftOrderEditTpl_60", "bd-mpdm-formplugin", new Object[0]), bom.getString("number")));
                    e.setCancel(true);
                }
            }
        }

        // deleteentry is refused when any selected row has split orders in the split logs; the
        // message lists the seq of those rows, such as "2,5".
        if ("deleteentry".equals(key)) {
            List<Object> entryIds = new ArrayList<>(10);
            Map<Object, String> entryIdAndSeqMap = new HashMap<>(16);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = this.getModel().getEntryRowEntity("treeentryentity", index);
                if (null != orderEntryDym) {
                    entryIds.add(orderEntryDym.getPkValue());
                    entryIdAndSeqMap.put(orderEntryDym.getPkValue(),orderEntryDym.getString("seq"));
                }
            }
            if (entryIds.size() > 0) {
                Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryIds, null);
                StringBuilder seqInfoBuilder = new StringBuilder();
                for (Long pkValue : result) {
                    if (null != pkValue) {
                        seqInfoBuilder.append(entryIdAndSeqMap.get(pkValue));
                        seqInfoBuilder.append(",");
                    }
                }
                // Drops the trailing comma of the seq list.
                String seqIn = StringUtils.isBlank(seqInfoBuilder) ? "" : seqInfoBuilder.substring(0, seqInfoBuilder.length() - 1);
                if (StringUtils.isNotBlank(seqIn)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("删除行失败，第%1$s行分录存在拆分生产工单。", "MftOrderEditTpl_61", "bd-mpdm-formplugin", new Object[0]), seqIn));
                    e.setCancel(true);
                    return;
                }
            }
        }
        FormOperate operate = (FormOperate) e.getSource();
        if ("ordersplit".equals(key)) {
            this.ordersplit(operate, e);
        }
        // 记住选中的行
        StringBuilder sb = new StringBuilder();
        // 按行操作 获取选中的行
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            IDataModel model = this.getView().getModel();
            //获取当前的单据编号
            String billno = (String) model.getValue("billno");
            // 根据选中的分录 获取主键id 拼接
            EntryGrid entrygrid = this.getView().getControl("treeentryentity");
            int[] allSelectRows = entrygrid.getSelectRows();
            for (int rowIndex : allSelectRows) {
                Object entryPK = this.getModel().getEntryEntity("treeentryentity").get(rowIndex).getPkValue();
                sb.append(billno).append(',').append(entryPK).append("@@@");
            }
        }
        // A hand-started beginwork is flagged with ishandbeginwork set to 1.
        if (key.equalsIgnoreCase("beginwork")) {
            operate.getOption().setVariableValue("ishandbeginwork","1");
        }

        // 存储自定义变量值
        operate.getOption().setVariableValue("operateOption", sb.toString());
        operate.getOption().setVariableValue("operatePageId", this.getView().getPageId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // Locations are limited to those listed in the header warehouse's location entries; with
        // no warehouse the id list is empty.
        if ("entrylocation".equals(source)) {
            List<Object> locationList = new ArrayList();
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("entrywarehouse");
            if (warehouse != null) {
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    DynamicObject location = (DynamicObject) obj.get("location");
                    if (location != null)
                        locationList.add(location.getPkValue());
                }
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        }
        // Units are limited to the assist units that BaseDataServiceHelper returns for the master
        // material and its base unit, with base unit 0 when the material has none.
        if ("unit".equals(source)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
            DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
            Long mid = material.getLong("id");
            Long buid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", Boolean.FALSE);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
            listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
        }

        if ("bomid".equals(source)) {
            setBOMF7Filter(evt);
        }
        // Warehouses are limited to those of the header inward org; when none are found an id = 0
        // filter is added rather than leaving the list unfiltered.
        if ("entrywarehouse".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("entryinwardept");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“入库组织”。", "MftOrderEditTpl_10", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
        if ("material".equals(source)) {
            setMaterialF7Filter(evt);
        }

        // Routes need an org and a material on the first selected row; getProcessRouteFilter then
        // limits them by org, status and material or material group.
        if ("processroute".equals(source)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            if (dept == null || "0".equals(dept.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            QFilter qfilter1 = getProcessRouteFilter(mftmaterial, dept);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (qfilter1 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            }
        }

        // Route-replace choices are the routereplace ids of routes for the row's master material.
        // When the header route has a routereplace only routes with that value count; when it has
        // none, an always-false condition makes the query return nothing and the id list is empty.
        if ("routereplace".equals(source)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            QFilter qfilter1 = new QFilter("material", "=", material.getPkValue());
            DynamicObject route = (DynamicObject) this.getModel().getValue("processroute");
            if (route != null) {
                DynamicObject routereplace = route.getDynamicObject("routereplace");
                if (routereplace != null) {
                    qfilter1.and(new QFilter("routereplace", "=", routereplace.getPkValue()));
                } else {
                    qfilter1.and(new QFilter("1", "!=", Long.valueOf("1")));
                }
            }

            DynamicObjectCollection col = QueryServiceHelper.query("pdm_route", "id,routereplace.id",
                    new QFilter[]{qfilter1});
            Set<Long> idSet = new HashSet<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject obj = col.get(i);
                idSet.add(Long.valueOf(obj.getString("routereplace.id")));
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));

        }

        if ("manuversion".equals(source)) {
            setManuversionF7Filter(evt);
        }
        // Departments are limited to queryProducedeptList when it is not empty; subordinates are
        // included and only one may be chosen.
        if ("producedept".equals(source)) {
            Set<Long> idSet = queryProducedeptList();
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }

        // Inward orgs come from getInwareOrgFilter for the entrust department, when the form has
        // that field and it is set, plus for the order's org unless the row's supply rule is C.
        if ("entryinwardept".equals(source)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObjectType ObjectType = this.getModel().getDataEntity().getDynamicObjectType();
            DataEntityPropertyCollection properties = ObjectType.getProperties();
            List<Long> inwareOrgFilter = new ArrayList<>(16);
            if (properties.containsKey("entrustdept")) {
                DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
                if (entrustdept != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long)entrustdept.getPkValue()));
                }
            }
            String supplyrule = "";
            if (properties.containsKey("supplyrule")) {
                supplyrule = (String) this.getModel().getValue("supplyrule", rowIndex);
            }
            if (!"C".equals(supplyrule) && org != null) {
                inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
            }

            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }

        // Output operations are limited to work procedures available to the org by base-data
        // rules, with status C and enabled.
        if ("entryoutputoperation".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", org.getLong("id"));
            baseDataFilter.and(new QFilter("status", "=", "C"));
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        }
        if ("configuredcode".equals(source)) {
            this.configuredCodeBeforeF7Select(evt);
        }
        if ("qualityorg".equals(source)) {
            this.filterQualityOrg(evt);
        }
    }

    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e) {
        // Configured codes are limited to the master material of the header material; with no
        // material the picker is cancelled with a tip.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if(material==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“物料编码”。", "MftOrderEditTpl_47", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long materialId = material.getDynamicObject("masterid").getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id","=",materialId));
    }





    private boolean checkManuVersionBOMType(DynamicObject versionBom) {
        // True only when the version BOM's type is one of the transaction type's BOM types; a type
        // with no BOM types, or a BOM without a type, gives false.
        DynamicObject transtype = (DynamicObject) getModel().getValue("transactiontype");
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());

        DynamicObjectCollection transbomtypes = transtypeload
            .getDynamicObjectCollection("bomtypes");
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return false;
        }

        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");

        if (bomtype != null && MulBaseDataUtils.getPkValuesByMulData(transbomtypes)
            .contains(bomtype.getPkValue())) {
            return true;
        }

        return false;
    }

    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        // 未指定工艺路线时视为通过
        if (versionRoute == null) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        // The version's route must exist under both its own id and the material route filter.
        return QueryServiceHelper.exists("pdm_route", new QFilter[] {qFilter, routeFilter});
    }

    public static boolean isBizOperation(String key) {
        if (bizOp.contains(key)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    private void showOtherInfo(DynamicObject entry, int rowIndex) {
        // 暂停值变更监听
        getPageCache().put("isIgnoreChangeListener", "true");
        // A null entry clears the whole header band and sets entryseq to -1, the marker used for
        // no row.
        if (entry == null) {
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            getModel().setValue("entryyieldrate", null);
            getModel().setValue("entryestscrapqty", null);
            getModel().setValue("entryinwardept", null);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("entrylocation", null);
            getModel().setValue("entryiscontrolqty", null);
            getModel().setValue("entryinwarmax", null);
            getModel().setValue("entryinwarmin", null);
            getModel().setValue("entryrcvinhighlimit", null);
            getModel().setValue("entryrcvinlowlimit", null);
            getModel().setValue("entryoutputoperation", null);
            getModel().setValue("entryrptqty", null);
            getModel().setValue("entryreportqty", null);
            getModel().setValue("entryworkwasteqty", null);
            getModel().setValue("entrymtlcostqty", null);
            getModel().setValue("entryqualifiedqty", null);
            getModel().setValue("entryunqualifiedqty", null);
            getModel().setValue("entryscrapqty", null);
            getModel().setValue("entryrepairqty", null);
            getModel().setValue("entryreworkqty", null);
            getModel().setValue("entrypickingpairs", null);
            getModel().setValue("entrystockqty", null);
            getModel().setValue("entryquainwaqty", null);
            getModel().setValue("entryunquainwaqty", null);
            getModel().setValue("entryscrinwaqty", null);
            getModel().setValue("entryrepinwaqty", null);
            getModel().setValue("entryplansuretime", null);
            getModel().setValue("entrytransmittime", null);
            getModel().setValue("entrystartworktime", null);
            getModel().setValue("entryendworktime", null);
            getModel().setValue("entryclosetime", null);
            getModel().setValue("entrycloser", null);
            getModel().setValue("entrycompletime", null);
            getModel().setValue("entrysourcebilltype", null);
            getModel().setValue("entrysourcebillnumber", null);
            getModel().setValue("entrysourceentryseq", null);
            getModel().setValue("entryunit", null);
            getModel().setValue("entryseq", -1);
            getModel().setValue("entrybaseunit", null);
            getModel().setValue("entrybaseqty", null);
            getModel().setValue("entryauxptyunit", null);
            getModel().setValue("entryauxptyqty", null);
            getModel().setValue("entryacceptqty", null);
            getModel().setValue("entrysrcsplitbillnumber", null);
            getModel().setValue("entrysrcsplitbillseq", null);
        } else {
            DynamicObject material = (DynamicObject) entry.get("material");
            DynamicObject auxproperty = (DynamicObject) entry.get("auxproperty");
            DynamicObject inwardept = (DynamicObject) entry.get("inwardept");
            DynamicObject unit = (DynamicObject) entry.get("unit");
            DynamicObject warehouse = (DynamicObject) entry.get("warehouse");
            DynamicObject location = (DynamicObject) entry.get("location");
            boolean iscontrolqty = entry.getBoolean("iscontrolqty");
            BigDecimal inwarmax = entry.getBigDecimal("inwarmax");
            BigDecimal inwarmin = entry.getBigDecimal("inwarmin");
            DynamicObject outputoperation = (DynamicObject) entry.get("outputoperation");
            BigDecimal rptqty = entry.getBigDecimal("rptqty");
            BigDecimal reportqty = entry.getBigDecimal("reportqty");
            BigDecimal workwasteqty = entry.getBigDecimal("workwasteqty");
            BigDecimal mtlcostqty = entry.getBigDecimal("mtlcostqty");
            BigDecimal qualifiedqty = entry.getBigDecimal("qualifiedqty");
            BigDecimal unqualifiedqty = entry.getBigDecimal("unqualifiedqty");
            BigDecimal scrapqty = entry.getBigDecimal("scrapqty");
            BigDecimal repairqty = entry.getBigDecimal("repairqty");
            BigDecimal reworkqty = entry.getBigDecimal("reworkqty");
            BigDecimal pickingpairs = entry.getBigDecimal("pickingpairs");
            BigDecimal stockqty = entry.getBigDecimal("stockqty");
            BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
            BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
            BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
            BigDecimal repinwaqty = entry.getBigDecimal("repinwaqty");
            Date plansuretime = entry.getDate("plansuretime");
            Date transmittime = entry.getDate("transmittime");
            Date startworktime = entry.getDate("startworktime");
            Date endworktime = entry.getDate("endworktime");
            Date closetime = entry.getDate("closetime");
            DynamicObject closer = entry.getDynamicObject("closer");
            Date completetime = entry.getDate("completime");
            String sourcebilltype = entry.getString("sourcebilltype");
            String sourcebillnumber = entry.getString("sourcebillnumber");
            String sourceentryseq = entry.getString("sourceentryseq");
            BigDecimal entryrcvinhighlimit = entry.getBigDecimal("rcvinhighlimit");
            BigDecimal entryrcvinlowlimit = entry.getBigDecimal("rcvinlowlimit");
            // Units and quantities are read through the model at rowIndex; the other values come
            // straight from the row object.
            DynamicObject baseunit = (DynamicObject) getModel().getValue("baseunit", rowIndex);
            BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
            DynamicObject auxunit = (DynamicObject) getModel().getValue("auxptyunit", rowIndex);
            BigDecimal auxqty = (BigDecimal) getModel().getValue("auxptyqty", rowIndex);
            BigDecimal estscrapqty = entry.getBigDecimal("estscrapqty");
            BigDecimal acceptqty = entry.getBigDecimal("acceptqty");
            String srcsplitbillnumber = entry.getString("srcsplitbillnumber");
            DynamicObject srcsplitbillseq = entry.getDynamicObject("srcsplitbillseq");
            DynamicObject omsrcsplitbillseq = null;
            if (entry.containsProperty("omsrcsplitbillseq")) {
                omsrcsplitbillseq = entry.getDynamicObject("omsrcsplitbillseq");
            }

            // srcsplitbillseq wins over omsrcsplitbillseq, which is read only when the row type
            // has that property; with neither, entrysrcsplitbillseq keeps its previous value.
            if (null != srcsplitbillseq) {
                getModel().setValue("entrysrcsplitbillseq", srcsplitbillseq.getString("entryseq"));
            }else if (null != omsrcsplitbillseq) {
                getModel().setValue("entrysrcsplitbillseq", omsrcsplitbillseq.getString("entryseq"));
            }

            getModel().setValue("entryyieldrate", entry.get("yieldrate"));
            // entryestscrapqty is written again from estscrapqty further down, and that later
            // value is the one left.
            getModel().setValue("entryestscrapqty", entry.get("scrapqty"));
            getModel().setValue("entrymaterial", material);
            getModel().setValue("entryunit", unit);
            getModel().setValue("entryauxproperty", auxproperty);
            getModel().setValue("entryinwardept", inwardept);
            getPageCache().put("isIgnoreChangeListener", "true");
            getModel().setValue("entrywarehouse", warehouse);
            getModel().setValue("entrylocation", location);
            getModel().setValue("entryiscontrolqty", iscontrolqty);
            getModel().setValue("entryinwarmax", inwarmax);
            getModel().setValue("entryinwarmin", inwarmin);
            getModel().setValue("entryoutputoperation", outputoperation);
            getModel().setValue("entryrptqty", rptqty);
            getModel().setValue("entryreportqty", reportqty);
            getModel().setValue("entryworkwasteqty", workwasteqty);
            getModel().setValue("entrymtlcostqty", mtlcostqty);
            getModel().setValue("entryqualifiedqty", qualifiedqty);
            getModel().setValue("entryunqualifiedqty", unqualifiedqty);
            getModel().setValue("entryscrapqty", scrapqty);
            getModel().setValue("entryrepairqty", repairqty);
            getModel().setValue("entryreworkqty", reworkqty);
            getModel().setValue("entrypickingpairs", pickingpairs);
            getModel().setValue("entrystockqty", stockqty);
            getModel().setValue("entryquainwaqty", quainwaqty);
            getModel().setValue("entryunquainwaqty", unquainwaqty);
            getModel().setValue("entryscrinwaqty", scrinwaqty);
            getModel().setValue("entryrepinwaqty", repinwaqty);
            getModel().setValue("entryplansuretime", plansuretime);
            getModel().setValue("entrytransmittime", transmittime);
            getModel().setValue("entrystartworktime", startworktime);
            getModel().setValue("entryendworktime", endworktime);
            getModel().setValue("entryclosetime", closetime);
            getModel().setValue("entrycloser", closer);
            getModel().setValue("entrycompletime", completetime);
            getModel().setValue("entrysourcebilltype", sourcebilltype);
            getModel().setValue("entrysourcebillnumber", sourcebillnumber);
            getModel().setValue("entrysourceentryseq", sourceentryseq);
            // entryseq holds the zero-based row index, not the row's seq.
            getModel().setValue("entryseq", rowIndex);
            getModel().setValue("entryrcvinhighlimit", entryrcvinhighlimit);
            getModel().setValue("entryrcvinlowlimit", entryrcvinlowlimit);
            getModel().setValue("entrybaseunit", baseunit);
            getModel().setValue("entrybaseqty", baseqty);
            getModel().setValue("entryauxptyunit", auxunit);
            getModel().setValue("entryauxptyqty", auxqty);
            getModel().setValue("entryestscrapqty", estscrapqty);
            getModel().setValue("entryacceptqty", acceptqty);
            getModel().setValue("entrysrcsplitbillnumber", srcsplitbillnumber);
        }

        // 恢复值变更监听
        getPageCache().put("isIgnoreChangeListener", "false");
    }
    private void setSomeControl(DynamicObject entry) {
        // 暂停值变更监听
        getPageCache().put("isIgnoreChangeListener", "true");
        // No row: every entry* edit is disabled and the advconbaritemap2 toolbar item is enabled.
        if (entry == null) {
            getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryinwardept"});
            getView().setEnable(Boolean.FALSE, new String[] {"entrywarehouse"});
            getView().setEnable(Boolean.FALSE, new String[] {"entrylocation"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryiscontrolqty"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmax"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmin"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryoutputoperation"});
            getView().setEnable(Boolean.TRUE, new String[] {"advconbaritemap2"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"entryinwardept"});
            getView().setEnable(Boolean.TRUE, new String[] {"entrywarehouse"});
            getView().setEnable(Boolean.TRUE, new String[] {"entryiscontrolqty"});
            // The location edit follows the header warehouse's isopenlocation; with no warehouse
            // its state is unchanged.
            Object warehouseObj = getModel().getValue("entrywarehouse");
            if(null!=warehouseObj){
                DynamicObject warehouse = (DynamicObject)warehouseObj;
                long warehouseId = warehouse.getLong("id");
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouseId, "bd_warehouse", "isopenlocation");
                boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                if (isopenlocation) {
                    getView().setEnable(Boolean.TRUE, new String[] {"entrylocation"});
                } else {
                    getView().setEnable(Boolean.FALSE, new String[] {"entrylocation"});
                }
            }

            if (entry.getBoolean("iscontrolqty")) {
                getView().setEnable(Boolean.TRUE,
                    new String[] {"entryrcvinhighlimit", "entryrcvinlowlimit"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmax", "entryinwarmin",
                    "entryrcvinhighlimit", "entryrcvinlowlimit"});
            }
            DynamicObject material = (DynamicObject) entry.get("material");
            if(material != null) {
                // Loads the material records with loadSingle rather than from cache, only to set
                // the aux property lock.
                DynamicObject mftmaterial =
                        BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_materialmftinfo");
                material = (DynamicObject) mftmaterial.get("masterid");
                material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
                setAuxpropLock(material);
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            }

            String producttype = entry.getString("producttype");
            // Rows of type C disable the output operation and enable advconbaritemap2; every other
            // type does the opposite.
            if ("C".equals(producttype)) {
                getView().setEnable(Boolean.FALSE, new String[] {"entryoutputoperation"});
                getView().setEnable(Boolean.TRUE, new String[] {"advconbaritemap2"});
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"entryoutputoperation"});
                getView().setEnable(Boolean.FALSE, new String[] {"advconbaritemap2"});
            }
        }
        // 恢复值变更监听
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Disables the entry* edits that setSomeControl enables per selected row; the limit fields are
     * not touched here.
     */
    private void lockSomeControls() {
        getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
        getView().setEnable(Boolean.FALSE, new String[] {"entryinwardept"});
        getView().setEnable(Boolean.FALSE, new String[] {"entrywarehouse"});
        getView().setEnable(Boolean.FALSE, new String[] {"entrylocation"});
        getView().setEnable(Boolean.FALSE, new String[] {"entryiscontrolqty"});
        getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmax"});
        getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmin"});
        getView().setEnable(Boolean.FALSE, new String[] {"entryoutputoperation"});
    }

    private void setECNVersionByExpandDate(int rowIndex, DynamicObject pkmaterial,
        DynamicObject manuversion) {
        IDataModel model = this.getModel();

        // Any stockmaterials value other than A, D included, or no transaction type at all, clears
        // the row's BOM and, on forms that have it, programme, with change handling suppressed so
        // no child rebuild runs.
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // 工单类型的备料方式不是 "A" 时清空BOM
        if(null == transactype || "D".equalsIgnoreCase(transactype.getString("stockmaterials")) ||
                !"A".equals(transactype.getString("stockmaterials"))){
            // 暂停值变更监听
            getPageCache().put("isIgnoreChangeListener", "true");
            model.setValue("bomid", null, rowIndex);

            IDataEntityProperty programme = model.getProperty("programme");
            if (programme != null) {
                model.setValue("programme", null, rowIndex);
            }
            // 恢复值变更监听
            getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }

        // Otherwise the BOM is picked by master material, org, version, allowed types and
        // expansion date, with the current time when the date is empty.
        Date expendbomtime = (Date) model.getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();

        String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial,
            Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet, expendbomtime,
            selectProperties, orderByStr);
        if (null != bom) {
            // A found BOM is set with change handling active, so propertyChanged can react through
            // propChangeBOM; no BOM clears the field with change handling suppressed.
            model.setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            // 暂停值变更监听
            getPageCache().put("isIgnoreChangeListener", "true");

            model.setValue("bomid", null, rowIndex);

            // 恢复值变更监听
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }
    private void setDefaultTrans() {
        final DynamicObject dept = (DynamicObject) getModel().getValue("org");
        if (dept == null) {
            return;
        }
        // Finds the org's default transaction type: isfault 1, available to the org by base-data
        // rules, status C and enabled.
        final QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", Long.valueOf(dept.getLong("id"))));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));

        String entityId = this.getView().getEntityId();
        // Each known entity narrows the search by a fixed transaction type id or a domain value;
        // any other entity accepts every default type.
        switch (entityId) {
            case "pom_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", 738166303168232448L));
                break;
            case "om_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", 1213802446967548928L));
                break;
            case "pom_mroorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "7"));
                break;
            case "prop_mftorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "9"));
                break;
            default:
                break;
        }

        final Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
                "number,name", new QFilter[] {qFilter});
        if (null != load) {
            DynamicObject trans = null;
            // Takes the first non-null record in the map's iteration order and sets it by number;
            // none leaves the field unchanged.
            for (final Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans) {
                    break;
                }
            }
            if (null == trans) {
                return;
            }

            this.getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
        }
    }

    /**
     * @Description 表体区域-物料辅助属性锁定
     * @param material 物料
     * @return void
     */
    private void setAuxpropLock(DynamicObject material) {
        // The header aux property is editable only for materials with isuseauxpty set; a null
        // material leaves the state as it was.
        if (material != null) {
            final boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                getView().setEnable(Boolean.TRUE, new String[] {"entryauxproperty"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            }
        }
    }


    /**
     * material f7 filter
     */
    private void setMaterialF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The row comes from the F7 event, not the grid selection; main rows need ismainproduct
        // and every other type needs isjointproduct.
        int currentrow = evt.getRow();
        String producttype = (String) this.getModel().getValue("producttype", currentrow);
        QFilter qFilter1 = null;
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            qFilter1 = new QFilter("ismainproduct", "=", "1");
        } else {
            qFilter1 = new QFilter("isjointproduct", "=", "1");
        }

        QFilter qfilter2 = null;

        // shutdowncontrol 2 keeps materials with suspend 1, 3 keeps suspend 0, and 1 or any other
        // value adds no suspend filter.
        if (!"1".equals(transactiontype.get("shutdowncontrol").toString())) {
            if ("2".equals(transactiontype.get("shutdowncontrol").toString())) {
                qfilter2 = new QFilter("suspend", "=", "1");
            } else if ("3".equals(transactiontype.get("shutdowncontrol").toString())) {
                qfilter2 = new QFilter("suspend", "=", "0");
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (qfilter2 == null) {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1.and(qfilter2));
        }
    }

    /**
     * some fields has f7,use this to build manuversionf7
     */
    private void setManuversionF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
        // Versions must cover the row's qty and expansion date with both ends included; qty 50
        // passes a 1 to 50 range.
        QFilter qfilter1 = new QFilter("beginqty", "<=", qty).and(new QFilter("endqty", ">=", qty));
        qfilter1.and(new QFilter("begindate", "<=", expendbomtime).and(new QFilter("enddate", ">=", expendbomtime)));
        DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
        if (null == mftmaterial) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        qfilter1.and(new QFilter("material", "=", mftmaterial.getPkValue()));
        DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
        boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        DynamicObject config = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        DynamicObject auxPro = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
        Set<String> bomTypeSet = new HashSet<String>(2);
        bomTypeSet.add("B");
        bomTypeSet.add("C");
        // Configured code without aux property limits BOM purpose to B or C; aux property without
        // code, on a material using aux properties, goes through setAuxProFilter; both together
        // apply both; any other case adds no extra filter.
        if (config != null && auxPro == null) {
            qfilter1.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
        } else if (config == null && auxPro != null && isUseAuxpty) {
            this.setAuxProFilter(rowIndex, qfilter1, mftmaterial, material, auxPro);
        } else if (config != null && auxPro != null && isUseAuxpty) {
            qfilter1.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
            qfilter1 = this.setAuxProFilter(rowIndex, qfilter1, mftmaterial, material, auxPro);
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.setMultiSelect(false);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
    }

    private QFilter setAuxProFilter(int rowIndex, QFilter qfilter1, DynamicObject mftmaterial, DynamicObject material, DynamicObject auxPro) {
        // Collects the material's aux property ids and maps each one to its flexfield key.
        Set<Object> auxProIds = new HashSet<Object>(16);
        DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject auxptyEntry : auxptyEntrys) {
            auxProIds.add(auxptyEntry.getDynamicObject("auxpty").getPkValue());
        }
        Map<Object, Object> auxProIdMap = new HashMap<Object, Object>(16);
        QFilter qFilter = new QFilter("id", "in", auxProIds);
        DataSet auxProperty = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_auxproperty", "id,flexfield", new QFilter[]{qFilter}, null);
        try {
            for (Row row : auxProperty) {
                auxProIdMap.put(row.get("id"), row.get("flexfield"));
            }
        } finally {
            auxProperty.close();
        }
        Object auxProPkValue = auxPro.getPkValue();
        Map<Long, Map<String, Object>> flexValues = new HashMap<Long, Map<String, Object>>(16);
        // Parses the order row's flex value JSON into a map, stored under the flex record id.
        DynamicObject rsDyn = BusinessDataServiceHelper.loadSingleFromCache(auxProPkValue, "bd_flexauxprop");
        if (rsDyn != null) {
            long id = rsDyn.getLong("id");
            String json = rsDyn.getString("value");
            Map<String, Object> values = JSON.parseObject(json, Map.class);
            flexValues.put(id, values);
        }
        Map<Object, Object> bomAuxProvalues = new HashMap<Object, Object>(16);
        Map<Object, Object> auxProFlexAndId = new HashMap<Object, Object>(16);
        // The row BOM's aux value JSON is parsed the same way; its flex pk is stored and later
        // read back under the same key.
        DynamicObject bomDyn = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        if (bomDyn != null) {
            bomDyn.getDynamicObject("materialid").getPkValue();
            DynamicObject bomAuxProperty = bomDyn.getDynamicObject("auxproperty");
            if (bomAuxProperty != null) {
                DynamicObject auxproDyn = BusinessDataServiceHelper.loadSingleFromCache(bomAuxProperty.getPkValue(), "bd_flexauxprop");
                if (auxproDyn != null) {
                    String json = auxproDyn.getString("value");
                    bomAuxProvalues = JSON.parseObject(json, Map.class);
                    auxProFlexAndId.put(auxProperty, auxproDyn.getPkValue());
                }
            }
        }
        // Only aux properties marked isaffectplan take part in the comparison.
        List<String> auxptyKeys = new ArrayList<String>(16);
        for (DynamicObject auxptyEntry : auxptyEntrys) {
            boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
            if (isaffectplan) {
                String flexfield = (String) auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                auxptyKeys.add(flexfield);
            }
        }
        boolean isAffectPlan = false;
        // isAffectPlan ends true only when every such key has equal values on the order and the
        // BOM; one difference, a missing BOM value, no loaded order value or no keys leaves it
        // false. For example key k with value v on both sides gives true.
        for (String auxptyKey : auxptyKeys) {
            if (flexValues == null || flexValues.size() == 0) continue;
            Map<String, Object> flexBizValues = flexValues.get(auxProPkValue);
            Object bomAuxProvalue = bomAuxProvalues.get(auxptyKey);
            Object flexBizValue = flexBizValues.get(auxptyKey);
            if (bomAuxProvalue == null || !bomAuxProvalue.equals(flexBizValue)) {
                isAffectPlan = false;
                break;
            }
            isAffectPlan = true;
        }
        boolean isBompauxattmust = mftmaterial.getBoolean("isbompauxattmust");
        // The BOM aux property filter is added only when the material also requires BOM aux
        // attributes.
        if (isBompauxattmust && isAffectPlan) {
            qfilter1.and(new QFilter("bom.auxproperty", "=", auxProFlexAndId.get(auxProperty)));
        }
        return qfilter1;
    }

    /**
     * BOM f7 filter
     */
    private void setBOMF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
        if (mftmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // BOMs of the row's master material, of the transaction type's BOM types, and, with a
        // configured code, either that code or purpose B.
        QFilter qfilter = new QFilter("materialid", "=", mftmaterial.getDynamicObject("masterid").getPkValue());
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                List<Object> pkValues = new ArrayList<Object>();
                for (DynamicObject dyn : bomtypes) {
                    pkValues.add(dyn.get("fbasedataid_id"));
                }
                qfilter.and(new QFilter("type", "in", pkValues));
            }
        }
        DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        if (null != configuredcode) {
            QFilter qfilterConfig = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            qfilterConfig.or(new QFilter("type.purpose", "=", "B"));
            qfilter.and(qfilterConfig);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        // The same filter is loaded to drop BOMs whose version is not valid at the expansion time.
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,type,type.isversion,version", new QFilter[]{qfilter});
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        boolean isenablematerialversion = false;
        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }
        List<Long> pkValues = new ArrayList<Long>();
        for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
            DynamicObject bom = entry.getValue();
            if (null == bom || null == bom.getDynamicObject("type")) continue;
            // Versioned BOMs, when material versioning is on or the type has isversion, need an
            // expansion time strictly after the effect date and strictly before the invalid date;
            // no time, no version or missing dates drop the BOM. Unlike propChangeExpandBOMTime, a
            // time equal to the effect date is excluded here.
            if (isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion")) {
                // versioned BOMs must be valid at the BOM expansion time
                Object exptendtimeObj = this.getModel().getValue("expendbomtime", rowIndex);
                if (null == exptendtimeObj) continue;
                Date expendbomtime = (Date) exptendtimeObj;
                if (bom.getDynamicObject("version") == null) continue;
                DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                Date effectDate = bomVersion.getDate("effectdate");
                Date invalidDate = bomVersion.getDate("invaliddate");
                if (null == effectDate || null == invalidDate || !expendbomtime.before(invalidDate)
                        || !expendbomtime.after(effectDate))
                    continue;
                pkValues.add(bom.getLong("id"));
                continue;
            }
            pkValues.add(bom.getLong("id"));
        }
        // The id list is added as a second filter on top of the first.
        QFilter qfilter2 = new QFilter("id", "in", pkValues);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
    }

    /**
     * propertychanged set base unit and auxpty unit from material
     */
    private void propChangeUnit(ChangeData cd) {
        Object newValue = cd.getNewValue();
        // The header unit mirrors the row; base and aux units come from the master material, with
        // 0 when it has none or the unit was cleared.
        this.getModel().setValue("entryunit", newValue);
        int rowIndex = cd.getRowIndex();
        if (newValue != null) {
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            DynamicObject bdmaterial = (DynamicObject) mftmaterial.get("masterid");
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            DynamicObject baseunitDO = bdmaterial.getDynamicObject("baseunit");
            DynamicObject auxunitDO = bdmaterial.getDynamicObject("auxptyunit");
            Long desmuid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            Long auxmuid = auxunitDO == null ? 0L : auxunitDO.getLong("id");
            this.getModel().setItemValueByID("baseunit", desmuid, rowIndex);
            this.getModel().setItemValueByID("entrybaseunit", desmuid);
            this.getModel().setItemValueByID("auxptyunit", auxmuid, rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit", auxmuid);
        } else {
            this.getModel().setItemValueByID("baseunit", 0, rowIndex);
            this.getModel().setItemValueByID("entrybaseunit", 0);
            this.getModel().setItemValueByID("auxptyunit", 0, rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit", 0);
        }
    }

    /**
     * propertychanged calbaseunitqty || auxptyunitqty
     */
    private void propChangeQty(ChangeData cd) {
        // With change handling suppressed: recomputes maximum and minimum, mirrors base and aux
        // quantity to the header, recomputes scrap, recomputes plan end for variable lead time B,
        // syncs child quantities, and finally redoes base, aux and plan quantity.
        this.getPageCache().put("isIgnoreChangeListener", "true"); // ignore isIgnoreChange in listener
        int rowIndex = cd.getRowIndex();
        this.calHighQty(rowIndex);
        this.calLowQty(rowIndex);
        Object baseqty = this.getModel().getValue("baseqty", rowIndex);
        this.getModel().setValue("entrybaseqty", baseqty);
        Object auxqty = this.getModel().getValue("auxptyqty", rowIndex);
        this.getModel().setValue("entryauxptyqty", auxqty);

        this.setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "qty", rowIndex),
                DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "yieldrate", rowIndex));
        Object materielmaster = this.getModel().getValue("materielmasterid", rowIndex);
        Long materialId = this.getDyObjId(materielmaster);
        if (materialId != null) {
            QFilter qFilter = new QFilter("masterid", "=", materialId);
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            // The material plan record is read with loadSingle by master material, enabled and
            // status C.
            DynamicObject materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "id,leadtimetype", new QFilter[]{qFilter});
            if (materialPlan != null) {
                String leadTimeType = materialPlan.getString("leadtimetype");
                if ("B".equals(leadTimeType)) {
                    this.calPlanEndTime(rowIndex);
                }
            }
        }
        this.autoChangeCoproduct(rowIndex, "qty");
        this.changeQtyOrUnit("qty", cd.getNewValue(), rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * propertychanged calqty || auxptyunitqty
     */
    private void propChangeBaseQty(ChangeData cd) {
        this.getPageCache().put("isIgnoreChangeListener", "true"); // ignore isIgnoreChange in listener
        int rowIndex = cd.getRowIndex();
        Object baseunit = this.getModel().getValue("baseunit", rowIndex);
        // Without a base unit nothing is recomputed; the flag stays set until propertyChanged
        // clears it at its end.
        if (baseunit == null) {
            return;
        }
        this.calHighQty(rowIndex);
        this.calLowQty(rowIndex);
        Object baseqty = this.getModel().getValue("baseqty", rowIndex);
        this.getModel().setValue("entrybaseqty", baseqty);
        Object auxqty = this.getModel().getValue("auxptyqty", rowIndex);
        this.getModel().setValue("entryauxptyqty", auxqty);
        this.autoChangeCoproduct(rowIndex, "baseqty");
        this.changeQtyOrUnit("baseqty", cd.getNewValue(), rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * propertychanged calbaseunitqty || qty
     */
    private void propChangeAuxptQty(ChangeData cd) {
        this.getPageCache().put("isIgnoreChangeListener", "true"); // ignore isIgnoreChange in listener
        int rowIndex = cd.getRowIndex();
        // Aux quantity drives base and business quantity through changeQtyOrUnit; only base
        // quantity is mirrored back to the header.
        this.changeQtyOrUnit("auxptyqty", cd.getNewValue(), rowIndex);
        Object baseqty = this.getModel().getValue("baseqty", rowIndex);
        this.getModel().setValue("entrybaseqty", baseqty);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * propertychanged BOM: reset auxproperty, bom version, yield rate and entries
     */
    private void propChangeBOM(ChangeData cd) {
        String typename = this.getModel().getDataEntityType().getName();
        // pom_mroorder forms ignore BOM changes here.
        if ("pom_mroorder".equals(typename)) {
            return;
        }
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        DynamicObject bom = (DynamicObject) newValue;
        DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
        // A cleared BOM frees the aux property only when the row has no material or its BOM is not
        // mandatory, and the row's version id is emptied.
        if (bom == null) {
            //bom清空时，若无物料或BOM非必录，则清空辅助属性并设为可用
            if (mftmaterial == null || !this.checkBOMMustInput(rowIndex)) {
                this.getModel().setValue("auxproperty", null, rowIndex);
                this.getModel().setValue("entryauxproperty", null);
                this.getView().setEnable(Boolean.TRUE, new String[]{"entryauxproperty"});
            }
            this.setBomVersion(rowIndex);
        }
        // Every BOM change resets yield and scrap and rebuilds the row's child rows.
        this.setYieldrateAll(rowIndex);
        this.autoCreateEntryByBOM(rowIndex);
    }

    /**
     * 计算计划结束时间
     */
    private void calPlanEndTime(int rowindex) {
        Object org = getModel().getValue("org");
        Long orgId = getDyObjId(org);
        DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowindex);
        if (mftmaterial == null) {
            return;
        }
        Date value = (Date) getModel().getValue("planbegintime", rowindex);
        // Plan begin defaults to the current time.
        Date begindate = value == null ? new Date() : value;
        Date planEndDate = null;
        DynamicObject planInfo = this.getMaterialPlanInfo(rowindex);
        if (planInfo != null) {
            String leadtimetype = planInfo.getString("leadtimetype");
            int fixedleadtime = planInfo.getInt("fixedleadtime");
            int changeleadtime = planInfo.getInt("changeleadtime");
            int changebatch = planInfo.getInt("changebatch");
            // Lead time type A adds the fixed lead time in work days; B scales the variable lead
            // time by qty over the batch. A changebatch of 0 sets no end date; no plan info sets
            // end equal to begin.
            if ("A".equals(leadtimetype)) {
                Date endDate = getToWorkDateToDate(fixedleadtime, begindate, orgId);
                planEndDate = endDate;
            } else if ("B".equals(leadtimetype)) {
                BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowindex);
                BigDecimal decChangebatch = new BigDecimal(changebatch);
                BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                if (changebatch != 0) {
                    // ROUND_UP makes partial days count as whole days. For
                    // example, qty 26, changeleadtime 2 and changebatch 10 give 52 / 10 = 5.2,
                    // which becomes 6 days, while qty 25 gives exactly 5.
                    BigDecimal preTime = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, BigDecimal.ROUND_UP);
                    int preDays = preTime.setScale(0, BigDecimal.ROUND_UP).intValue();
                    Date endDate = getToWorkDateToDate(preDays, begindate, orgId);
                    planEndDate = endDate;
                }
            }
        } else {
            planEndDate = begindate;
        }
        if (planEndDate != null) {
            this.getModel().setValue("planendtime", planEndDate, rowindex);
        }
    }

    public static Date getToWorkDateToDate(int toDays, Date startDate, Long orgId) {
        // Adds work days through the org's calendar in CalendarUtils.
        return CalendarUtils.getToWorkDateToDate(toDays, startDate, orgId);
    }

    public static Long getDyObjId(Object dyObj) {
        // Id of a DynamicObject or the Long itself; null for null and any other type.
        if (dyObj == null) {
            return null;
        }
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject) dyObj).getLong("id");
        }
        if (dyObj instanceof Long) {
            return (Long) dyObj;
        }
        return null;
    }


    private void checkPlanDate(BeforeDoOperationEventArgs args) {
        DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
        Map<Integer, Date> mapStart = new HashMap<>();
        Map<Integer, Date> mapEnd = new HashMap<>();
        List<Integer> startlist = new ArrayList<>();
        List<Integer> startDateNulllist = new ArrayList<>();
        List<Integer> endlist = new ArrayList<>();
        List<Integer> endDateNulllist = new ArrayList<>();
        boolean isShowMessage = false;
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        // Checks each row with both plan times against the org's work calendar; rows missing
        // either time are skipped.
        for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); i++) {
            Date planBeginTime = (Date) this.getModel().getValue("planbegintime", i);
            Date planEndTime = (Date) this.getModel().getValue("planendtime", i);
            if (planBeginTime == null || planEndTime == null) {
                continue;
            }

            // getRecentleWorkDateNew gives the nearest work date or null; calendarInfoMap caches
            // calendar data across rows.
            Date workDate = CalendarUtils.getRecentleWorkDateNew(dept, planBeginTime, calendarInfoMap);
            // Null means no calendar or a time outside it; a different day means a non-work day.
            // Messages list 1-based rows, while the maps keep 0-based indexes with the work date
            // or null.
            if (null == workDate) {
                startDateNulllist.add(i + 1);
                mapStart.put(i, workDate);
                isShowMessage = true;
            } else if (!CalendarUtils.compateDateAccurateDay(planBeginTime, workDate)) {
                startlist.add(i + 1);
                mapStart.put(i, workDate);
                isShowMessage = true;
            }
            workDate = CalendarUtils.getRecentleWorkDateNew(dept, planEndTime, calendarInfoMap);
            if (null == workDate) {
                endDateNulllist.add(i + 1);
                mapEnd.put(i, workDate);
                isShowMessage = true;
            } else if (!CalendarUtils.compateDateAccurateDay(planEndTime, workDate)) {
                endlist.add(i + 1);
                mapEnd.put(i, workDate);
                isShowMessage = true;
            }

        }
        if (isShowMessage) {
            StringBuilder errMsg = new StringBuilder();
            if (startlist.size() > 0) {
                final StringJoiner stringJoiner = new StringJoiner("、");
                startlist.forEach((t) -> stringJoiner.add(String.valueOf(t)));
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划开工时间不在工作日。", "MftOrderEditTpl_62", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }
            if (endlist.size() > 0) {
                final StringJoiner stringJoiner = new StringJoiner("、");
                endlist.forEach((t) -> stringJoiner.add(String.valueOf(t)));
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划完工时间不在工作日。", "MftOrderEditTpl_63", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }
            if (startDateNulllist.size() > 0) {
                final StringJoiner stringJoiner = new StringJoiner("、");
                startDateNulllist.forEach((t) -> stringJoiner.add(String.valueOf(t)));
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录未找到生产组织设置的生产日历或计划开工时间不在日历设置中日历的有效期范围内。", "MftOrderEditTpl_64", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }
            if (endDateNulllist.size() > 0) {
                final StringJoiner stringJoiner = new StringJoiner("、");
                endDateNulllist.forEach((t) -> stringJoiner.add(String.valueOf(t)));
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录未找到生产组织设置的生产日历或计划完工时间不在日历设置中日历的有效期范围内。", "MftOrderEditTpl_65", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }
            errMsg.append(ResManager.loadKDString("是否按当前日期继续提交？", "MftOrderEditTpl_17", "bd-mpdm-formplugin", new Object[0]));
            // The maps go to the page cache as JSON for confirmCallBack.
            this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
            this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));

            FormOperate formOperate = (FormOperate) args.getSource();
            RefObject<String> afterConfirm = new RefObject<>();
            // Only the first submit, without afterconfirm, shows the yes/no prompt and is
            // cancelled; the resubmit from confirmCallBack carries afterconfirm and passes.
            if (!formOperate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkPlanDate".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            //获取开工时间错误分录行序
            Map<String, Long> mapStart = (Map<String, Long>) JSON.parse(this.getPageCache().get("mapStart"));
            Map<String, Long> mapEnd = (Map<String, Long>) JSON.parse(this.getPageCache().get("mapEnd"));
            List<Integer> entrySeqList = new ArrayList<>(10);
            // Every row with a begin-time issue is stored for the planbegintime branch of
            // propertyChanged, which runs when no row is selected.
            for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                int intValue = Integer.parseInt(start.getKey());
                entrySeqList.add(intValue);
            }
            if (CollectionUtils.isNotEmpty(entrySeqList)) {
                this.getView().getPageCache().put("planbegintimeentrySeqList", Joiner.on(",").join(entrySeqList));
            }
            // No moves the flagged times onto the found work dates; Yes keeps them. Both resubmit
            // with afterconfirm.
            if (MessageBoxResult.No.equals(result)) {
                for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                    Date startDate = new Date(start.getValue());
                    int intValue = Integer.parseInt(start.getKey());
                    this.getModel().setValue("planbegintime", startDate, intValue);
                }
                for (Map.Entry<String, Long> end : mapEnd.entrySet()) {
                    Date endDate = new Date(end.getValue());
                    int intValue = Integer.parseInt(end.getKey());
                    this.getModel().setValue("planendtime", endDate, intValue);
                }
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    /**
     * 获取主物料计划策略
     */
    private DynamicObject getMaterialPlanInfo(int rowindex) {
        // Plan info of the row's master material in the order's org, from cache; null without a
        // material or a record.
        DynamicObject mftMaterial = (DynamicObject) this.getModel().getValue("material", rowindex);
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            DynamicObject mftorg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }


    /**
     * 是否BOM必录
     */
    private boolean checkBOMMustInput(int rowIndex) {
        // The BOM is required only on type C rows whose transaction type has stockmaterials A; the
        // type is reloaded when the row's object lacks that field.
        boolean bomMust = false;
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            String productType = (String) this.getModel().getValue("producttype", rowIndex);
            if ("C".equals(productType)) {
                long transId = (Long) transactiontype.getPkValue();
                if (!transactiontype.containsProperty("stockmaterials")) {
                    transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                }
                String stockmaterials = transactiontype.getString("stockmaterials");
                if ("A".equals(stockmaterials)) {
                    bomMust = true;
                }
            }
        }
        return bomMust;
    }

    /**
     * 根据主产品BOM生成联副产品明细行
     */
    private void autoCreateEntryByBOM(int rowIndex) {
        // Existing child rows are deleted first so the rebuild never duplicates rows.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        autoChangeCoproduct(rowIndex, "deleteentry");

        String productType = this.getModel().getValue("producttype", rowIndex).toString();
        // Only type C rows get child rows.
        if (!StringUtils.equals("C", productType)) {
            return;
        }
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        this.setBomVersion(rowIndex);
        DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject transactionType = (DynamicObject) this.getModel().getValue("transactiontype");
        String stockMaterials = transactionType.getString("stockmaterials");
        // Only co-product BOMs under stockmaterials A produce rows.
        if (bom != null && bom.getBoolean("iscoproduct") && "A".equals(stockMaterials)) {
            BigDecimal mainBaseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
            DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
            for (DynamicObject coproduct : bomentry) {
                DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(dymftmaterial.getPkValue());
                // 只添加联产品的到生产订分录
                if (!mftmaterial.getBoolean("isjointproduct")) {
                    continue;
                }
                Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
                //根据生产订展开BOM时间判断有效期，无效则不生成该行
                if (null == expendbomtime) {
                    expendbomtime = new Date();
                }
                Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");
                // Co-product entries outside their valid window at the expansion time, the current
                // time when empty, are skipped; both ends are included.
                if (expendbomtime.before(copentryvaliddate) || expendbomtime.after(copentryinvaliddate)) {
                    continue;
                }
                int insertRowIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                // copentrytype 10720 maps to product type A, any other value to B.
                this.getModel().setValue("producttype", "10720".equals(coproduct.getString("copentrytype")) ? "A" : "B", insertRowIndex);
                this.getModel().setValue("material", coproduct.get("copentrymaterial"), insertRowIndex);

                this.getPageCache().put("isIgnoreChangeListenerPlan", "true");
                this.getModel().setValue("supplyrule", this.getModel().getValue("supplyrule", rowIndex), insertRowIndex);
                this.getPageCache().put("isIgnoreChangeListenerPlan", "false");
                DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
                this.getModel().setValue("materielmasterid", material, insertRowIndex);
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                setAuxpropLock(material);

                DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                this.getModel().setValue("unit", unitDO, insertRowIndex);

                // 转换基本数量
                DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                int precision = baseunitDO.getInt("precision");
                String precisionAccount = baseunitDO.getString("precisionaccount");
                //按BOM中联副产品数量*生产订基本数量计算
                BigDecimal baseQty = coproduct.getBigDecimal("copentryqty").multiply(mainBaseQty).setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                // 根据基本数量计算业务数量
                BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
                this.getModel().setValue("baseunit", baseunitDO, insertRowIndex);
                this.getModel().setValue("auxptyunit", auxunitDO, insertRowIndex);
                this.getModel().setValue("producedept", this.getModel().getValue("producedept", rowIndex), insertRowIndex);
                this.getModel().setValue("tracknumber", this.getModel().getValue("tracknumber", rowIndex), insertRowIndex);
                this.getModel().setValue("qty", qty, insertRowIndex);
                // 计算计划数
                this.getModel().setValue("planqty", qty, insertRowIndex);
                this.getModel().setValue("planbegintime", this.getModel().getValue("planbegintime", rowIndex), insertRowIndex);
                this.getModel().setValue("planendtime", this.getModel().getValue("planendtime", rowIndex), insertRowIndex);
                this.getModel().setValue("expendbomtime", this.getModel().getValue("expendbomtime", rowIndex), insertRowIndex);
                this.getModel().setValue("inwardept", this.getModel().getValue("inwardept", rowIndex), insertRowIndex);
                DomainIgnoreValSeUtil.setValue(getModel(),"processroute", this.getModel().getValue("processroute", rowIndex), insertRowIndex,new String[]{DomainEnum.PROP.getName()});
                this.getModel().setValue("routereplace", this.getModel().getValue("routereplace", rowIndex), insertRowIndex);
                this.getModel().setValue("outputoperation", coproduct.get("copentryoperation"), insertRowIndex);
                // The child takes the main BOM by number, with its BOM edit locked.
                this.getModel().setItemValueByNumber("bomid", bom.getString("number"), insertRowIndex);
                this.setBomVersion(insertRowIndex);
                setYieldrateAll(insertRowIndex);
                setMaterialInvInfo(insertRowIndex);
                this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"bomid"});
                String entitytype = this.getModel().getDataEntityType().getName();
                if ("pom_xmftorder".equals(entitytype)) {
                    this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"srcbillno"});
                }
                DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", insertRowIndex);
                // 填充表头上的质量管理组织到分录上
                fillEntryQualityorg(entryentity, mftOrg, insertRowIndex);
                if (null != entryentity) {
                    // 根据基本数量和基本单位计算辅助数量和辅助单位
                    AuxQtyAndUnitHelper.changeUntAndQty(entryentity, material, auxunitDO, "baseqty", "baseunit", "auxptyqty");
                    this.getView().updateView("auxptyqty", insertRowIndex);
                }
            }
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            treeEntryGrid.expand(rowIndex);
        }

        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    private void setBomVersion(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject bom = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "bomid", rowIndex);
        // versionid is written only when the entry type has that property.
        DataEntityPropertyCollection properties = model.getEntryEntity("treeentryentity").getDynamicObjectType().getProperties();
        boolean hasVersionId = properties.stream().anyMatch(x -> "versionid".equals(x.getName()));
        if (hasVersionId) {
            model.setValue("versionid", null == bom ? null : bom.get("version"), rowIndex);
        }
    }




    /**
     * 主产品行变更时，同步到其下的联副产品行
     */
    private void autoChangeCoproduct(int rowIndex, String changekey) {
        // Copies a value of the main row to every row whose pid equals its id, or deletes those
        // rows for deleteentry.
        long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        Map<String, Map> mMap = this.initBatchQueryMap(this.getModel().getEntryEntity("treeentryentity"));
        Map<Object, DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");
        // Walks backwards so deleting row i never shifts a row not yet visited.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            if (!"C".equals(producttype)) {
                long pid = null == this.getModel().getValue("pid", i) ? 0 : (long) this.getModel().getValue("pid", i);
                if (rowid == pid) {
                    switch (changekey) {
                        case "deleteentry": {
                            this.getModel().deleteEntryRow("treeentryentity", i);
                            break;
                        }
                        case "qty": {
                            // 更新副产品数量
                            BigDecimal mainBaseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
                            DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
                            DynamicObject copmaterial = (DynamicObject) this.getModel().getValue("material", i);
                            // Child quantity is redone only when the child has a material and the
                            // main row has a BOM; the first matching co-product entry's quantity
                            // is used.
                            if (copmaterial != null && bom != null) {
                                QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                                qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                                DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                                if (coproduct != null && !coproduct.isEmpty()) {
                                    DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", i);
                                    DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                                    DynamicObject material = mftmaterial.getDynamicObject("masterid");
                                    // 基本单位
                                    DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                                    // 生产单位
                                    DynamicObject unitDO = entryentity.getDynamicObject("unit");
                                    int precision = baseunitDO.getInt("precision");
                                    String precisionAccount = baseunitDO.getString("precisionaccount");
                                    mainBaseQty = coproduct.get(0).getBigDecimal("copentry.copentryqty").multiply(mainBaseQty).setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                                    this.getModel().setValue("baseqty", mainBaseQty, i);
                                    // 生产数量
                                    BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                                    this.getModel().setValue("qty", mainQty, i);
                                    // 辅助单位和数量
                                    if (null != entryentity) {
                                        AuxQtyAndUnitHelper.changeUntAndQty(entryentity, entryentity.getDynamicObject("material") == null ? null : entryentity.getDynamicObject("material").getDynamicObject("masterid"), entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit", "auxptyqty");
                                        this.getView().updateView("auxptyqty", i);
                                    }
                                    String entityType = this.getModel().getDataEntityType().getName();
                                    // && binds tighter than ||: plan qty follows for pom_mftorder
                                    // and om_mftorder always, and for pom_xmftorder and
                                    // om_xmftorder only when the main row's changetype is A.
                                    if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || StringUtils.equals("pom_xmftorder", entityType)
                                            && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString()) || StringUtils.equals("om_xmftorder", entityType)
                                            && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString())) {
                                        this.getModel().setValue("planqty", mainQty, i);
                                    }
                                }
                            }
                            break;
                        }
                        case "planbegintime": {
                            // 计划开始时间自动完成,父行同步
                            Object begintime = this.getModel().getValue("planbegintime", rowIndex);
                            this.getModel().setValue("planbegintime", begintime, i);
                            break;
                        }
                        case "planendtime": {
                            // 计划完成时间自动完成,父行同步
                            Object endtime = this.getModel().getValue("planendtime", rowIndex);
                            this.getModel().setValue("planendtime", endtime, i);
                            break;
                        }
                        case "expendbomtime": {
                            // 展开bom时间自动完成,父行同步
                            Object expandbomtime = this.getModel().getValue("expendbomtime", rowIndex);
                            this.getModel().setValue("expendbomtime", expandbomtime, i);
                            break;
                        }
                        case "processroute": {
                            // 工艺路线自动完成,如果主产品手工改了工艺路线,则更新联产品工艺路线
                            Object process = this.getModel().getValue("processroute", rowIndex);
                            DomainIgnoreValSeUtil.setValue(this.getModel(), "processroute", process, i,
                                    new String[]{DomainEnum.PROP.getName()});
                            // Children get the parent's route with their own route edit locked;
                            // routereplace is handled the same way.
                            this.getView().setEnable(Boolean.FALSE, i, new String[]{"processroute"});
                            break;
                        }
                        case "routereplace": {
                            // 是否允许替代工艺自动完成,如果主产品手工改了是否允许替代工艺,则更新联产品是否允许替代工艺
                            Object routereplace = this.getModel().getValue("routereplace", rowIndex);
                            this.getModel().setValue("routereplace", routereplace, i);
                            this.getView().setEnable(Boolean.FALSE, i, new String[]{"routereplace"});
                            break;
                        }
                        case "producedept": {
                            // 生产部门自动完成
                            Object producedetp = this.getModel().getValue("producedept", rowIndex);
                            this.getModel().setValue("producedept", producedetp, i);
                            break;
                        }
                        // 入库组织自动完成
                        case "inwardept":
                            Object inwardept = this.getModel().getValue("inwardept", rowIndex);
                            this.getModel().setValue("inwardept", inwardept, i);
                            break;
                        // Source bill data goes down only on pom_xmftorder and om_xmftorder.
                        case "srcbillno":
                            // 源单编号自动完成
                            String entitytype = this.getModel().getDataEntityType().getName();
                            if ("pom_xmftorder".equals(entitytype) || StringUtils.equals("om_xmftorder", entitytype)) {
                                Object srcbillno = this.getModel().getValue("srcbillno", rowIndex);
                                this.getModel().setValue("srcbillno", srcbillno, i);
                                Object srcbillid = this.getModel().getValue("srcbillid", rowIndex);
                                this.getModel().setValue("srcbillid", srcbillid, i);
                                Object planstatus = this.getModel().getValue("planstatus", rowIndex);
                                Object plantime = this.getModel().getValue("plansuretime", rowIndex);
                                this.getModel().setValue("planstatus", planstatus, i);
                                this.getModel().setValue("plansuretime", plantime, i);
                                Object taskstatus = this.getModel().getValue("taskstatus", rowIndex);
                                this.getModel().setValue("taskstatus", taskstatus, i);
                                Object transmittime = this.getModel().getValue("transmittime", rowIndex);
                                this.getModel().setValue("transmittime", transmittime, i);
                                Object startworktime = this.getModel().getValue("startworktime", rowIndex);
                                this.getModel().setValue("startworktime", startworktime, i);
                            }
                            break;
                        case "workcenter": {
                            // 工作中心自动完成,如果主产品手工改了工作中心,则更新联产品工作中心
                            Object workcenter = this.getModel().getValue("workcenter", rowIndex);
                            this.getModel().setValue("workcenter", workcenter, i);
                            break;
                        }
                        case "tracknumber": {
                            // 跟单号自动完成
                            Object tracknumber = this.getModel().getValue("tracknumber", rowIndex);
                            this.getModel().setValue("tracknumber", tracknumber, i);
                            break;
                        }
                        case "bdproject": {
                            // 项目自动完成
                            Object bdProject = this.getModel().getValue("bdproject", rowIndex);
                            this.getModel().setValue("bdproject", bdProject, i);
                            break;
                        }
                        case "planscope": {
                            // 下达范围自动完成
                            Object planscope = this.getModel().getValue("planscope", rowIndex);
                            this.getModel().setValue("planscope", planscope, i);
                            break;
                        }
                        case "supplyrule": {
                            // 供给规则自动完成
                            Object supplyrule = this.getModel().getValue("supplyrule", rowIndex);
                            this.getModel().setValue("supplyrule", supplyrule, i);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 保存后，已有入库指令的主产品行锁定物料和产品类型
     */
    private void lockMaterialAfterSave() {
        // Main rows that a pom_mftstock record references by orderentryid have material and
        // product type locked; other main rows are unlocked. For example with ids 11 and 12 and
        // only 11 referenced, row 11 is locked.
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            // 收集主产品分录ID
            Set<Long> entryidSet = new HashSet<>(16);
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Object entryPK = this.getModel().getValue("treeentryentity.id", i);
                    entryidSet.add((long) entryPK);
                }
            }

            Map<Long, Long> stockMap = new HashMap<>(16);
            if (!entryidSet.isEmpty()) {
                QFilter qFilter = new QFilter("orderentryid", "in", entryidSet);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryStockData", "pom_mftstock", "id,orderentryid", new QFilter[]{qFilter}, "")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long id = row.getLong("id");
                        Long orderentryid = row.getLong("orderentryid");
                        stockMap.put(orderentryid, id);
                    }
                }
            }

            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Long entryPK = (Long) this.getModel().getValue("treeentryentity.id", i);
                    if (stockMap.containsKey(entryPK)) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"material", "producttype"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"material", "producttype"});
                    }
                }
            }
        }
    }

    /**
     * 清除BOM不在所选BOM类型范围内的分录BOM
     */
    private void clearEntryBOM(DynamicObjectCollection newbomtype) {
        // Row BOMs whose type is not in the new list are cleared with change handling suppressed,
        // so no child rebuild runs.
        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", i);
                if (null != bom && !pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    this.clearEntryField("bomid", i);
                }
            }
        }
    }

    private void clearEntryField(String colName, int rowIndex) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        this.getModel().setValue(colName, null, rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 返回父行行号
     */
    private int getParentRowIndex(int childIndex) {
        // 查找当前行的父ID
        long pid = null == this.getModel().getValue("pid", childIndex) ? 0 : (long) this.getModel().getValue("pid", childIndex);
        // 遍历所有行，找到父行的行号
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        // Scans type C rows for the one whose id equals the row's pid; -1 when none matches.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            if ("C".equals(producttype)) {
                long rowid = (long) this.getModel().getValue("treeentryentity.id", i);
                if (rowid == pid) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 生产入库-生产组织 ,返回生产组织作为采购组织会受到订购供货的组织，取主组织，第一个
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        // An accounting org looks up its target orgs directly; otherwise the first source org, or
        // failing that the org's company, is used. Relation codes are passed as given.
        if (this.checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // 取所属公司
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // No company gives 0L.
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : 0L;
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    /**
     * 判断是否是核算组织
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // 判断是否是核算组织
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        // fisaccounting of the cached org record.
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 工艺路线过滤
     */
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        // 基础资料组织过滤
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((long) group.getDynamicObject("materialcontrol").getPkValue());
        }

        // Status C routes of the org, and type A for this master material, or type B for one of
        // its control groups, or any type C.
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        if (grouplist.size() > 0) {
            statusFilter = statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }
        statusFilter = statusFilter.or(typeC);
        result = result.and(statusFilter);
        return result;
    }

    /**
     * 获取默认工艺路线
     */
    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {
        String selectProperties = "id,routeversion.effectdate";// Id、生效日期
        // OrderCommonService.filterByorderBy picks one route from the cached map; null when
        // nothing was returned.
        Object invokeBizService = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (invokeBizService != null) {
            Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>) invokeBizService;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        }
        return null;
    }

    /**
     * 判断是否是头字段 若是头字段，则自动完成
     */
    private boolean isHeadField(String fieldname) {
        List<String> headfields = Arrays.asList(HEADFIELDS);
        if (headfields.contains(fieldname)) {
            return true;
        }
        return false;
    }

    /**
     * 生产数量或计量单位变化时，自动改变辅助数量辅助单位
     */
    private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
        // For unit changes qty is editable only when a unit is set.
        if (StringUtils.equals("unit", propName)) {
            getView().setEnable(newValue != null, rowIndex, new String[]{"qty"});
        }
        IDataModel bill = this.getModel();
        Object material = bill.getValue("material", rowIndex);
        // No material aborts with KDBizException.
        if (StringUtils.isBlank(material)) {
            throw new KDBizException(ResManager.loadKDString("请先选择“物料信息”。", "MftOrderEditTpl_37", "bd-mpdm-formplugin", new Object[0]));
        } else {
            AuxQtyAndUnitHelper.setAucBizQtyAndUnit(bill, rowIndex, propName, newValue);
            // 生产数量赋值给计划数量
            assignPlanQty(this.getView().getModel().getValue("qty", rowIndex), rowIndex);
            this.getView().updateView("qty", rowIndex);
            this.getView().updateView("baseqty", rowIndex);
            this.getView().updateView("auxptyqty", rowIndex);
        }
    }

    /**
     * 判断当前用户对生产组织是否有指定权限
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters, String keyEntity) {

        // 查询生产组织权限
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        // 检查用户对指定实体数据是否具有指定操作权限（支持视图表单）
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        if (checkPermission != 1) {
            return false;
        }
        return true;
    }

    /**
     * 订单或新增类变更单时，计划数量=数量
     */
    private void assignPlanQty(Object newValue, int rowIndex) {
        String entityType = this.getModel().getDataEntityType().getName();
        // Same precedence as in autoChangeCoproduct: order entities always, change entities only
        // for changetype A.
        if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || StringUtils.equals("pom_xmftorder", entityType)
                && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString()) || StringUtils.equals("om_xmftorder", entityType)
                && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString())) {
            this.getModel().setValue("planqty", newValue, rowIndex);
        }
    }



    /**
     * 生产版本改变：校验BOM类型与工艺路线，并带出BOM、工艺路线
     *
     * @param cd 改变数据
     */
    private void propChangeManuVersion(ChangeData cd) {
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        // Only non-null versions on type C rows are handled.
        if (newValue != null) {
            String type = (String) getModel().getValue("producttype", rowIndex);
            // 仅处理产品行
            if (!StringUtils.equals("C", type)) {
                return;
            }
            DynamicObject manuversion = (DynamicObject) newValue;
            DynamicObject loadSingle = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
            DynamicObject versionBom = (DynamicObject) loadSingle.get("bom");
            DynamicObject versionProcessroute = (DynamicObject) loadSingle.get("processroute");
            DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // A version whose BOM type is not allowed is refused and cleared, and the work center
            // too except on prop_mftorder.
            if (!checkManuVersionBOMType(versionBom)) {
                getView().showTipNotification(ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。",
                        "MftOrderEditTpl_12", "bd-mpdm-formplugin", new Object[]{}));
                getModel().setValue("manuversion", null, rowIndex);
                if (!getView().getEntityId().equals("prop_mftorder")) {
                    getModel().setValue("workcenter", null, rowIndex);
                }
                return;
            }
            QFilter routeQfilter = getProcessRouteFilter(material, org);
            if (!checkManuVersionRoute(versionProcessroute, routeQfilter)) {
                getView().showTipNotification(ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。",
                        "MftOrderEditTpl_13", "bd-mpdm-formplugin", new Object[]{}));
                getModel().setValue("manuversion", null, rowIndex);
                return;
            }
            // An enabled BOM, "1", goes to the row and a disabled one clears it; the route is
            // handled likewise.
            DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
            if (null != bom) {
                String bomEnable = bom.getString("enable");
                if (StringUtils.equals("1", bomEnable)) {
                    getModel().setValue("bomid", bom.getPkValue(), rowIndex);
                } else {
                    getModel().setValue("bomid", null, rowIndex);
                }
            }
            if (versionProcessroute != null) {
                DynamicObject processroute = MsProcessRouteQueryHelper.getDataCacheByID(versionProcessroute.get("id"));
                if (null != processroute) {
                    String processrouteEnable = processroute.getString("enable");
                    if (versionProcessroute != null && StringUtils.equals("1", processrouteEnable)) {
                        getModel().setItemValueByID("processroute", versionProcessroute.getPkValue(), rowIndex);
                    } else {
                        DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                                new String[]{DomainEnum.PROP.getName()});
                    }
                }
            }
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            // Re-picks the BOM for the expansion date against the loaded version, then rebuilds
            // children when the version has a BOM.
            setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), loadSingle);
            if (null != bom) {
                autoCreateEntryByBOM(rowIndex);
            }
        }
    }

    /**
     * 根据入库组织和主物料设置物料库存信息
     */
    private void setMaterialInvInfo(int rowIndex) {
        DynamicObject org = (DynamicObject) getModel().getValue("inwardept", rowIndex);
        DynamicObject master = (DynamicObject) getModel().getValue("materielmasterid", rowIndex);
        // Inventory info of the master material in the inward org.
        DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, master);
        getModel().setValue("materielinv", materialInvInfo, rowIndex);
    }

    /**
     * 填充分录质检组织及是否检验
     */
    private void fillEntryQualityorg(DynamicObject entryentity, DynamicObject mftOrg, int i) {
        if (null != entryentity && null != mftOrg) {
            DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");
            long initOrgId = 0L;
            // Keeps a row's quality org; otherwise uses the org that queryFisqcInitOrgId finds for
            // the order's org. Inspection is recomputed either way.
            if (null == qualityorg) {
                long mftOrgId = mftOrg.getLong("id");
                initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId, "fisqc", "06");
            } else {
                initOrgId = qualityorg.getLong("id");
            }
            getModel().setValue("qualityorg", initOrgId, i);
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(entryentity.getDynamicObject("material"),
                    initOrgId);
            getModel().setValue("isinspection", isinspection, i);
        }
    }

    /**
     * 质检组织F7过滤
     */
    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
        EntryGrid entryGrid = getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject mftOrderReportBill = getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
        if (null == mftOrg) {
            return;
        }
        // Uses the org's masterid for the quality-org range; an empty range adds no filter.
        Long mftOrgId = mftOrg.getLong("masterid");
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");
        if (null != rangeList && rangeList.size() > 0) {
            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 修改关闭时间
     */
    private void modclosetime() {
        TreeEntryGrid orderEntry = getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if (selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。",
                    "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[]{}));
            return;
        }
        // Builds row infos for the selected rows, stores them as JSON under
        // billAndSelectRowMapList for closedCallBack, then opens the dialog with action id
        // modCloseTime.
        DynamicObject mftOrderBill = getModel().getDataEntity();
        // select row build to ModTimeRowInfo
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size() > 0) {
            String formId = "mpdm_ordermodetime";
            // 序列化modTimeRowInfo
            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList", jsonString);
            FormShowParameter showParameter = MftOrderModTimeUtils
                    .modTimeShowForm(ResManager.loadKDString("修改关闭时间",
                            "MftOrderEditTpl_49", "bd-mpdm-formplugin", new Object[]{}), this, "modCloseTime",
                            formId);
            // 弹出弹框
            getView().showForm(showParameter);
        }
    }

    /**
     * 修改下达时间
     */
    private void modtransmittime() {
        TreeEntryGrid orderEntry = getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if (selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。",
                    "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[]{}));
            return;
        }
        // Same flow with action id modTransmitTime.
        DynamicObject mftOrderBill = getModel().getDataEntity();
        // select row build to ModTimeRowInfo
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size() > 0) {
            String formId = "mpdm_ordermodetime";
            // 序列化modTimeRowInfo
            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList", jsonString);
            FormShowParameter showParameter = MftOrderModTimeUtils
                    .modTimeShowForm(ResManager.loadKDString("修改下达时间",
                            "MftOrderEditTpl_50", "bd-mpdm-formplugin", new Object[]{}), this, "modTransmitTime",
                            formId);
            // 弹出弹框
            getView().showForm(showParameter);
        }
    }

    /**
     * 修改记账日期
     */
    private void modBookDate() {
        TreeEntryGrid orderEntry = getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if (selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。",
                    "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[]{}));
            return;
        }
        // Same flow on the mpdm_ordermodedate form with action id modBookDate.
        DynamicObject mftOrderBill = getModel().getDataEntity();
        // select row build to ModTimeRowInfo
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size() > 0) {
            String formId = "mpdm_ordermodedate";
            // 序列化modTimeRowInfo
            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList", jsonString);
            FormShowParameter showParameter = MftOrderModTimeUtils
                    .modTimeShowForm(ResManager.loadKDString("修改记账日期",
                            "MftOrderEditTpl_56", "bd-mpdm-formplugin", new Object[]{}), this, "modBookDate", formId);
            // 弹出弹框
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equals("treeentryentity", entityName)) {
            // Department, track number and project go to the first added row only; track number
            // and project come from the event's parent row.
            DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
            if (transactiontype != null) {
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())) {
                    getModel().setValue("producedept", producedept, e.getRowDataEntities()[0].getRowIndex());
                }
            }
            getModel().setValue("tracknumber", getModel().getValue("tracknumber", e.getParentRow()),
                    e.getRowDataEntities()[0].getRowIndex());
            getModel().setValue("bdproject", getModel().getValue("bdproject", e.getParentRow()),
                    e.getRowDataEntities()[0].getRowIndex());
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject entryDyObj = rowDataEntity.getDataEntity();
                long pid = entryDyObj.getLong("pid");
                // Rows with no parent become type C, rows with a parent type A.
                if (pid == 0L) {
                    getModel().setValue("producttype", "C", rowIndex);
                } else {
                    getModel().setValue("producttype", "A", rowIndex);
                }
                getView().updateView("producttype", rowIndex);
            }
        }
    }

    private void queryBomAndSet(int rowIndex) {
        DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
        DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
        DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject manuversion = (DynamicObject) getModel().getValue("manuversion", rowIndex);
        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Set<Long> bomTypeIDSet = getBomTypeIDSet();
        DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
        String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        // Looks up a BOM that also matches the aux property.
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, (Long) org.getLong("id"), manuversion,
                bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);
        if (bom != null) {
            this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            getPageCache().put("isIgnoreChangeListener", "true");
            DynamicObject manuVersion = (DynamicObject) getModel().getValue("manuversion", rowIndex);
            // No match falls back to the version's BOM, else empty, with change handling
            // suppressed.
            if (manuVersion != null) {
                this.getModel().setValue("bomid", manuVersion.get("bom"), rowIndex);
            } else {
                getModel().setValue("bomid", null, rowIndex);
            }
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }


    /**
     * 初始化 Map 批量查询联产品物料.
     *
     * @param orderEntryEntitys orderEntryEntitys
     * @return returnMap
     */
    private Map<String, Map> initBatchQueryMap(DynamicObjectCollection orderEntryEntitys) {
        Map<String, Map> returnMap = new HashMap<>(16);
        // 物料ID集合
        Set<Object> mftIDSet = new HashSet<>(16);
        // 主物料ID集合
        Set<Object> mIDSet = new HashSet<>(16);
        // 收集产品行BOM中联产品的物料ID
        for (DynamicObject orderEntry : orderEntryEntitys) {
            // Collects co-product materials from the co-product BOMs of type C rows and loads them
            // and their masters from cache.
            String productType = orderEntry.getString("producttype");
            if (!StringUtils.equals("C", productType)) {
                continue;
            }
            DynamicObject bom = orderEntry.getDynamicObject("bomid");
            // 若为联产品
            if (bom != null && bom.getBoolean("iscoproduct")) {
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                for (DynamicObject coproduct : bomentry) {
                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    mftIDSet.add(dymftmaterial.getPkValue());
                }
            }
        }
        // 查询所有联产品物料
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
        // 查询所有主物料
        if (null != mftMap) {
            for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo = entry.getValue();
                DynamicObject material = (DynamicObject) mftMaterialInfo.get("masterid");
                mIDSet.add(material.getPkValue());
            }
        }
        // 主物料集合
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
        returnMap.put("materialMap", materialMap);
        returnMap.put("mftMap", mftMap);
        return returnMap;
    }

    /**
     * 获取下达部门数据列表
     */
    private Set<Long> queryProducedeptList() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        List<QFilter> qfs = new ArrayList(16);
        qfs.add(new QFilter("status", "=", "C"));
        qfs.add(new QFilter("enable", "=", "1"));
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
        if (qFilter != null) {
            qfs.add(qFilter);
        }
        Set<Long> idSet = new HashSet(16);
        // Workshop departments from the org's workshop setups; with none, the orgs that
        // getAllToOrg returns for the org.
        try (DataSet col = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryProducedeptBoolean",
                "mpdm_workshopsetup", "workshoporg", qfs.toArray(new QFilter[0]), null)) {
            if (!col.isEmpty()) {
                for (Row obj : col) {
                    idSet.add(obj.getLong("workshoporg"));
                }
            } else {
                // 无车间设置时，按组织关系取下单组织对应的组织
                idSet = Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("15", "01", orgId));
            }
        }
        return idSet;
    }

    /**
     * 判断下达部门是否可用
     */
    private boolean queryProducedeptBoolean(Long producedeptId) {
        Set<Long> idSets = queryProducedeptList();
        // An empty list allows any department; a list {5} allows only 5.
        return idSets.isEmpty() || idSets.contains(producedeptId);
    }

    private void setYieldrateAll(int rowIndex) {
        // 根据bom在设置损耗率和预计损耗量
        DynamicObject bom = (DynamicObject) getModel().getValue("bomid", rowIndex);
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
        BigDecimal yieldrate = BigDecimal.ONE;
        // No BOM: yield comes from plan info; with no plan info either, qty becomes 0, so scrap is
        // 0 and yield stays 1.
        if (bom == null) {
            DynamicObject planinfo = getMaterialPlanInfo(rowIndex);
            if (planinfo != null) {
                yieldrate = (BigDecimal) planinfo.get("yield");
            } else {
                // 若没有bom 并且 没有物料生产资料，则预计损耗为0
                qty = BigDecimal.ZERO;
            }
        } else {
            // 获取损耗率（以BOM为准）
            yieldrate = (BigDecimal) bom.get("yieldrate");
        }
        setYieldrate(rowIndex, yieldrate);
        setYieldrateQty(rowIndex, qty, yieldrate);
    }

    private void setYieldrate(int rowIndex, BigDecimal yieldrate) {
        // A null yield becomes 0; the writes run in init mode so no change events fire, then the
        // header cell is refreshed.
        if (null == yieldrate) {
            yieldrate = BigDecimal.ZERO;
        }
        // 分录部分
        IDataModel model = getModel();
        // 关闭数据模型
        model.beginInit();
        // 损耗率
        model.setValue("entryyieldrate", yieldrate);
        model.setValue("yieldrate", yieldrate, rowIndex);
        // 打开数据模型
        model.endInit();
        IFormView view = getView();
        view.updateView("entryyieldrate");
    }

    private void setYieldrateQty(int rowIndex, BigDecimal qty, BigDecimal yieldrate) {
        if (null == yieldrate) {
            yieldrate = BigDecimal.ZERO;
        }
        if (null == qty) {
            qty = BigDecimal.ZERO;
        }
        // 分录部分
        IDataModel model = getModel();
        // 关闭数据模型
        model.beginInit();
        // Scrap is qty × (1 − yield): qty 100 with yield 0.95 gives 5.00; qty 0 gives exactly 0.
        BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
                : qty.multiply(BigDecimal.valueOf(1L).subtract(new BigDecimal(yieldrate.toString())));
        model.setValue("estscrapqty", estscrapqty, rowIndex);
        model.setValue("entryestscrapqty", estscrapqty);
        // 打开数据模型
        model.endInit();
        IFormView view = getView();
        view.updateView("entryestscrapqty");
    }

    /**
     * 辅助单位改变
     *
     * @param changeData 改变事件
     */
    private void auxPtyUnitChange(ChangeData changeData) {
        Object auxptyUnit = changeData.getNewValue();
        // A cleared unit, or one with a non-positive id, zeroes the aux quantity.
        if (null == auxptyUnit || ((DynamicObject) auxptyUnit).getLong("id") <= 0) {
            getModel().setValue("auxptyqty", 0, changeData.getRowIndex());
        }
    }
}
