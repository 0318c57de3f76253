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

/**
 * Edit-form plugin for the order bill. It wires the F7 selection filters and the lot picker,
 * handles the time-change dialog callbacks, and mirrors header-level fields onto the rows of
 * treeentryentity when values change.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

    private static final String SUSPEND = "suspend";
    private static final String MASTERID = "masterid";
    private static final String SELECTLOT = "mpdm_selectlot";
    private static Set<String> bizOp = Sets.newHashSet(
            new String[]{
                    "keep", "cancel",
                    "multransmit", "hold", "error", "transmit", "untransmit", "beginwork", "unbeginwork",
                    "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial"});
    private static final String[] HEADFIELDS = { "entryoutputoperation", "entryauxproperty", "entryinwardept", "entrywarehouse", "entrylocation", "entryiscontrolqty", "entryrcvinhighlimit", "entryrcvinlowlimit", "entryyieldrate" };

    // region Overrides
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
        entryGrid.addRowClickListener(this);
        BasedataEdit otherLocation = (BasedataEdit) this.getView().getControl("entrylocation");
        otherLocation.addBeforeF7SelectListener(this);
        BasedataEdit unit = (BasedataEdit) this.getView().getControl("unit");
        unit.addBeforeF7SelectListener(this);
        this.addClickListeners("batchno");
        BasedataEdit otherwarehouse = (BasedataEdit) this.getView().getControl("entrywarehouse");
        otherwarehouse.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit) this.getView().getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit processroute = (BasedataEdit) this.getView().getControl("processroute");
        processroute.addBeforeF7SelectListener(this);
        BasedataEdit routereplace = (BasedataEdit) this.getView().getControl("routereplace");
        // These controls are null-checked because the form may not include them; the controls
        // looked up above are cast and used directly.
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
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "batchno":
                IDataModel model = getModel();
                MftOrderSelectLotMain.showPageLotMainfileList(this,getView(),model,"treeentryentity");
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // The lot picker returns a map; its number and id are written to the entry row current
        // when the dialog closes.
        if (SELECTLOT.equals(actionId) && returnData instanceof Map) {
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            @SuppressWarnings("unchecked") Map<String,Object> lotAttr = (Map<String,Object>)returnData;
            model.setValue("batchno", lotAttr.get("lotnumber"),rowIndex);
            model.setItemValueByID("lot", lotAttr.get("lotid"),rowIndex);
        }
        if (null != e.getReturnData() && ("modCloseTime".equals(e.getActionId()) || "modTransmitTime".equals(e.getActionId()) || "modBookDate".equals(e.getActionId()))) {
            @SuppressWarnings("unchecked") Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
            String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnDataMap);
            OperateOption submitOption = OperateOption.create();
            // The selected-rows payload cached by the page is passed on to the time operation
            // unchanged.
            String jsonString = this.getPageCache().get("billAndSelectRowMapList");
            submitOption.setVariableValue("modCloseTimeOp", timeStr);
            submitOption.setVariableValue("billAndSelectRowMapList", jsonString);
            if ("modCloseTime".equals(e.getActionId())) {
                getView().invokeOperation("modCloseTimeOp", submitOption);
            } else if ("modTransmitTime".equals(e.getActionId())) {
                getView().invokeOperation("modTransmitTimeOp", submitOption);
            } else if ("modBookDate".equals(e.getActionId())) {
                Object modTypeObj = returnDataMap.get("modtype");
                if (null != modTypeObj) {
                    String modType = String.valueOf(modTypeObj);
                    // Type "A" changes the begin book date and then refreshes the view, and "B"
                    // changes the close book date. Any other value invokes nothing.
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
        ORM orm = ORM.create();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        String entityName = dataEntity.getDataEntityType().getName();

        long[] genLongIds = null;
        // Rows with id 0 get a newly generated id, so later code can tell the entry rows apart
        // before the bill is saved.
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            // entry rows without an id get a newly generated one
            Long rowid = dynamicObject.getLong("id");
            if (rowid == 0) {
                if (genLongIds == null) {
                    // Ids are generated lazily and at most once per bind, with one slot per row,
                    // so genLongIds[i] lines up with row i. For 3 rows of which only row 1 has id
                    // 0, 3 ids are generated and only the second one is used.
                    genLongIds = orm.genLongIds(entityName + ".treeentryentity",
                            dynamicObjectCollection.size());
                }
                dynamicObject.set("id", genLongIds[i]);
            }
        }

        // The base binding runs after the ids are assigned, so the bound data already carries
        // them.
        super.beforeBindData(e);
    }
    // endregion

    // region Value Changing
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        
        // While this flag is "true", every change is ignored. Bulk writes below set it so their
        // own setValue calls do not cascade back through this handler.
        if (this.getPageCache().get("isIgnoreChangeListener") == "true") {
            return;
        }

        String propertyName = e.getProperty().getName();

        if ("transactiontype".equals(propertyName)) {
            propChangeTransactionType(e.getChangeSet()[0]);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntites = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entryEntites.size(); i++) {
                DynamicObject entryEntity = entryEntites.get(i);
                DynamicObject material = entryEntity.getDynamicObject("material");
                String productType = entryEntity.getString("producttype");
                // Only rows with product type "C" and a material get their ECN version reset. BOM
                // rows are auto-created only when the new transaction type is not null.
                if ("C".equals(productType) && material != null) {
                    DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", i);
                    setECNVersionByExpandDate(i, material.getDynamicObject(MASTERID), manuversion);
                    if (e.getChangeSet()[0].getNewValue() != null) {
                        autoCreateEntryByBOM(i);
                    }
                }

            }
        }

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
        // With no selected row, only planbegintime is processed; it then takes its row indices
        // from the page cache.
        if (entryGrid.getSelectRows().length == 0 && !"planbegintime".equals(propertyName)) {
            return;
        }

        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        // Header-level fields are applied to the first selected grid row rather than to the row
        // carried by the change. A value of -1 means no usable row is selected.
        if (isHeadField(propertyName)) {
            rowIndex = entryGrid.getSelectRows()[0];
            if (rowIndex == -1) {
                return;
            }
        }
        // Marks the page as changed by the user.
        this.getPageCache().put("checkDataChange", "true");

        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();

        if ("expendbomtime".equals(propertyName)) {
            propChangeExpandBOMTime(cd);
            setManuVersion(rowIndex);
        }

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

        if ("entryauxproperty".equals(propertyName)) {
            this.getModel().setValue("auxproperty", newValue, rowIndex);
            // The BOM is re-queried only when the aux property changes from one value to a
            // different one. Setting it for the first time or clearing it does not re-query.
            if (null != newValue && null != oldValue && !((DynamicObject) newValue).getString("id").equals(((DynamicObject) oldValue).getString("id"))) {
                queryBomAndSet(rowIndex);
            }
            setManuVersion(rowIndex);
        }

        if ("entryinwardept".equals(propertyName)) {
            this.getModel().setValue("inwardept", newValue, rowIndex);
            // A new inward department invalidates the chosen warehouse, which is cleared.
            this.getModel().setValue("entrywarehouse", null);
        }
        if ("entrywarehouse".equals(propertyName)) {
            boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
            // When the plan scope is in use, the entry warehouse is not copied onto the row and
            // the location is left as it is.
            if (!usePlanscope) {
                this.getModel().setValue("warehouse", newValue, rowIndex);
                this.getModel().setValue("entrylocation", null);
                if (newValue != null) {
                    long warehouseId = (Long) ((DynamicObject) newValue).getPkValue();
                    DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
                    boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    // The location can be edited only for warehouses that have locations enabled.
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

        if ("entryiscontrolqty".equals(propertyName)) {
            this.getModel().setValue("iscontrolqty", newValue, rowIndex);
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, "entryrcvinhighlimit", "entryrcvinlowlimit");
                DynamicObject material = (DynamicObject) this.getModel().getValue("material");
                if (material == null) {
                    // Returning here also skips the listener-flag reset at the end of this method.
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
                // With quantity control off, the inbound max and min are pinned to the row's base
                // qty and both limits are cleared. The flag keeps these writes from re-entering
                // this handler.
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
            // field and the row.
            if (!calHighQty(rowIndex)) {
                this.getModel().setValue("entryrcvinhighlimit", oldValue);
                this.getModel().setValue("rcvinhighlimit", oldValue, rowIndex);
            } else {
                this.getModel().setValue("rcvinhighlimit", newValue, rowIndex);
            }
        }

        if ("entryrcvinlowlimit".equals(propertyName)) {
            if (!calLowQty(rowIndex)) {
                this.getModel().setValue("entryrcvinlowlimit", oldValue);
                this.getModel().setValue("rcvinlowlimit", oldValue, rowIndex);
            } else {
                this.getModel().setValue("rcvinlowlimit", newValue, rowIndex);
            }
        }
        if ("entryoutputoperation".equals(propertyName)) {
            this.getModel().setValue("outputoperation", newValue, rowIndex);
        }

        if ("producttype".equals(propertyName)) {
            this.getModel().setValue("material", null, rowIndex);
            // Product type "C" uses a process route and no output operation. Any other type clears
            // the route through DomainIgnoreValSeUtil and locks it on that row.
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

        if (newValue == null && "processroute".equals(propertyName)) {
            this.getModel().setValue("routereplace", null, rowIndex);
        }

        if ("planbegintime".equals(propertyName)) {
            if (entryGrid.getSelectRows().length != 0) {
                calPlanEndTime(rowIndex);
                autoChangeCoproduct(rowIndex, "planbegintime");
            }
            else {
                // The cached list holds comma-separated row indices. For "0,2", rows 0 and 2 are
                // recalculated. The list is then emptied so the same rows are not reprocessed on
                // the next change.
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
        if ("planscope".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, propertyName);
        }
        if ("supplyrule".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, propertyName);
        }
        if ("workcenter".equals(propertyName)) {
            // Clearing the work center returns here, before the listener-flag reset at the end of
            // this method.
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
        if ("processroute".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "processroute");
            if (newValue != null) {
                DynamicObject route = (DynamicObject) newValue;
                // The route is reloaded from the cache to read its default route replacement,
                // which is then copied onto the row.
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
        if ("entryyieldrate".equals(propertyName)) {
            IDataModel model = this.getModel();
            // The yield rate is stored on the model's current entry row. The quantity is then
            // recomputed from that row's qty and yieldrate.
            int entryRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            model.setValue("yieldrate", newValue, entryRowIndex);
            setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(model, "qty", entryRowIndex), DynamicObjDataUtil.getDataModelBigDecimalData(model, "yieldrate", entryRowIndex));

        }

        if ("manuversion".equals(propertyName)) {
            propChangeManuVersion(cd);
        }

        if ("configuredcode".equals(propertyName)) {
            propChangeConfigCode(newValue, rowIndex);
            setManuVersion(rowIndex);
            setBom(rowIndex);
        }

        if ("billstatus".equals(propertyName)) {
            setEnableViseble(e.getChangeSet()[0].getNewValue());
        }
        // a typed lot number drops full-width spaces and unlinks the selected lot
        if ("batchno".equals(propertyName)) {
            this.getPageCache().put("isIgnoreChangeListener","true");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
            String lotnumber  = dynamicObject.getString("batchno");
            if(lotnumber!=null)
            {
                lotnumber = lotnumber.replaceAll("\u3000","").trim();
                this.getModel().setValue("batchno",lotnumber,rowIndex);
            }
            this.getModel().setValue("lot", null,rowIndex);
            this.getPageCache().put("isIgnoreChangeListener","false");
        }
        if ("qualityorg".equals(propertyName)) {
            propChangeQualityorg(cd);
        }
        if ("bdproject".equals(propertyName)) {
            autoChangeCoproduct(rowIndex, "bdproject");
        }
        // The flag is reset on every normal exit, so a flag left set by an earlier handler does
        // not block later changes.
        this.getPageCache().put("isIgnoreChangeListener","false");
        // Aux-unit changes are handled for every change in the set, whereas the branches above
        // read only the first change.
        for (ChangeData changeData : e.getChangeSet()) {
            switch (propertyName) {
                case "auxptyunit":
                    auxPtyUnitChange(changeData);
                    break;
            }
        }
    }
}
