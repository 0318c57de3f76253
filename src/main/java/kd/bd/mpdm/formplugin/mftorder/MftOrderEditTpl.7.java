package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * material f7 filter
     */
    private void setMaterialF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        // With no selected row the F7 opens without these filters.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        int currentrow = evt.getRow();
        String producttype = (String) this.getModel().getValue("producttype", currentrow);
        QFilter qFilter1 = null;
        // Main-product rows may pick only main-product materials. Every other product type is
        // limited to joint-product materials.
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            qFilter1 = new QFilter("ismainproduct", "=", "1");
        } else {
            qFilter1 = new QFilter("isjointproduct", "=", "1");
        }

        QFilter qfilter2 = null;

        // shutdowncontrol "2" offers only materials with suspend = 1 and "3" only those with
        // suspend = 0. "1" or any other value adds no suspend condition.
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
        // Reads the first selected row, not the event row.
        int rowIndex = entryGrid.getSelectRows()[0];
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
        // Both ranges are inclusive. The version must cover the row's qty and its BOM expansion
        // time.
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
        DynamicObject auxPro = (DynamicObject) this.getModel().getValue("auxproperty");
        Set<String> bomTypeSet = new HashSet<String>(2);
        bomTypeSet.add("B");
        bomTypeSet.add("C");
        // Configured code only restricts the BOM purpose to B or C. Auxiliary property only, on a
        // material that uses it, applies the auxiliary filter. Both apply both. Any other
        // combination keeps just the qty, date and material conditions.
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
        Set<Object> auxProIds = new HashSet<Object>(16);
        DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject auxptyEntry : auxptyEntrys) {
            auxProIds.add(auxptyEntry.getDynamicObject("auxpty").getPkValue());
        }
        Map<Object, Object> auxProIdMap = new HashMap<Object, Object>(16);
        QFilter qFilter = new QFilter("id", "in", auxProIds);
        // Maps each auxiliary property id on the material to its flexfield key.
        DataSet auxProperty = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_auxproperty", "id,flexfield", new QFilter[]{qFilter}, null);
        for (Row row : auxProperty) {
            auxProIdMap.put(row.get("id"), row.get("flexfield"));
        }
        Object auxProPkValue = auxPro.getPkValue();
        Map<Long, Map<String, Object>> flexValues = new HashMap<Long, Map<String, Object>>(16);
        // The order's auxiliary property values are stored as JSON under "value" and parsed into a
        // key-to-value map.
        DynamicObject rsDyn = BusinessDataServiceHelper.loadSingleFromCache(auxProPkValue, "bd_flexauxprop");
        if (rsDyn != null) {
            long id = rsDyn.getLong("id");
            String json = rsDyn.getString("value");
            Map<String, Object> values = JSON.parseObject(json, Map.class);
            flexValues.put(id, values);
        }
        Map<Object, Object> bomAuxProvalues = new HashMap<Object, Object>(16);
        Map<Object, Object> auxProFlexAndId = new HashMap<Object, Object>(16);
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
        // Collects the flexfield keys of the auxiliary properties marked isaffectplan. Only these
        // keys are compared against the BOM.
        List<String> auxptyKeys = new ArrayList<String>(16);
        for (DynamicObject auxptyEntry : auxptyEntrys) {
            boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
            if (isaffectplan) {
                String flexfield = (String) auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                auxptyKeys.add(flexfield);
            }
        }
        // Stays true only if every plan-affecting key has a BOM value equal to the order's value.
        // A missing BOM value or any mismatch ends the loop as false. An empty key list leaves it
        // false.
        boolean isAffectPlan = false;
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
        // The BOM auxiliary-property filter is added only when the material requires it and all
        // plan-affecting values matched.
        if (isBompauxattmust && isAffectPlan) {
            qfilter1.and(new QFilter("bom.auxproperty", "=", (Object) auxProFlexAndId.get(auxProperty)));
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
        // BOMs are matched on the master material id, not on the manufacturing material itself.
        QFilter qfilter = new QFilter("materialid", "=", mftmaterial.getDynamicObject("masterid").getPkValue());
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            // When the transaction type lists BOM types, only those types are offered. An empty
            // list adds no type condition.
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
            // A configured code admits BOMs with that code or any BOM of purpose B.
            QFilter qfilterConfig = new QFilter("configuredcode", "=", (Object) configuredcode.getPkValue());
            qfilterConfig.or(new QFilter("type.purpose", "=", "B"));
            qfilter.and(qfilterConfig);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        // Reloads the BOMs that match the filter above so they can be narrowed by version date.
        // The final list is applied as a second "id in" filter.
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,type,type.isversion,version", new QFilter[]{qfilter});
        DynamicObject bdmaterial = (DynamicObject) mftmaterial.getDynamicObject("masterid");
        boolean isenablematerialversion = false;
        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }
        List<Long> pkValues = new ArrayList<Long>();
        for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
            DynamicObject bom = (DynamicObject) entry.getValue();
            if (null == bom || null == bom.getDynamicObject("type")) continue;
            // Version validity is checked when the material enables versions or the BOM type is
            // versioned. Such BOMs are dropped if the row has no expendbomtime or the BOM has no
            // version.
            if (isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion")) {
                // versioned BOMs must be valid at the BOM expansion time
                Object exptendtimeObj = this.getModel().getValue("expendbomtime", rowIndex);
                if (null == exptendtimeObj) continue;
                Date expendbomtime = (Date) exptendtimeObj;
                if (bom.getDynamicObject("version") == null) continue;
                DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                Date effectDate = bomVersion.getDate("effectdate");
                Date invalidDate = bomVersion.getDate("invaliddate");
                // Both bounds are strict. A BOM whose version takes effect or expires exactly at
                // expendbomtime is excluded, and so is a version with either date missing.
                if (null == effectDate || null == invalidDate || !expendbomtime.before(invalidDate)
                        || !expendbomtime.after(effectDate))
                    continue;
                pkValues.add(bom.getLong("id"));
                continue;
            }
            pkValues.add(bom.getLong("id"));
        }
        QFilter qfilter2 = new QFilter("id", "in", pkValues);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
    }

    /**
     * propertychanged set base unit and auxpty unit from material
     */
    private void propChangeUnit(ChangeData cd) {
        Object newValue = cd.getNewValue();
        this.getModel().setValue("entryunit", newValue);
        int rowIndex = cd.getRowIndex();
        if (newValue != null) {
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            DynamicObject bdmaterial = (DynamicObject) mftmaterial.get("masterid");
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            DynamicObject baseunitDO = bdmaterial.getDynamicObject("baseunit");
            DynamicObject auxunitDO = bdmaterial.getDynamicObject("auxptyunit");
            // A material without a base or auxiliary unit writes id 0, which clears the field.
            Long desmuid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            Long auxmuid = auxunitDO == null ? 0L : auxunitDO.getLong("id");
            // Row fields take the row index. The entry-level fields are set without one.
            this.getModel().setItemValueByID("baseunit", desmuid, rowIndex);
            this.getModel().setItemValueByID("entrybaseunit", desmuid);
            this.getModel().setItemValueByID("auxptyunit", auxmuid, rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit", auxmuid);
        } else {
            // A cleared value empties both the row units and the entry-level units.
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
        // The flag stays "true" while the cascading setValue calls below run, so the listener can
        // ignore them. It is set back to "false" at the end.
        this.getPageCache().put("isIgnoreChangeListener", "true"); // ignore isIgnoreChange in listener
        int rowIndex = cd.getRowIndex();
        // The high and low quantities are computed before the row's baseqty and auxptyqty are
        // read, so the entry fields copy the updated values.
        this.calHighQty(rowIndex);
        this.calLowQty(rowIndex);
        Object baseqty = this.getModel().getValue("baseqty", rowIndex);
        this.getModel().setValue("entrybaseqty", baseqty);
        Object auxqty = this.getModel().getValue("auxptyqty", rowIndex);
        this.getModel().setValue("entryauxptyqty", auxqty);

        this.setYieldrateQty(rowIndex, (BigDecimal) DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "qty", rowIndex),
                (BigDecimal) DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "yieldrate", rowIndex));
        Object materielmaster = this.getModel().getValue("materielmasterid", rowIndex);
        Long materialId = this.getDyObjId(materielmaster);
        if (materialId != null) {
            QFilter qFilter = new QFilter("masterid", "=", materialId);
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            // Only a material plan with enable = 1 and status "C" is used.
            DynamicObject materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "id,leadtimetype", new QFilter[]{qFilter});
            if (materialPlan != null) {
                String leadTimeType = materialPlan.getString("leadtimetype");
                // Only lead time type "B" depends on qty, so only it needs the plan end time
                // recalculated here.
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
        // The conversion runs before baseqty is copied, so entrybaseqty receives the recalculated
        // value.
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
        // BOM changes are not handled for pom_mroorder.
        if ("pom_mroorder".equals(typename)) {
            return;
        }
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        DynamicObject bom = (DynamicObject) newValue;
        DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
        // When the BOM is cleared and there is no material or the BOM is not mandatory, the
        // auxiliary property is emptied and made editable. The BOM version is reset whenever the
        // BOM is cleared.
        if (bom == null) {
            //bom清空时，若无物料或BOM非必录，则清空辅助属性并设为可用
            if (mftmaterial == null || !this.checkBOMMustInput(rowIndex)) {
                this.getModel().setValue("auxproperty", null, rowIndex);
                this.getModel().setValue("entryauxproperty", null);
                this.getView().setEnable(Boolean.TRUE, new String[]{"entryauxproperty"});
            }
            this.setBomVersion(rowIndex);
        }
        // Yield rates and entries are rebuilt whether the BOM was set or cleared.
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
        // Without a planned start time, the current time is used.
        Date begindate = value == null ? new Date() : value;
        Date planEndDate = null;
        DynamicObject planInfo = this.getMaterialPlanInfo(rowindex);
        if (planInfo != null) {
            String leadtimetype = planInfo.getString("leadtimetype");
            int fixedleadtime = planInfo.getInt("fixedleadtime");
            int changeleadtime = planInfo.getInt("changeleadtime");
            int changebatch = planInfo.getInt("changebatch");
            if ("A".equals(leadtimetype)) {
                // Type "A" adds the fixed lead time in working days from the org's calendar.
                Date endDate = getToWorkDateToDate(fixedleadtime, begindate, orgId);
                planEndDate = endDate;
            } else if ("B".equals(leadtimetype)) {
                BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowindex);
                BigDecimal decChangebatch = new BigDecimal(changebatch);
                BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                // Guards the division. When changebatch is 0, planEndDate stays null and
                // planendtime is left unchanged.
                if (changebatch != 0) {
                    // Rounding mode 0 is ROUND_UP, so partial days count as whole days. For
                    // example, qty 26, changeleadtime 2 and changebatch 10 give 52 / 10 = 5.2,
                    // which becomes 6 days, while qty 25 gives exactly 5.
                    BigDecimal preTime = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, 0);
                    int preDays = preTime.setScale(0, 0).intValue();
                    Date endDate = getToWorkDateToDate(preDays, begindate, orgId);
                    planEndDate = endDate;
                }
            }
        } else {
            // Without material plan info the end time equals the start time.
            planEndDate = begindate;
        }
        if (planEndDate != null) {
            this.getModel().setValue("planendtime", planEndDate, rowindex);
        }
    }

    public static Date getToWorkDateToDate(int toDays, Date startDate, Long orgId) {
        return CalendarUtils.getToWorkDateToDate(toDays, startDate, orgId);
    }

    /**
     * Returns null for null and for any value that is neither a DynamicObject nor a Long.
     */
    public static Long getDyObjId(Object dyObj) {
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
}
