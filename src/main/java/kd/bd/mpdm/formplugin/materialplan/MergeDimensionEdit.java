/*
 * Edits a merge-dimension bill made of a business-entity header field and an entry whose rows each
 * hold a merge attribute name and a field identifier. A new bill starts with the business entity
 * set to the entity object numbered MRP_DEMANDBILL_MODEL_INH. That field's F7 list is limited to
 * entities whose design parent is DEMAND_ID. Clicking the identifier cell opens a field-tree
 * selector built from the chosen entity, and its close callback writes the picked field into the
 * current row. Changing the business entity empties the entry, so rows picked for an earlier
 * entity are dropped. The click and F7 handlers only run after registerListener has attached them.
 */
package kd.bd.mpdm.formplugin.materialplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.colsassist.DemandSelectStrategy;
import kd.bd.mpdm.common.colsassist.MetaHelper;
import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并维度
 *
 */
public class MergeDimensionEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Number of the demand-bill model entity, used both as a lookup key and as the field's first
     * value.
     */
    private static final String MRP_DEMANDBILL_MODEL_INH = "mrp_demandbill_model_inh";
    /**
     * Entity queried to turn MRP_DEMANDBILL_MODEL_INH into an id.
     */
    private static final String BOS_ENTITY_OBJECT = "bos_entityobject";
    // 业务对象
    private static final String BUSINESS_ENTITY = "businessentity";
    // 合并属性
    private static final String GROUP_MERGE_ATTR = "groupmergeattr";
    // 字段
    private static final String ATTR_IDENTIF = "attridentif";

    // 字段选择器 标识
    private static final String FORM_ID = "mpdm_colstree_select";
    /**
     * Custom-param key under which the field tree is handed to the selector form.
     */
    private static final String TREE_NODES = "p_jsontree";
    // 字段选择回调标识
    private static final String CALLBACK_KEY = "entitycallback";

    /**
     * The entry whose rows carry the merge attribute and field identifier pairs.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    // 默认的(需求模型)单据模型
    private static final String DEMAND_ID = "0P89LIWGDWP7";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The lookup matches on number, so it yields at most the one record the field should point
        // to.
        QFilter qFilter = new QFilter("number", "=", MRP_DEMANDBILL_MODEL_INH);
        DynamicObject entity = QueryServiceHelper.queryOne(BOS_ENTITY_OBJECT, "id", new QFilter[] {qFilter});
        // The raw number is set first and is replaced by the record id on the next step only when
        // the query found a record.
        getModel().setValue(BUSINESS_ENTITY, MRP_DEMANDBILL_MODEL_INH);
        if (entity != null) {
            getModel().setValue(BUSINESS_ENTITY, entity.get("id"));
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both entry cells are registered for clicks, but click only reacts to the identifier
        // cell.
        this.addClickListeners(new String[] {GROUP_MERGE_ATTR, ATTR_IDENTIF});
        BasedataEdit entity = this.getControl(BUSINESS_ENTITY);
        if (entity != null) {
            // Hooks beforeF7Select so the business-entity list can be filtered.
            entity.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased and then compared ignoring case anyway, so either spelling of the
        // control key matches.
        String key = c.getKey().toLowerCase();
        if (StringUtils.equalsIgnoreCase(key, ATTR_IDENTIF)) {
            DynamicObject businessEntity = (DynamicObject)getModel().getValue(BUSINESS_ENTITY);
            // 需求档数据集对象
            MainEntityType mainEntityType = ControlUtil.getMainEntityType(businessEntity);
            // With no resolvable main entity type there is no field tree to show, so the user gets
            // a tip instead of the selector.
            if (mainEntityType != null) {
                // 需求档分录能被选择的字段
                TreeNode nodes = new MetaHelper(new DemandSelectStrategy(), mainEntityType).buildTree("");
                // CALLBACK_KEY is what closedCallBack checks to recognise this selector's return.
                ControlUtil.showEntityFieldForm(nodes, FORM_ID, TREE_NODES, CALLBACK_KEY, getView(), this);
            } else {
                getView().showTipNotification(ResManager.loadKDString("业务对象主控实体不能为空", "MergeDimensionEdit_0",
                    "bd-mpdm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Other callbacks and cancelled selections (null return data) fall through untouched.
        if (StringUtils.equalsIgnoreCase(actionId, CALLBACK_KEY) && returnData != null) {
            JSONArray array = JSON.parseArray(returnData.toString());
            if (array != null && !array.isEmpty()) {
                // Only the first selected node is used; its text becomes the attribute name and
                // its id the identifier.
                Map map = array.getJSONObject(0);
                Object text = map.get("text");
                Object id = map.get("id");
                int row = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                // Every row is checked, the current one included, so re-picking a row's own field
                // also shows the tip and writes nothing.
                boolean isExist = isExistField(id.toString());
                if (isExist) {
                    getView().showTipNotification(
                        ResManager.loadKDString("所选字段已存在，请重新选择。", "MergeDimensionEdit_1", "bd-mpdm-formplugin", new Object[0]));
                    return;
                }
                // With no current row (index -1) the selection is discarded silently.
                if (row >= 0) {
                    getModel().setValue(GROUP_MERGE_ATTR, text, row);
                    getModel().setValue(ATTR_IDENTIF, id, row);
                }
            }
        }
    }

    /**
     * Returns true when any entry row's identifier equals id ignoring case; a blank id or a null
     * entry gives false.
     */
    private boolean isExistField(String id) {
        boolean flag = false;
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_ENTITY);
        if (entrys != null && StringUtils.isNotBlank(id)) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String identif = entry.getString(ATTR_IDENTIF);
                if (StringUtils.equalsIgnoreCase(identif, id)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        FormShowParameter fsp = event.getFormShowParameter();
        // Filters can only be attached to a list-style F7; any other show parameter leaves the
        // selection unfiltered.
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        List<QFilter> qFilterList = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase(key, BUSINESS_ENTITY)) {
            // 业务对象只能选择需求单据模型下的单据
            List<String> srclist = getEntityList(DEMAND_ID);
            // Entity ids are matched against the fnumber values read from the design table.
            QFilter srcFilter = new QFilter("id", "in", srclist);
            qFilterList.add(srcFilter);
        }
        // Nothing is changed when no filter was built, which is the case for every property other
        // than the business entity.
        if (!qFilterList.isEmpty() && lfp != null) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * Reads the numbers of all entity designs whose parent id is typeId from the metadata
     * database, in result order.
     */
    private List<String> getEntityList(String typeId) {
        String oql = "select fnumber from T_META_ENTITYDESIGN where fparentid = '" + typeId + "'";
        DataSet set = DB.queryDataSet(typeId, DBRoute.meta, oql);
        try {
            List<String> list = new ArrayList<>(10);
            while (set.hasNext()) {
                Row row = set.next();
                String fid = (String)row.get("fnumber");
                list.add(fid);
            }
            return list;
        } finally {
            if (set != null) {
                set.close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        // Old and new values are read but unused; only the property name decides the action.
        for (ChangeData changeData : changeDatas) {
            Object oldObj = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            if (StringUtils.equalsIgnoreCase(propertyName, BUSINESS_ENTITY)) {
                // 修改了所选单据，清空分录明细值
                getModel().deleteEntryData(ENTRY_ENTITY);
            }
        }
    }

}
