package kd.bd.mpdm.formplugin.mftorder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Edit-form plugin for manufacturing orders. It adjusts copied rows, locks controls by bill status
 * and source tracking, guards copy, delete-row and split operations, and filters each F7 picker by
 * the current row.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        BeforeF7SelectListener {

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.lockSomeControls();

        String entityId = this.getView().getEntityId();

        // Only these two entity ids recalculate rows after a copy, and only when a production org
        // is set.
        if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            if (null != mftOrg) {
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("treeentryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryentity = (DynamicObject) entrys.get(i);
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
                    // copied row.
                    if (preparetime.compareTo(begintime) > 0) {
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
        this.lockSomeControls();
        this.lockMaterialAfterSave();

        String billstatus = (String) this.getModel().getValue("billstatus");
        // setEnableViseble runs only for status "D".
        if ("D".equals(billstatus)) {
            this.setEnableViseble(billstatus);
        }
        TreeEntryGrid control = this.getControl("treeentryentity");
        control.setCollapse(false);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both inbound tolerance fields are always read-only on this form.
        this.getView().setEnable(Boolean.FALSE,  "entryinwarmax");
        this.getView().setEnable(Boolean.FALSE,  "entryinwarmin");
        DynamicObjectCollection orderEntrys = getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : orderEntrys) {
            long orderEntryId = Long.parseLong(dynamicObject.getPkValue().toString());
            // This makes one tracker lookup per entry row, so the cost grows with the row count.
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(this.getView().getEntityId(), new Long[] { orderEntryId });
            // A row that has source bills in the tracker gets its product type locked, and a row
            // with none gets it unlocked. The seq field is 1-based and the view row index is
            // 0-based, so seq 3 maps to row 2.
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
        // The data-change prompt on close is on only when the page cache holds the string "true".
        // A missing value or any other value turns it off.
        String checkDataChange = (String) this.getPageCache().get("checkDataChange");
        if ("true".equals(checkDataChange)) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Only status "A" can keep the prompt; any other status overrides the cache flag.
        if (!StringUtils.equals("A", billStatus)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if ("treeentryentity".equals(entryGrid.getKey())) {
            // Only the first selected row drives the detail area. With no selection, null and -1
            // are passed.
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

                // The BOM is reloaded with only its enable field, so the check uses the stored
                // enable state rather than the copy held on the form. The loop keeps going after a
                // cancel, so every disabled BOM gets its own error.
                bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "enable");
                String enable = bom.getString("enable");
                if ("0".equals(enable)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("BOM“%1$s”已禁用，不允许复制。", "MftOrderEditTpl_60", "bd-mpdm-formplugin", new Object[0]), bom.getString("number")));
                    e.setCancel(true);
                }
            }
        }

        if ("deleteentry".equals(key)) {
            List<Object> entryIds = new ArrayList<>(10);
            Map<Object, String> entryIdAndSeqMap = new HashMap<>(16);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity", index);
                if (null != orderEntryDym) {
                    entryIds.add(orderEntryDym.getPkValue());
                    entryIdAndSeqMap.put(orderEntryDym.getPkValue(),orderEntryDym.getString("seq"));
                }
            }
            if (entryIds.size() > 0) {
                // This returns the ids of the selected entries that already appear in split logs.
                // Their seq numbers are collected, for example seqs 2 and 5 give "2,5".
                Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryIds, null);
                StringBuilder seqInfoBuilder = new StringBuilder();
                for (Long pkValue : result) {
                    if (null != pkValue) {
                        seqInfoBuilder.append(entryIdAndSeqMap.get(pkValue));
                        seqInfoBuilder.append(",");
                    }
                }
                // Drops the trailing comma. An empty builder gives "", and no message is shown in
                // that case.
                String seqIn = StringUtils.isBlank(seqInfoBuilder) ? "" : seqInfoBuilder.substring(0, seqInfoBuilder.length() - 1);
                if (StringUtils.isNotBlank(seqIn)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("删除行失败，第%1$s行分录存在拆分生产工单。", "MftOrderEditTpl_61", "bd-mpdm-formplugin", new Object[0]), seqIn));
                    e.setCancel(true);
                    // Returning here also skips the operateOption and operatePageId variables set
                    // below.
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
                // The selected indexes are used directly as positions in the entry collection.
                Object entryPK = ((DynamicObject) this.getModel().getEntryEntity("treeentryentity").get(rowIndex)).getPkValue();
                sb.append(billno).append(',').append(entryPK).append("@@@");
            }
        }
        if (key.equalsIgnoreCase("beginwork")) {
            // Marks the begin-work operation as started from this form.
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
        // Locations are limited to those listed in the chosen warehouse's entry rows. With no
        // warehouse chosen, the list stays empty.
        if ("entrylocation".equals(source)) {
            List<Object> locationList = new ArrayList();
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("entrywarehouse");
            if (warehouse != null) {
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = (DynamicObject) col.get(i);
                    DynamicObject location = (DynamicObject) obj.get("location");
                    if (location != null)
                        locationList.add(location.getPkValue());
                }
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        }
        if ("unit".equals(source)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            // With no selected row the picker opens without a unit filter and is not cancelled.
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
            // The row holds the manufacturing material; its masterid leads to the base material,
            // whose base unit is used. A missing base unit is passed as id 0.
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

        if ("processroute".equals(source)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            // A primary key of "0" is treated the same as an empty org.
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
            // A null route filter leaves the list unrestricted.
            if (qfilter1 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            }
        }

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
            DynamicObject material = (DynamicObject) mftmaterial.getDynamicObject("masterid");
            QFilter qfilter1 = new QFilter("material", "=", material.getPkValue());
            DynamicObject route = (DynamicObject) this.getModel().getValue("processroute");
            // With a route that has no replacement group, the always-false "1 != 1" condition
            // makes the query return no rows, so nothing is offered. With no route selected, only
            // the material filter applies.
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
            // The picker is limited to the replacement-group ids found on this material's routes.
            Set<Long> idSet = new HashSet<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject obj = (DynamicObject) col.get(i);
                idSet.add(Long.valueOf(obj.getString("routereplace.id")));
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));

        }

        if ("manuversion".equals(source)) {
            setManuversionF7Filter(evt);
        }
        if ("producedept".equals(source)) {
            Set<Long> idSet = queryProducedeptList();
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // An empty dept set adds no id filter, so the list stays unrestricted.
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
            // Entrust dept is read only when this form's data entity has that property. Its
            // inbound orgs are added first.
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
            // Supply rule "C" leaves out the production org's inbound orgs. Without a supply-rule
            // property, the rule is "" and the org is included.
            if (!"C".equals(supplyrule) && org != null) {
                inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
            }

            // The two org lists are merged, and duplicates do no harm inside an "in" filter.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }

        if ("entryoutputoperation".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            // Work procedures are limited to those visible to the production org that also have
            // status "C" and enable "1".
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

    /**
     * Reads the header-level material value with no row index, and limits configured codes to that
     * material's master id.
     */
    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e) {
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

}
