package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * 头字段列表
     */
    private static final String[] HEADFIELDS = new String[]{"entryoutputoperation", "entryauxproperty", "entryinwardept", "entrywarehouse", "entrylocation", "entryiscontrolqty",
            "entryrcvinhighlimit", "entryrcvinlowlimit", "entryyieldrate"};

    /**
     * 主产品行变更时，同步到其下的联副产品行
     */
    private void autoChangeCoproduct(int rowIndex, String changekey) {
        long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        Map<String, Map> mMap = this.initBatchQueryMap(this.getModel().getEntryEntity("treeentryentity"));
        Map<Object, DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");
        // Rows are walked from last to first because the "deleteentry" case removes row i, and
        // removal shifts every later row up; going backwards keeps the indexes of rows not yet
        // visited valid.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            // Rows of type "C" are the parents that getParentRowIndex looks for. They are never
            // synced here; only non-"C" rows whose pid equals the changed row's id follow it.
            if (!"C".equals(producttype)) {
                // A null pid is read as 0, so a row without a parent matches only a changed row
                // whose id is 0.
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
                            if (copmaterial != null && bom != null) {
                                QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                                qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                                DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                                // Only the first returned BOM row is used if the co-product
                                // material appears more than once in the BOM.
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
                                    // Co-product base quantity is the BOM co-product quantity
                                    // times the main row's base quantity, rounded to the base
                                    // unit's precision with the rounding mode mapped from
                                    // precisionaccount. For example, 0.5 × 12.345 = 6.1725 becomes
                                    // 6.17 or 6.18 at precision 2, depending on that mode.
                                    // precisionaccount must parse as an integer.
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
                                    // && binds tighter than ||, so pom_mftorder and om_mftorder
                                    // always copy the quantity to planqty, while pom_xmftorder and
                                    // om_xmftorder do so only when the main row's changetype is
                                    // "A". changetype is read, and must be non-null, only for
                                    // those two types.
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
                            // The copied route is made read-only on the co-product row, so that
                            // row only follows its main row.
                            this.getView().setEnable(Boolean.FALSE, i, new String[]{"processroute"});
                            break;
                        }
                        case "routereplace": {
                            // 是否允许替代工艺自动完成,如果主产品手工改了是否允许替代工艺,则更新联产品是否允许替代工艺
                            Object routereplace = this.getModel().getValue("routereplace", rowIndex);
                            this.getModel().setValue("routereplace", routereplace, i);
                            // As with processroute, the co-product's value is locked after
                            // copying.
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
                        case "srcbillno":
                            // 源单编号自动完成
                            String entitytype = this.getModel().getDataEntityType().getName();
                            // Source bill data, plan and task status, and their times are copied
                            // only on the pom_xmftorder and om_xmftorder forms. Other forms ignore
                            // this key.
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
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            // 收集主产品分录ID
            Set<Long> entryidSet = new HashSet<>(16);
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Object entryPK = this.getModel().getValue("treeentryentity.id", i);
                    // The row id must be non-null, or the unboxing cast throws.
                    entryidSet.add((long) entryPK);
                }
            }

            Map<Long, Long> stockMap = new HashMap<>(16);
            // The stock query runs once for all main rows, and only when at least one main row
            // exists. Duplicate orderentryid rows just overwrite the map entry, because only key
            // presence is used below.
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
                    // A main row with at least one pom_mftstock record gets material and
                    // producttype locked; otherwise both are unlocked again. Rows of other types
                    // are left as they are.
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
        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", i);
                // A row keeps its BOM only if the BOM's type is one of the selected types. Rows
                // without a BOM are skipped, and the BOM's type must be non-null.
                if (null != bom && !pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    this.clearEntryField("bomid", i);
                }
            }
        }
    }

    private void clearEntryField(String colName, int rowIndex) {
        // The page-cache flag is "true" only around this setValue, so a change handler that reads
        // isIgnoreChangeListener can tell this cleared value apart from a user edit. The flag is
        // set back to "false" right after.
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
        // Returns -1 when no "C" row has the child's pid as its id, including when pid is null,
        // since it is then read as 0.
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
        // An accounting org is itself the source for the target-org lookup. Any other org first
        // looks for a source org, then falls back to its company. The result is empty when no
        // target org is found.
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
                // When no company is found, 0 is passed on as the source org, and the lookup below
                // runs with it.
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : 0L;
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                // Only the first source org is used when several are returned.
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
        // The org is loaded from cache by id, so orgid must resolve to an existing bos_org record.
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
        // The passed material is replaced by the one from MaterialMftQueryHelper's cache, and its
        // masterid and mftcontrolentry are what the filter uses.
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((long) group.getDynamicObject("materialcontrol").getPkValue());
        }

        // Final filter: the org's base-data scope, status "C", and then any of: type "A" routes
        // for this exact material, type "B" routes for the material's control groups, or any type
        // "C" route.
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        // The type "B" branch is left out when the material has no control entries, so an empty
        // "in" list is never built.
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
        Object invokeBizService = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        // Returns null when the route helper finds nothing. Otherwise OrderCommonService picks one
        // route from the id-to-route map.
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
        // The field counts as a head field only if it is listed in HEADFIELDS.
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
        if (StringUtils.equals("unit", propName)) {
            // qty is editable only while a unit is set.
            getView().setEnable(newValue != null, rowIndex, new String[]{"qty"});
        }
        IDataModel bill = this.getModel();
        Object material = bill.getValue("material", rowIndex);
        // A row without material raises a business error before any quantity conversion.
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
        // The org field must be set, because its key is parsed as a long for the permission check.
        Object orgPkValue = org.getPkValue();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        // 检查用户对指定实体数据是否具有指定操作权限（支持视图表单）
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        // Only a result of 1 counts as permitted; any other value denies.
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
        // Same precedence as in autoChangeCoproduct: the two order types always set planqty, and
        // the two x types only when this row's changetype is "A" (changetype must then be
        // non-null).
        if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || StringUtils.equals("pom_xmftorder", entityType)
                && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString()) || StringUtils.equals("om_xmftorder", entityType)
                && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString())) {
            this.getModel().setValue("planqty", newValue, rowIndex);
        }
    }

}
