package kd.bd.mpdm.formplugin.mftorder;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Edit-form plugin for the manufacturing order. It handles clicks, row clicks and F7 selection
 * over the tree entry "treeentryentity".
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * 生产版本改变：校验BOM类型与工艺路线，并带出BOM、工艺路线
     *
     * @param cd 改变数据
     */
    private void propChangeManuVersion(ChangeData cd) {
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        // Clearing the version does nothing, so the earlier BOM and route stay on the row.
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
            if (!checkManuVersionBOMType(versionBom)) {
                getView().showTipNotification(ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。",
                        "MftOrderEditTpl_12", "bd-mpdm-formplugin", new Object[]{}));
                getModel().setValue("manuversion", null);
                // A BOM type mismatch also clears the work center, except on prop_mftorder. A
                // route mismatch below clears only the manufacturing version.
                if (!getView().getEntityId().equals("prop_mftorder")) {
                    getModel().setValue("workcenter", null);
                }
                return;
            }
            QFilter routeQfilter = getProcessRouteFilter(material, org);
            if (!checkManuVersionRoute(versionProcessroute, routeQfilter)) {
                getView().showTipNotification(ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。",
                        "MftOrderEditTpl_13", "bd-mpdm-formplugin", new Object[]{}));
                getModel().setValue("manuversion", null);
                return;
            }
            DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
            if (null != bom) {
                String bomEnable = bom.getString("enable");
                // Only an enabled ("1") BOM is written. A disabled one clears bomid. A BOM missing
                // from the cache leaves bomid as it was and skips entry creation below.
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
                    // An enabled route is written by id. Any other route is cleared through
                    // DomainIgnoreValSeUtil with the PROP domain name, not through plain setValue.
                    if (versionProcessroute != null && StringUtils.equals("1", processrouteEnable)) {
                        getModel().setItemValueByID("processroute", versionProcessroute.getPkValue(), rowIndex);
                    } else {
                        DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                                new String[]{DomainEnum.PROP.getName()});
                    }
                }
            }
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            // The ECN version is set from the master material and the loaded version before any
            // entries are created from the BOM.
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
            // An existing quality org on the row is kept. Only an empty one is derived from the
            // manufacturing org.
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
        // With no selected row, the list stays unfiltered apart from the sub-org and single-select
        // settings above.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject mftOrderReportBill = getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
        if (null == mftOrg) {
            return;
        }
        // The range is looked up by the org's masterid, while fillEntryQualityorg passes the org's
        // id.
        Long mftOrgId = mftOrg.getLong("masterid");
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");
        // A null or empty range adds no id filter, so every quality org is listed.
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
        DynamicObject mftOrderBill = (DynamicObject) getModel().getDataEntity();
        // select row build to ModTimeRowInfo
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        // If no row info is built, nothing is shown and no message is given.
        if (rowInfos.size() > 0) {
            String formId = "mpdm_ordermodetime";
            // 序列化modTimeRowInfo
            String jsonString = SerializationUtils.toJsonString(rowInfos);
            // All three time and date dialogs share this cache key, so it holds only the rows of
            // the most recently opened dialog. The callback id passed to modTimeShowForm tells the
            // results apart.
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
        DynamicObject mftOrderBill = (DynamicObject) getModel().getDataEntity();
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
        DynamicObject mftOrderBill = (DynamicObject) getModel().getDataEntity();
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
            DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
            if (transactiontype != null) {
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())) {
                    // Only the first added row gets the department, track number and project.
                    // These are copied from the parent row, so a batch of several added rows
                    // leaves the others unset.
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
                DynamicObject entryDyObj = (DynamicObject) rowDataEntity.getDataEntity();
                long pid = entryDyObj.getLong("pid");
                // A pid of 0 marks a top-level row of the tree entry, which becomes a product row
                // ("C"). Any row with a parent gets "A". Other code only acts on "C" rows.
                if (pid == 0L) {
                    getModel().setValue("producttype", "C", rowIndex);
                } else {
                    getModel().setValue("producttype", "A", rowIndex);
                }
                getView().updateView("producttype", rowIndex);
            }
        }
    }

    /**
     * Looks up the BOM for the row's master material, org, version, BOM types, expand date and aux
     * property. If none is found, it falls back to the version's BOM, or clears bomid.
     */
    private void queryBomAndSet(int rowIndex) {
        DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
        DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
        DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject manuversion = (DynamicObject) getModel().getValue("manuversion", rowIndex);
        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
        // A missing expand date means the lookup uses the current time.
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Set<Long> bomTypeIDSet = getBomTypeIDSet();
        DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
        String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, (Long) org.getLong("id"), manuversion,
                bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);
        if (bom != null) {
            this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            // The flag is written to the page cache just before the fallback bomid assignment and
            // reset to "false" just after. The two puts must stay around that assignment, or other
            // code reading this key will see the wrong state.
            getPageCache().put("isIgnoreChangeListener", "true");
            DynamicObject manuVersion = (DynamicObject) getModel().getValue("manuversion", rowIndex);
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
        // With no org on the bill, the filter and the fallback lookup both run with id 0.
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
        // try-with-resources closes the DataSet even if reading rows fails.
        try (DataSet col = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryProducedeptBoolean",
                "mpdm_workshopsetup", "workshoporg", qfs.toArray(new QFilter[0]), null)) {
            if (!col.isEmpty()) {
                for (Row obj : col) {
                    idSet.add((Long) obj.getLong("workshoporg"));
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
        // An empty set means no restriction, so any department is accepted.
        return idSets.isEmpty() || idSets.contains(producedeptId);
    }

    /**
     * Sets the row's yield rate and estimated scrap qty from its BOM, or from the material plan
     * info when the row has no BOM.
     */
    private void setYieldrateAll(int rowIndex) {
        // 根据bom在设置损耗率和预计损耗量
        DynamicObject bom = (DynamicObject) getModel().getValue("bomid", rowIndex);
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
        // This is always overwritten except when there is neither a BOM nor plan info. In that
        // case the rate stays 1 and qty is forced to 0, so the estimated scrap is 0.
        BigDecimal yieldrate = BigDecimal.ONE;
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

    /**
     * Writes the same rate to the header field "entryyieldrate" and to the row. The header
     * therefore reflects the last row changed.
     */
    private void setYieldrate(int rowIndex, BigDecimal yieldrate) {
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
        // Only the header field is refreshed here.
        view.updateView("entryyieldrate");
    }

    /**
     * Writes the estimated scrap qty to the row and mirrors it into the header field
     * "entryestscrapqty". Null inputs count as 0.
     */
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
        // Estimated scrap is qty × (1 − yieldrate). For example, qty 200 with yieldrate 0.95 gives
        // 200 × 0.05 = 10. A zero qty short-circuits to zero, and a null yieldrate has already
        // become 0, so the whole qty counts as scrap.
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
        // A cleared unit, or one with a non-positive id, resets the aux qty to 0.
        if (null == auxptyUnit || ((DynamicObject) auxptyUnit).getLong("id") <= 0) {
            getModel().setValue("auxptyqty", 0, changeData.getRowIndex());
        }
    }
}
