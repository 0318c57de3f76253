package kd.bd.mpdm.formplugin.mftorder;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Bill plug-in for manufacturing order edit pages. It handles clicks, row clicks and F7 selection,
 * and mirrors the selected entry row into the "entry*" header fields.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn
    implements ClickListener, RowClickEventListener, BeforeF7SelectListener {


    /**
     * Operation keys that isBizOperation accepts. Matching is exact and case-sensitive.
     */
    private static Set<String> bizOp = Sets.newHashSet("keep", "cancel", "multransmit", "hold", "error", "transmit", "untransmit", "beginwork", "unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial");

    /**
     * True only when the BOM's type is one of the BOM types configured on the current transaction
     * type. A transaction type with no BOM types, or a BOM with no type, gives false.
     */
    private boolean checkManuVersionBOMType(DynamicObject versionBom) {
        DynamicObject transtype = (DynamicObject) getModel().getValue("transactiontype");
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());

        DynamicObjectCollection transbomtypes = transtypeload
            .getDynamicObjectCollection("bomtypes");
        // An empty BOM type list rejects every BOM rather than allowing all of them.
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return false;
        }

        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");

        // The multi-select base data is reduced to its primary keys so it can be compared with the
        // BOM type's key.
        if (bomtype != null && MulBaseDataUtils.getPkValuesByMulData(transbomtypes)
            .contains(bomtype.getPkValue())) {
            return true;
        }

        return false;
    }

    /**
     * A null route passes. Otherwise the route must exist in pdm_route and also match routeFilter,
     * since both filters are applied together.
     */
    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        // 未指定工艺路线时视为通过
        if (versionRoute == null) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        return QueryServiceHelper.exists("pdm_route", new QFilter[] {qFilter, routeFilter});
    }

    /**
     * A null or unknown key gives false, because HashSet.contains returns false for both. The
     * Boolean constants are unboxed to the primitive return.
     */
    public static boolean isBizOperation(String key) {
        if (bizOp.contains(key)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    /**
     * Copies the selected entry row into the "entry*" display fields. A null entry clears them
     * all. Change listeners are suspended while this runs, so these writes do not trigger
     * field-change logic.
     */
    private void showOtherInfo(DynamicObject entry, int rowIndex) {
        // 暂停值变更监听
        getPageCache().put("isIgnoreChangeListener", "true");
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
            // -1 marks "no row selected", since 0 is a valid row index.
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
            // Units and base/aux quantities are read from the model at rowIndex rather than from
            // entry. This means rowIndex must be the row that entry came from.
            DynamicObject baseunit = (DynamicObject) getModel().getValue("baseunit", rowIndex);
            BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
            DynamicObject auxunit = (DynamicObject) getModel().getValue("auxptyunit", rowIndex);
            BigDecimal auxqty = (BigDecimal) getModel().getValue("auxptyqty", rowIndex);
            BigDecimal estscrapqty = entry.getBigDecimal("estscrapqty");
            BigDecimal acceptqty = entry.getBigDecimal("acceptqty");
            String srcsplitbillnumber = entry.getString("srcsplitbillnumber");
            DynamicObject srcsplitbillseq = entry.getDynamicObject("srcsplitbillseq");
            DynamicObject omsrcsplitbillseq = null;
            // omsrcsplitbillseq is read only when the entry type has that property, because not
            // every order entity defines it.
            if (entry.containsProperty("omsrcsplitbillseq")) {
                omsrcsplitbillseq = entry.getDynamicObject("omsrcsplitbillseq");
            }

            // srcsplitbillseq takes precedence over omsrcsplitbillseq. When both are null,
            // entrysrcsplitbillseq is not written in this branch.
            if (null != srcsplitbillseq) {
                getModel().setValue("entrysrcsplitbillseq", srcsplitbillseq.getString("entryseq"));
            }else if (null != omsrcsplitbillseq) {
                getModel().setValue("entrysrcsplitbillseq", omsrcsplitbillseq.getString("entryseq"));
            }

            getModel().setValue("entryyieldrate", entry.get("yieldrate"));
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
            // Stores the row index so the header fields can be tied back to their row.
            getModel().setValue("entryseq", rowIndex);
            getModel().setValue("entryrcvinhighlimit", entryrcvinhighlimit);
            getModel().setValue("entryrcvinlowlimit", entryrcvinlowlimit);
            getModel().setValue("entrybaseunit", baseunit);
            getModel().setValue("entrybaseqty", baseqty);
            getModel().setValue("entryauxptyunit", auxunit);
            getModel().setValue("entryauxptyqty", auxqty);
            // This second write replaces the scrapqty value written to entryestscrapqty above. As
            // a result the field ends up holding estscrapqty.
            getModel().setValue("entryestscrapqty", estscrapqty);
            getModel().setValue("entryacceptqty", acceptqty);
            getModel().setValue("entrysrcsplitbillnumber", srcsplitbillnumber);
        }

        // 恢复值变更监听
        getPageCache().put("isIgnoreChangeListener", "false");
    }
    /**
     * Sets which "entry*" fields are editable for the selected row. A null entry disables them.
     */
    private void setSomeControl(DynamicObject entry) {
        // 暂停值变更监听
        getPageCache().put("isIgnoreChangeListener", "true");
        if (entry == null) {
            getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryinwardept"});
            getView().setEnable(Boolean.FALSE, new String[] {"entrywarehouse"});
            getView().setEnable(Boolean.FALSE, new String[] {"entrylocation"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryiscontrolqty"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmax"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmin"});
            getView().setEnable(Boolean.FALSE, new String[] {"entryoutputoperation"});
            // The bar item is enabled both when no row is selected and for product type "C".
            getView().setEnable(Boolean.TRUE, new String[] {"advconbaritemap2"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"entryinwardept"});
            getView().setEnable(Boolean.TRUE, new String[] {"entrywarehouse"});
            getView().setEnable(Boolean.TRUE, new String[] {"entryiscontrolqty"});
            // The warehouse is read from the mirrored header field, not from entry, so that field
            // must already be filled. With no warehouse, entrylocation keeps whatever enablement
            // it had.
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

            // When quantity control is on, only the receive limits are enabled and
            // inwarmax/inwarmin are left as they were. When it is off, all four are disabled.
            if (entry.getBoolean("iscontrolqty")) {
                getView().setEnable(Boolean.TRUE,
                    new String[] {"entryrcvinhighlimit", "entryrcvinlowlimit"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {"entryinwarmax", "entryinwarmin",
                    "entryrcvinhighlimit", "entryrcvinlowlimit"});
            }
            DynamicObject material = (DynamicObject) entry.get("material");
            if(material != null) {
                // The entry material refers to bd_materialmftinfo. Its masterid leads to the
                // bd_material record, which holds isuseauxpty.
                DynamicObject mftmaterial =
                        BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_materialmftinfo");
                material = (DynamicObject) mftmaterial.get("masterid");
                material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
                setAuxpropLock(material);
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            }

            String producttype = entry.getString("producttype");
            // Product type "C" locks the output operation and enables the bar item. Any other
            // type, including null, does the reverse.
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
     * Disables the same fields as the null-entry branch of setSomeControl, but does not touch the
     * bar item.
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

    /**
     * Looks up the BOM for the row's material and version at the row's expand date and writes it
     * to bomid.
     */
    private void setECNVersionByExpandDate(int rowIndex, DynamicObject pkmaterial,
        DynamicObject manuversion) {
        IDataModel model = this.getModel();

        // Only a stockmaterials value of exactly "A" (case-sensitive) goes on to the lookup. A
        // null transaction type or any other value clears bomid and programme instead.
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // 工单类型的备料方式不是 "A" 时清空BOM
        if(null == transactype || "D".equalsIgnoreCase(transactype.getString("stockmaterials")) ||
                !"A".equals(transactype.getString("stockmaterials"))){
            // 暂停值变更监听
            getPageCache().put("isIgnoreChangeListener", "true");
            model.setValue("bomid", null, rowIndex);

            // programme is cleared only when the entity defines that field.
            IDataEntityProperty programme = model.getProperty("programme");
            if (programme != null) {
                model.setValue("programme", null, rowIndex);
            }
            // 恢复值变更监听
            getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }

        // With no expand date, the BOM valid at the current time is used.
        Date expendbomtime = (Date) model.getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();

        String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
        // An empty string means no ordering is requested from the query.
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial,
            Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet, expendbomtime,
            selectProperties, orderByStr);
        // A found BOM is written with listeners active, so dependent fields react. Only clearing
        // is done with listeners suspended.
        if (null != bom) {
            model.setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            // 暂停值变更监听
            getPageCache().put("isIgnoreChangeListener", "true");

            model.setValue("bomid", null, rowIndex);

            // 恢复值变更监听
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }
    /**
     * Fills transactiontype with a default product transaction type for the selected org. Nothing
     * happens when no org is set.
     */
    private void setDefaultTrans() {
        final DynamicObject dept = (DynamicObject) getModel().getValue("org");
        if (dept == null) {
            return;
        }
        // Candidates must be marked default, usable by the org, in status "C" and enabled.
        final QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", Long.valueOf(dept.getLong("id"))));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));

        String entityId = this.getView().getEntityId();
        // Each order entity narrows the candidates to its own transaction type or domain.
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
            // Other entities get no extra narrowing, so any default type for the org can be
            // picked.
            default:
                break;
        }

        final Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
                "number,name", new QFilter[] {qFilter});
        if (null != load) {
            DynamicObject trans = null;
            // Takes the first non-null value the map yields. If several defaults match, which one
            // wins depends on the map's iteration order.
            for (final Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans) {
                    break;
                }
            }
            if (null == trans) {
                return;
            }

            // Set by number, which makes the model resolve the base data itself.
            this.getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
        }
    }

    /**
     * @Description 表体区域-物料辅助属性锁定
     * @param material 物料
     * @return void
     */
    private void setAuxpropLock(DynamicObject material) {
        // A null material leaves the field's enablement unchanged.
        if (material != null) {
            final boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                getView().setEnable(Boolean.TRUE, new String[] {"entryauxproperty"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            }
        }
    }
}
