package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;

import org.apache.commons.collections.CollectionUtils;

/**
 * Bill edit plugin for a manufacturing order with a tree entry ("treeentryentity"). It checks plan
 * dates against the production calendar before submit and builds joint and by-product rows from
 * the main product's BOM.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * Checks each row's plan begin and end times against the org's work calendar. Rows missing
     * either time are skipped. Row numbers in the message are 1-based (i + 1), but the cached maps
     * are keyed by the 0-based row index. A date with no calendar match is still put in the map,
     * with a null value.
     */
    private void checkPlanDate(BeforeDoOperationEventArgs args) {
        DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
        Map<Integer, Date> mapStart = new HashMap<>();
        Map<Integer, Date> mapEnd = new HashMap<>();
        List<Integer> startlist = new ArrayList<>();
        List<Integer> startDateNulllist = new ArrayList<>();
        List<Integer> endlist = new ArrayList<>();
        List<Integer> endDateNulllist = new ArrayList<>();
        boolean isShowMessage = false;
        // This one map is passed to every calendar lookup for every row and both dates.
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); i++) {
            Date planBeginTime = (Date) this.getModel().getValue("planbegintime", i);
            Date planEndTime = (Date) this.getModel().getValue("planendtime", i);
            if (planBeginTime == null || planEndTime == null) {
                continue;
            }

            Date workDate = CalendarUtils.getRecentleWorkDateNew(dept, planBeginTime, calendarInfoMap);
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
            // The maps are cached as JSON because confirmCallBack runs in a later request and
            // reads them back from the page cache.
            this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
            this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));

            FormOperate formOperate = (FormOperate) args.getSource();
            RefObject<String> afterConfirm = new RefObject<>();
            // The submit that confirmCallBack re-invokes carries "afterconfirm", so the second
            // pass goes through without asking again. Without that option, the confirm is shown
            // and this submit is cancelled.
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
            for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                int intValue = Integer.parseInt(start.getKey());
                entrySeqList.add(intValue);
            }
            // Stored as comma-joined 0-based indexes, for example "0,3". It is written only when
            // some begin time was flagged, whether the answer was Yes or No.
            if (CollectionUtils.isNotEmpty(entrySeqList)) {
                this.getView().getPageCache().put("planbegintimeentrySeqList", Joiner.on(",").join(entrySeqList));
            }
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
            // The option set here is what lets checkPlanDate skip the prompt on this second
            // submit.
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    /**
     * 获取主物料计划策略
     */
    private DynamicObject getMaterialPlanInfo(int rowindex) {
        DynamicObject mftMaterial = (DynamicObject) this.getModel().getValue("material");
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
        boolean bomMust = false;
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            String productType = (String) this.getModel().getValue("producttype", rowIndex);
            if ("C".equals(productType)) {
                long transId = (Long) transactiontype.getPkValue();
                // The type held in the model may lack "stockmaterials", so it is reloaded by id
                // before the property is read.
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
        // The flag is raised before any row is changed. It is reset to "false" only at the end of
        // the method, so the early return below leaves it at "true".
        this.getPageCache().put("isIgnoreChangeListener", "true");
        autoChangeCoproduct(rowIndex, "deleteentry");

        String productType = this.getModel().getValue("producttype", rowIndex).toString();
        if (!StringUtils.equals("C", productType)) {
            return;
        }
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        this.setBomVersion(rowIndex);
        DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject transactionType = (DynamicObject) this.getModel().getValue("transactiontype");
        String stockMaterials = transactionType.getString("stockmaterials");
        // Rows are generated only for a BOM marked as having co-products, and only when the
        // transaction type's stockmaterials is "A".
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
                    // With no BOM expansion time, the current time is used for the validity check.
                    expendbomtime = new Date();
                }
                Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");
                // Co-product lines whose valid or invalid date range does not cover that time get
                // no row.
                if (expendbomtime.before(copentryvaliddate) || expendbomtime.after(copentryinvaliddate)) {
                    continue;
                }
                int insertRowIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                this.getModel().setValue("producttype", "10720".equals(coproduct.getString("copentrytype")) ? "A" : "B", insertRowIndex);
                this.getModel().setValue("material", coproduct.get("copentrymaterial"), insertRowIndex);

                // The flag is true only while supplyrule is copied from the main row, and is set
                // back to false right after.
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
                // The BOM is set by its number, and then the version is refreshed from it.
                this.getModel().setItemValueByNumber("bomid", bom.getString("number"), insertRowIndex);
                this.setBomVersion(insertRowIndex);
                setYieldrateAll(insertRowIndex);
                setMaterialInvInfo(insertRowIndex);
                // Generated rows keep the main row's BOM, so it cannot be edited on them.
                // srcbillno is locked only for the pom_xmftorder entity type.
                this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"bomid"});
                String entitytype = this.getModel().getDataEntityType().getName();
                if ("pom_xmftorder".equals(entitytype)) {
                    this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"srcbillno"});
                }
                DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", insertRowIndex);
                // 填充表头上的质量管理组织到分录上
                fillEntryQualityorg(entryentity, mftOrg, insertRowIndex);
                // Aux quantity and unit are derived from baseqty and baseunit only when the row
                // entity was found.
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

    /**
     * Writes versionid only when the entry type defines that property, so entry types without it
     * are left untouched. A row with no BOM gets a null version.
     */
    private void setBomVersion(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject bom = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "bomid", rowIndex);
        DataEntityPropertyCollection properties = model.getEntryEntity("treeentryentity").getDynamicObjectType().getProperties();
        boolean hasVersionId = properties.stream().anyMatch(x -> "versionid".equals(x.getName()));
        if (hasVersionId) {
            model.setValue("versionid", null == bom ? null : bom.get("version"), rowIndex);
        }
    }

}
