/*
 * Drives a material list whose left tree shows material groups (bd_materialgroup) of one
 * classification standard, chosen in the cmbstandardlst combo, and limits the list to materials
 * linked to the focused group through bd_materialgroupdetail. The page cache holds the shared
 * state: the org chosen in the filter panel, the org set and parent-org set derived from it, the
 * ids cleared for batch update, and per-page search progress. refreshNode fills the combo on the
 * first tree load, and a change of org or standard rebuilds the tree from a new root and clears
 * the search state. Batch update runs as validation in beforeDoOperation, then either
 * afterDoOperation or a yes/no confirm, then a modal form whose close refreshes the list. The
 * update-log operation opens a list of log records for the selected rows in a new tab.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.utils.MaterialStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialPlanTreeListPlugin extends TemplateGroupBaseDataPlugin {
    private static Log logger = LogFactory.getLog(MaterialPlanTreeListPlugin.class);
    /**
     * Id of the virtual root node. Groups with no parent get it as their parent id, and it is
     * mapped to parent 0 when children are queried.
     */
    private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String PROP_STANDARDLST = "cmbstandardlst";// 分类标准
    /**
     * Node id that treeNodeClick ignores and for which refreshNode returns no children.
     */
    private static final String NO_GROUP = "1";
    private static final String PROP_STANDARD = "standard";// 物料分类标准
    private static final String ENTITY_MATERIAL = "bd_material";// 物料
    private static final String ENTITY_GROUP = "group";// 物料分类
    private static final String ENTITY_GROUPSTANDARD = "groupstandard";// 物料分类标准
    private static final String ENTITY_GROUPDETAIL = "groupdetail";// 物料分类明细
    private static final String PROP_PARENT = "parent";
    private static final String PROP_MATERIAL = "material";
    private static final String PROP_GROUP = "group";
    public static final String PROP_ID = "id";
    private static final String MASTERID = "masterid";
    public static final String PROP_LONGNUMBER = "longnumber";
    public static final String PROP_ENABLE = "enable";
    /**
     * Fallback standard id, used whenever the combo value is null or blank and when getComData
     * finds no standard. The same value appears as a long literal in getComData.
     */
    public static final String DEFGROUPSTANDARD = "730148448254487552";
    public static final String ORG = "org";
    public static final String AP_BILL_LIST = "billlistap";
    public static final String FLAG_COLSELOWER = "false";
    public static final String CP_GROUPSTANDARD = "groupStandard";
    public static final String PARAM_INIT_GROUP_ID = "initGROUPId";
    private static final String USEORG_FILEDNAME = "useorg.id";
    private static final String OP_OPEN = "btn_open";

    /**
     * Page-cache key for the org id picked in the filter panel. filterContainerSearchClick writes
     * it, and beforeDoOperation, batchUpdFieldData and getComData read it.
     */
    private static final String PGCACHE_CREATEORG = "createOrg";
    /**
     * Page-cache key for the JSON set of org ids that getComData and getUseOrgs compute.
     * getUseOrgs returns the cached set instead of recomputing it.
     */
    public static final String PGCACHE_CREATEORGS = "createOrgs";
    /**
     * Page-cache key for the JSON set of org ids returned by MaterialStandardUtils.getGroupOrgId
     * for the create orgs. It restricts groups by createorg.
     */
    public static final String PGCACHE_PARENTCREATEORG = "orgs";
    public static final String TEXTFORMAT_NAME = "{name}";
    public static final String TEXTFORMAT_CODE = "{code}";
    /**
     * Custom show parameter. When it equals "true", the createorg restriction is dropped from tree
     * queries and getComData lists every enabled standard. Callers also force it to "true" when
     * the org set is empty.
     */
    public static final String ISSHOWALLNOORG = "isShowAllNoOrg";
    public static final String ISSHOWALLNOORG_TRUE = "true";
    public static final String ENTITY_MATERIALGROUP = "bd_materialgroup";// 基础资料分类
    /**
     * Serves as the operation key, the confirm callback id, the close callback id of the modal
     * form and the custom-param key that carries the ids.
     */
    private static final String BATCHUPDFIELD = "batchupdfield";
    /**
     * Page-cache key for the JSON list of ids that passed both checks in
     * checkCreateOrgIsCurrentOrg, read back by confirmCallBack.
     */
    private static final String BATCHUPDFIELDIDS = "batchupdfieldids";
    private static final String MPDM_BATCHUPDFIELD = "mpdm_batchupdfield";

    private static final String MPDM_PLANUPT_DATELOG = "mpdm_planupt_datelog";
    private static final String UPDATELOG = "updatelog";

    /**
     * Cancels the event, so the framework adds no tree filter of its own. The group restriction is
     * added in setFilter through genRefreshFilter instead.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
    }

    /**
     * Opens the batch-update form only for a successful batchupdfield operation with at least one
     * successful id. When checkCreateOrgIsCurrentOrg cancels the operation, the partial case goes
     * through confirmCallBack instead.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (BATCHUPDFIELD.equals(args.getOperateKey()) && result != null && result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds == null || successPkIds.isEmpty()) {
                return;
            }
            batchUpdFieldData(successPkIds);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        if (op == null) {
            return;
        }
        // A blank cache gives org id 0. The org name lookup below is then skipped and the name
        // stays empty in the messages.
        String useOrg = getPageCache().get(PGCACHE_CREATEORG);
        Long useOrgId = StringUtils.isNotBlank(useOrg) ? Long.parseLong(useOrg) : 0L;
        String orgName = "";
        // 0是所有组织，不需要验证下列过程
        if (useOrgId > 0) {
            DynamicObject org =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    new QFilter[] {new QFilter(PROP_ID, QCP.equals, useOrgId)});
            if (org != null) {
                orgName = org.getString("name");
            }
        }
        String key = op.getOperateKey();// 操作标识
        if (StringUtils.equalsIgnoreCase(key, BATCHUPDFIELD)) {
            // Sets this option before the selection is checked, so it applies whenever the
            // batchupdfield operation goes ahead.
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
            // The org text is formatted in here, and checkCreateOrgIsCurrentOrg prefixes it with
            // each row's number.
            String msg = ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许批量修改。",
                "MaterialPlanTreeListPlugin_4", "bd-mpdm-formplugin", new Object[] {orgName});
            checkCreateOrgIsCurrentOrg(e, msg, useOrgId, orgName);
        } else if (StringUtils.equalsIgnoreCase(key, UPDATELOG)) {
            beforeUpdateLog(e);
        }
    }

    /**
     * Checks every selected row in two passes. The first pass flags rows whose main org differs
     * from the cached org (count m). The second pass loads id and enable for all selected rows and
     * flags disabled ones (count n). Any flagged row cancels the operation. Ids that pass both
     * checks are cached for confirmCallBack. The user then sees one of three outcomes: an error
     * notification, a failure message box, or a yes/no confirm. With no flagged rows nothing is
     * shown, the operation proceeds, and afterDoOperation opens the form.
     */
    private void checkCreateOrgIsCurrentOrg(BeforeDoOperationEventArgs args, String msg, Long useOrgId,
        String orgName) {
        BillList billList = (BillList) this.getView().getControl(AP_BILL_LIST);
        // 获取选中数据
        ListSelectedRowCollection rows = billList.getSelectedRows();
        String billFormId = billList.getEntityId();
        Map<Long, String> errmsg = new HashMap<>(16);
        Map<Long, String> idNumberMap = new HashMap<>(16);
        List<Object> ids = new ArrayList<>(rows.size());
        // 批量修改字段的全部ID
        List<Object> successPkIds = new ArrayList<>(rows.size());
        // 非基础资料组织数据
        int m = 0;
        // 禁用的数据
        int n = 0;
        for (ListSelectedRow row : rows) {
            long createOrgId = row.getMainOrgId();
            String number = row.getNumber();
            Long id = Long.valueOf(row.getPrimaryKeyValue().toString());
            ids.add(row.getPrimaryKeyValue());
            idNumberMap.put(id, number);
            // createOrgId is a primitive long and useOrgId a Long, so the Long is unboxed and the
            // ids are compared by value, not by reference.
            if (createOrgId != useOrgId) {
                errmsg.put(id, number.concat("：").concat(msg));
                args.setCancel(true);
                m++;
            } else {
                successPkIds.add(row.getPrimaryKeyValue());
            }
        }
        // 查询选中数据，过滤是否数据已被禁用
        QFilter[] filters = {new QFilter(PROP_ID, QCP.in, ids)};
        // The org check has already run, so a row can be flagged by both passes. Both messages
        // then share one errmsg entry.
        DynamicObject[] dyCols = BusinessDataServiceHelper.load(billFormId, "id,enable", filters);
        Long id;
        String number;
        for (DynamicObject dyCol : dyCols) {
            id = dyCol.getLong("id");
            Boolean enable = dyCol.getBoolean(PROP_ENABLE);
            number = idNumberMap.get(id);
            if (!enable) {
                // Because id is a Long, this calls List.remove(Object), which removes the matching
                // element, not the element at an index.
                successPkIds.remove(id);
                String error = String.format(
                    ResManager.loadKDString("%s：数据状态为禁用状态，不允许批量修改。",
                        "MaterialPlanTreeListPlugin_9", "bd-mpdm-formplugin", new Object[] {}),
                    number);
                // Merging into the existing entry keeps errmsg keyed by row. Its size therefore
                // counts distinct failed rows. Example: a row from another org that is also
                // disabled adds 1 to m and 1 to n, but only one entry.
                String err = errmsg.getOrDefault(id, "");
                errmsg.put(id, err.concat(error));
                args.setCancel(true);
                n++;
            }
        }
        // Cached before any message is shown, because the confirm answer arrives later in a
        // separate request and confirmCallBack reads the ids from here.
        String idsStr = SerializationUtils.toJsonString(successPkIds);
        getPageCache().put(BATCHUPDFIELDIDS, idsStr);

        // 当处理的数据只有一个时，且处理失败，则弹出提示信息
        if (errmsg.size() == rows.size() && errmsg.size() <= 1) {
            String error = "";
            for (String errorvalue : errmsg.values()) {
                error = error.concat(errorvalue);
            }
            this.getView().showErrorNotification(error);
            return;
        }
        // 当处理的数据都失败，则弹出错误信息
        if (errmsg.size() == rows.size() && errmsg.size() >= 1) {
            StringBuilder errStr = new StringBuilder();
            for (String err : errmsg.values()) {
                errStr.append(err).append("\r\n");
            }
            this.getView().showMessage(ResManager.loadKDString("批量修改失败",
                "MaterialPlanTreeListPlugin_5", "bd-mpdm-formplugin", new Object[] {}), errStr.toString(),
                MessageTypes.Default);
            return;
        }
        // 当处理的部分数据失败，则弹出提示信息
        if (errmsg.size() != rows.size() && errmsg.size() >= 1) {
            StringBuilder errStr = new StringBuilder();
            // 存在禁用数据
            if (n > 0) {
                errStr.append(String.format(
                    ResManager.loadKDString("存在%s条状态为禁用的数据", "MaterialPlanTreeListPlugin_6",
                        "bd-mpdm-formplugin", new Object[] {}),
                    n));
            }
            // 存在非基础资料组织数据
            if (m > 0 && n > 0) {
                errStr.append("，");
            }
            if (m > 0) {
                errStr
                    .append(String.format(ResManager.loadKDString("存在%1$s条组织“%2$s”不是基础数据的创建组织",
                        "MaterialPlanTreeListPlugin_7", "bd-mpdm-formplugin", new Object[] {}), m, orgName));
            }
            // 非基础资料组织可以继续
            errStr.append(String.format(
                ResManager.loadKDString("%s不允许批量修改，是否继续批量修改其他数据?",
                    "MaterialPlanTreeListPlugin_8", "bd-mpdm-formplugin", new Object[] {}),
                "，"));
            // 弹出询问窗口，是否需要继续执行 ——> 会调用confirmCallBack方法
            this.getView().showConfirm(errStr.toString(), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(BATCHUPDFIELD, this));
        }

    }

    /**
     * Handles the answer to the partial-failure prompt. The operation itself was cancelled, so on
     * Yes the batch form is opened here with the ids cached by checkCreateOrgIsCurrentOrg.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 当弹出选择框标识为批量修改，且选择确定，则打开批量修改界面
        if (BATCHUPDFIELD.equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String idsStr = getPageCache().get(BATCHUPDFIELDIDS);
            List<Object> ids = (List<Object>)SerializationUtils.fromJsonString(idsStr, List.class);
            batchUpdFieldData(ids);
        }
    }

    /**
     * With rows selected, opens a generic list (bos_list) of mpdm_planupt_datelog records whose
     * planinfoid is one of the selected primary keys, in a new main tab. The operation is not
     * cancelled in that case. With no selection, it cancels and shows a tip.
     */
    private void beforeUpdateLog(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        if (listSelectedRows != null && !listSelectedRows.isEmpty()) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            IFormView view = this.getView();
            List<Long> planinfoIds = new ArrayList<>(listSelectedRows.size());
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                // The primary key text is parsed as a Long, so a non-numeric key throws
                // NumberFormatException here.
                planinfoIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
            }
            filters.add(new QFilter("planinfoid", QCP.in, planinfoIds));
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId(MPDM_PLANUPT_DATELOG);
            view.showForm(listShowParameter);

        } else {
            e.cancel = true;
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                "MaterialPlanTreeListPlugin_3", "bd-mpdm-formplugin", new Object[] {}));
        }
    }

    /**
     * Passes three custom params to the modal mpdm_batchupdfield form: the ids, the list's entity
     * number and the cached org id, which may be null. The close callback id is BATCHUPDFIELD,
     * which closedCallBack checks.
     */
    private void batchUpdFieldData(List<Object> successPkIds) {
        Map<String, Object> customParams = new HashMap<>();
        BillList billList = (BillList) this.getControl(AP_BILL_LIST);
        String billFormId = billList.getEntityId();
        customParams.put(BATCHUPDFIELD, successPkIds);
        customParams.put("entitynumber", billFormId);
        String useOrg = getPageCache().get(PGCACHE_CREATEORG);
        customParams.put("useorg", useOrg);
        this.showView(MPDM_BATCHUPDFIELD, customParams, BATCHUPDFIELD, ShowType.Modal, null);
    }

    /**
     * Reacts only when the batch form closes with return data. It shows a success message,
     * refreshes the list and puts back the rows that were selected before the refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key) && event.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "MaterialPlanTreeListPlugin_10", "bd-mpdm-formplugin", new Object[] {}));
            // Captured before refresh is invoked so the same rows can be reselected afterwards.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            this.getView().invokeOperation("refresh");
            BillList list = (BillList) this.getView().getControl(AP_BILL_LIST);
            list.putSelectedRows(selectedRows);
            // 重新激活分录
            list.activeView(this.getView().getPageId());
        }
    }

    /**
     * 打开表单
     * 
     * @param formId 表单id
     * @param customParams 要传的参数
     * @param callBackKey 回掉标识
     * @param type 开启的是模态窗口还是main新tabPage
     * @param CALLBACK 监听关闭
     */
    private void showView(String formId, Map<String, Object> customParams, String callBackKey, ShowType type,
        String CALLBACK) {
        // 新建表单参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置要打开的表单
        showParameter.setFormId(formId);
        // 传递自定义参数
        showParameter.setCustomParams(customParams);
        // 弹出窗口关闭标识，将监听此事件
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        // 设置打开窗口样式
        showParameter.getOpenStyle().setShowType(type);
        // 监听表单关闭
        if (CALLBACK != null) {
            // A non-null CALLBACK replaces the close callback set from callBackKey.
            // batchUpdFieldData passes null, so its callBackKey stays.
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK));
        }
        // 显示其实体表单
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the list filter for a tree node. A blank combo value (an org with no standards)
     * yields an id-in-empty filter, which matches nothing, and so does an empty org set outside
     * lookup mode. A blank or root node returns null, so no group restriction is added. Any other
     * node is turned into group ids, the bd_materialgroupdetail rows for those groups are read,
     * and a masterid-in filter on their material values is returned.
     */
    @SuppressWarnings("unchecked")
    private QFilter genRefreshFilter(String nodeId) {
        ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
        String entity = ENTITY_MATERIAL;
        String groupStandardPK = "";
        // entity is assigned bd_material just above, so groupStandardPK is the default standard
        // here.
        if (entity.equals(ENTITY_MATERIAL)) {
            groupStandardPK = DEFGROUPSTANDARD;
        }
        // 取分类标准默认值
        Object value = getModel().getValue(PROP_STANDARDLST);
        if (value == null) {
            value = Long.valueOf(groupStandardPK);
        } else if (StringUtils.isBlank(value)) {
            // 如果当前组织，没有分类标准，直接返回空数据的filter
            return new QFilter(PROP_ID, QCP.in, new ArrayList<>());
        }
        // 生成物料过滤条件
        QFilter qFilter = null;
        // 获取使用组织，控制能看到的数据
        Set<Long> useOrgs = getUseOrgs(param, entity, value.toString());

        // In lookup mode an empty org set does not blank the list.
        if ((!param.isLookUp() && useOrgs.isEmpty())) {
            return new QFilter(PROP_ID, QCP.in, new ArrayList<>());
        }
        if (StringUtils.isBlank(nodeId)) {
            nodeId = ROOTNODEID;
        }
        // 级联取父组织
        Set<Long> orgs = getorgAndParentOrg(entity, useOrgs);

        String isShowAllNoOrg = (String)param.getCustomParam(ISSHOWALLNOORG);
        // With no orgs at all, the org restriction on group queries is dropped.
        if (orgs.size() <= 0) {
            isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
        }

        if (!ROOTNODEID.equals(nodeId)) {
            Object iscontainlower = null;
            if (param.isLookUp()) {
                iscontainlower = getModel().getValue("iscontainlower");
            }
            QFilter groupFilter;
            // iscontainlower is only read in lookup mode. Only the exact string "false" limits the
            // filter to the node's own group.
            if (StringUtils.isNotBlank(iscontainlower) && "false".equals(iscontainlower)) {
                groupFilter = new QFilter(PROP_GROUP, QCP.equals, Long.valueOf(nodeId));
            } else {
                List<Long> groupIds;
                // 查询该节点下所有的子节点，并组成一个树枝
                if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
                    groupIds = MaterialStandardUtils.queryGroupsByGroupId(entity, value, nodeId, orgs);
                } else {
                    groupIds = MaterialStandardUtils.queryGroupsByGroupId(entity, value, nodeId);
                }
                groupFilter = new QFilter(PROP_GROUP, QCP.in, groupIds);
            }
            // 查询物料分组明细, 构建过滤条件
            DynamicObjectCollection col =
                QueryServiceHelper.query(entity + ENTITY_GROUPDETAIL, PROP_MATERIAL, new QFilter[] {groupFilter});

            // If no detail rows match, ids is empty and the masterid-in filter matches nothing.
            List<Object> ids = new ArrayList<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                ids.add(col.get(i).get(PROP_MATERIAL));
            }
            qFilter = new QFilter(MASTERID, QCP.in, ids);
        }
        return qFilter;
    }

    // 获取分类标准集合
    private List<Map<String, Object>> getComData() {
        // Builds the combo entries as maps with string id and name. It also caches the create-org
        // set and its parent-org set, overwriting earlier values. The standards come from the
        // lookup's groupStandard param when it exists; otherwise from MaterialStandardUtils for
        // the create orgs. An empty result returns an empty list. With no create orgs, every
        // enabled standard is listed.
        ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
        String isShowAllNoOrg = (String)param.getCustomParam(ISSHOWALLNOORG);
        // 获取默认分类标准
        String defGroupStandard = getDefGroupStandard(param, ENTITY_MATERIAL);
        String createOrg = getPageCache().get(PGCACHE_CREATEORG);
        // 获取创建组织集合
        Set<Long> createOrgs = getCreateOrgs(param, ENTITY_MATERIAL, defGroupStandard, createOrg);
        this.getPageCache().put(PGCACHE_CREATEORGS, SerializationUtils.toJsonString(createOrgs));
        // 父组织集合
        Set<Long> orgs = MaterialStandardUtils.getGroupOrgId(ENTITY_MATERIAL, createOrgs);
        this.getPageCache().put(PGCACHE_PARENTCREATEORG, SerializationUtils.toJsonString(orgs));
        Set<Long> groupStandard = new HashSet<>();
        if (StringUtils.isBlank(defGroupStandard)) {
            if (!createOrgs.isEmpty()) {
                groupStandard = MaterialStandardUtils.getGroupStandard(ENTITY_MATERIAL, createOrgs, true);
                // The org set has orgs but none has a standard, so the combo is left empty.
                // Callers then fall back to the default or to a blank value.
                if (groupStandard == null || groupStandard.size() == 0) {
                    return new ArrayList<>(0);
                }
            } else {
                isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
            }
        } else {
            groupStandard.add(Long.parseLong(defGroupStandard));
        }
        // Reached with an empty set only when there are no create orgs. The default is added then,
        // but the show-all filter below replaces the id filter anyway.
        if (groupStandard == null || groupStandard.size() == 0) {
            groupStandard.add(730148448254487552L);
        }
        QFilter idFilter = new QFilter(PROP_ID, QCP.in, groupStandard);
        QFilter[] filters = new QFilter[] {idFilter};
        // Show-all discards the id filter and loads every enabled standard.
        if (ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
            QFilter f2 = new QFilter(PROP_ENABLE, QCP.equals, "1");
            filters = new QFilter[] {f2};
        }
        Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache(
            ENTITY_MATERIAL + ENTITY_GROUPSTANDARD,
            "id,number,name", filters);
        if (bizMap == null || bizMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Items follow the iteration order of the loaded map.
        List<Map<String, Object>> listStandard = new ArrayList<>(bizMap.size());
        DynamicObject dyStandard;
        for (Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
            dyStandard = entry.getValue();
            Map<String, Object> map = new HashMap<>();
            map.put(PROP_ID, dyStandard.get(PROP_ID).toString());
            map.put("name", dyStandard.get("name").toString());
            listStandard.add(map);

        }
        return listStandard;

    }

    /**
     * 获取默认的物料分类标准
     * 
     * @param param 参数
     * @param entity 实体
     * @return 默认的分类标准id
     */
    private String getDefGroupStandard(ListShowParameter param, String entity) {
        // Only in lookup mode, returns the groupStandard custom param if a
        // bd_materialgroupstandard record with that id exists. Otherwise it returns an empty
        // string.
        String defGroupStandard = "";
        if (!param.isLookUp()) {
            return defGroupStandard;
        }
        if (param.getCustomParam(CP_GROUPSTANDARD) != null
            && StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) {
            defGroupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
            boolean exists =
                QueryServiceHelper.exists(entity + ENTITY_GROUPSTANDARD, defGroupStandard);
            if (!exists) {
                defGroupStandard = "";
            }
        }
        return defGroupStandard;
    }

    /**
     * 获取创建组织
     * 
     * @param param 参数
     * @param entity 实体
     * @param defGroupStandard 默认的分类标准
     * @param createOrg 缓存中的创建组织
     * @return 创建组织集合
     */
    @SuppressWarnings("unchecked")
    private Set<Long> getCreateOrgs(ListShowParameter param, String entity, String defGroupStandard, String createOrg) {
        // In lookup mode the org set comes from the useOrgs custom param. The single org comes
        // from the useOrg param, which replaces the createOrg argument, and then from the view's
        // use org when that is non-zero. Outside lookup, a blank cached org is replaced by a
        // default org for the app. If no set was given, the result is either a one-element set of
        // that org or an empty set.
        Set<Long> createOrgs = null;
        if (param.isLookUp()) {
            Map<String, Object> customParams = param.getCustomParams();
            List<Long> creates = (List<Long>)customParams.get("useOrgs");
            if (creates != null && !creates.isEmpty()) {
                createOrgs = new HashSet<>(creates);
            }
            // This overwrites the createOrg argument even when the page cache supplied one.
            createOrg = (String)customParams.get("useOrg");
            // 当排除对组织的传参后候，使用上方菜单操作的使用组织
            if (StringUtils.isBlank(createOrg)) {
                long createOrgId = ((ListShowParameter)this.getView().getFormShowParameter()).getUseOrgId();
                if (createOrgId != 0L) {
                    createOrg = createOrgId + "";
                }
            }
        } else if (StringUtils.isBlank(createOrg)) {
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            String appNumber = listShowParameter.getAppId();
            String entityNumber = listShowParameter.getBillFormId();
            // 获取当前应用下的组织
            DynamicObjectCollection col = MaterialStandardUtils.getMaterialOrg(entityNumber, appNumber);
            // 取默认组织：登录组织在其中时优先，否则取第一个
            createOrg = getDefaultUseOrg(col);
        }
        if (createOrgs == null || createOrgs.isEmpty()) {
            createOrgs = new HashSet<>();
            // Example: no useOrgs param and useOrg "205" give {205}. No param, no use org and no
            // default org give an empty set, which callers treat as show-all.
            if (StringUtils.isBlank(createOrg)) {
                return createOrgs;
            } else {
                createOrgs.add(Long.valueOf(createOrg));
            }
        }
        return createOrgs;
    }

    // 搜索分类标准
    public void search(SearchEnterEvent evt) {
        // Each Enter with unchanged text moves focus to the next match. New text, or no cached
        // matches, reruns the query and restarts at index 0. After the last match, a tip is shown
        // and the index goes back to 0, so the next Enter starts over. All keys carry the page id,
        // so separate pages keep their own progress.
        String searchText = evt.getText();
        ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
        String entity = param.getBillFormId();
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // 匹配到的节点缓存Key
        String searchNodesCacheKey = getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = getView().getPageId() + "_matchNodes";
        // 搜索条件缓存Key
        String oldSearchTextCacheKey = getView().getPageId() + "_oldSearchText";
        // 第几条缓存
        String searchIndexCacheKey = getView().getPageId() + "_searchIndex";
        // 旧的搜索条件
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);

        List<TreeNode> treeNodes;

        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // && binds tighter than ||, so the search is rebuilt when the text changed since the last
        // search or the match cache is blank. On the first search the old text is null and the
        // cache is blank.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = getSearchGroup(searchText, entity);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey,
                SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));

        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache,
                    TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache,
                    TreeNode.class);
            }
        }

        // No match: the query is run again, the caches are reset to that result and the user is
        // told nothing was found.
        if (treeNodes.isEmpty()) {
            treeNodes = getSearchGroup(searchText, entity);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey,
                SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项",
                "MaterialPlanTreeListPlugin_0", "bd-mpdm-formplugin", new Object[] {}));
        } else {
            TreeView treeView = this.getTreeListView().getTreeView();
            // A missing index focuses the first match and stores 0, so the next Enter shows that
            // match again.
            if (!StringUtils.isEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    String parentId = treeNode.getParentid();
                    List<String> parentIds = new ArrayList<>();
                    // A top-level match yields a single id, so the simple branch below runs.
                    if (ROOTNODEID.equals(parentId)) {
                        parentIds.add("0");
                    } else {
                        // 获取分类标准所有的父节点ID
                        parentIds = getParentGroupId(parentId, parentIds, entity);
                    }
                    // 获取该节点所有的父节点判断是否有包括该节点的父节点的父节点
                    if (parentIds.size() > 1) {
                        for (int i = parentIds.size(); i >= 1; i--) {
                            // 突出效果
                            if ((i) == 1) {
                                treeView.showNode(parentIds.get((i) - 1));
                                treeView.focusNode(treeNodes.get(indexCache));
                                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(),
                                    treeNodes.get(indexCache).getId());
                                break;
                            }
                            treeView.showNode(parentIds.get((i) - 1));
                            treeView.treeNodeClick(parentIds.get((i) - 1), parentIds.get((i) - 2));
                        }
                        // Advances to the next match for the following Enter.
                        indexCache += 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    } else {
                        treeView.showNode(treeNodes.get(indexCache).getParentid());
                        treeView.focusNode(treeNodes.get(indexCache));
                        treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(),
                            treeNodes.get(indexCache).getId());
                        indexCache += 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索",
                        "MaterialPlanTreeListPlugin_1", "bd-mpdm-formplugin", new Object[] {}));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // Re-stored on every non-empty search, so the list that is walked stays the one that
            // was shown.
            pageCache.put(searchNodesCacheKey,
                SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Finds enabled groups of the current standard whose name contains the text, restricted to the
     * create orgs. Results are ordered by number and become flat tree nodes that keep their parent
     * ids. Unlike getTreeChildren, the createorg filter is always added here, without the
     * isShowAllNoOrg switch.
     */
    private List<TreeNode> getSearchGroup(String searchText, String entity) {
        String value = (String)getModel().getValue(PROP_STANDARDLST);
        if (StringUtils.isBlank(value)) {
            value = DEFGROUPSTANDARD;
        }
        ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
        // A blank combo value (an org without standards) searches the default standard, as
        // getTreeChildren does.
        QFilter qFilter = new QFilter(PROP_STANDARD, QCP.equals, Long.valueOf(value));

        QFilter qFilter2 = new QFilter("name", "like", "%" + searchText + "%");
        QFilter qFilter3 = new QFilter(PROP_ENABLE, QCP.equals, "1");
        // 获取使用组织，控制能看到的数据
        Set<Long> useOrgs = getUseOrgs(param, entity, value);
        Set<Long> orgs = getorgAndParentOrg(entity, useOrgs);

        QFilter qFilter4 = new QFilter("createorg", QCP.in, orgs);
        Map<Object, DynamicObject> loadFromCache =
            BusinessDataServiceHelper.loadFromCache(ENTITY_MATERIALGROUP,
                "id,number,name,parent,longnumber,isleaf",
                new QFilter[] {qFilter, qFilter2, qFilter3, qFilter4}, "number");
        List<TreeNode> treeNodes = new ArrayList<>(loadFromCache.size());
        for (DynamicObject group : loadFromCache.values()) {
            if (group.getPkValue() == null) {
                continue;
            }
            TreeNode treeNode = new TreeNode();
            treeNode.setId(group.getPkValue().toString());
            // A group without a parent gets ROOTNODEID, which search() checks to tell top-level
            // matches apart.
            treeNode.setParentid(
                group.get(PROP_PARENT) == null ? ROOTNODEID : group.getDynamicObject(PROP_PARENT)
                    .getPkValue().toString());
            treeNode.setLongNumber(group.getString(PROP_LONGNUMBER));
            // An empty text format makes the node text the group name.
            treeNode = getLocaleStringName(group, "", treeNode);
            treeNodes.add(treeNode);
        }
        return treeNodes;

    }

    /**
     * 获取国际化名称
     * 
     * @param group 树枝
     * @param textFormat 显示格式
     * @param treeNode 一个树枝
     * @return 树节点
     */
    protected TreeNode getLocaleStringName(DynamicObject group, String textFormat, TreeNode treeNode) {
        // Uses the localized name, falling back to the plain name field when it is blank. Then it
        // fills {name} and {code} in textFormat. Example: "{code} {name}" with number 01 and name
        // Steel gives "01 Steel". A placeholder whose value is blank stays in the text. A blank
        // result falls back to the name.
        String name = group.getLocaleString("name").getLocaleValue();
        String number = group.getString("number");
        if (StringUtils.isBlank(name)) {
            name = group.getString("name");
        }
        String text = textFormat;
        if (StringUtils.isNotBlank(textFormat)) {
            if (textFormat.contains(TEXTFORMAT_NAME) && StringUtils.isNotBlank(name)) {
                text = text.replace(TEXTFORMAT_NAME, name);
            }
            if (textFormat.contains(TEXTFORMAT_CODE) && StringUtils.isNotBlank(number)) {
                text = text.replace(TEXTFORMAT_CODE, number);
            }
        }
        if (StringUtils.isBlank(text)) {
            treeNode.setText(name);
        } else {
            treeNode.setText(text);
        }
        return treeNode;
    }

    /**
     * 获取组织及其父组织
     * 
     * @param entity 实体
     * @param useOrgs 组织
     * @return orgs
     */
    @SuppressWarnings("unchecked")
    protected Set<Long> getorgAndParentOrg(String entity, Set<Long> useOrgs) {
        // Reads the parent-org set that getComData caches under "orgs". The useOrgs argument is
        // used only when a set has to be computed here with MaterialStandardUtils.getGroupOrgId,
        // and that set is then cached.
        Set<Long> orgs = new HashSet<>();
        String orgsStr = getPageCache().get(PGCACHE_PARENTCREATEORG);
        if (StringUtils.isNotBlank(orgsStr)) {
            orgs = (Set<Long>)SerializationUtils.fromJsonString(orgsStr, orgs.getClass());
        }
        if (orgs == null) {
            orgs = MaterialStandardUtils.getGroupOrgId(entity, useOrgs);
            getPageCache().put(PGCACHE_PARENTCREATEORG, SerializationUtils.toJsonString(orgs));
        }
        return orgs;
    }

    /**
     * 获取使用的组织
     * 
     * @param param 参数
     * @param entity 实体
     * @param standard 分类标准
     * @return useOrgs
     */
    @SuppressWarnings("unchecked")
    protected Set<Long> getUseOrgs(ListShowParameter param, String entity, String standard) {
        // Returns the create-org set cached under "createOrgs". When none is cached, it computes
        // the set with getCreateOrgs from the cached org id and caches the result, so later calls
        // in the same page reuse it.
        Set<Long> useOrgs = null;
        String useOrgsStr = getPageCache().get(PGCACHE_CREATEORGS);
        if (StringUtils.isNotBlank(useOrgsStr)) {
            useOrgs = (Set<Long>)SerializationUtils.fromJsonString(useOrgsStr, Set.class);
        }
        if (useOrgs == null) {
            // 组织id
            String createOrg = getPageCache().get(PGCACHE_CREATEORG);
            useOrgs = getCreateOrgs(param, entity, standard, createOrg);
            getPageCache().put(PGCACHE_CREATEORGS, SerializationUtils.toJsonString(useOrgs));
        }
        return useOrgs;
    }

    /**
     * Fills the caller's list with the ids of the given group and all its ancestors, direct one
     * first, and returns that same list. The caller passes the parent of a search match, so the
     * match itself is not included.
     */
    @SuppressWarnings("unchecked")
    private List<String> getParentGroupId(String groupId, List<String> parentIds, String entity) {
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(groupId),
            ENTITY_MATERIALGROUP, PROP_LONGNUMBER);
        String longNumberDlm = ".";
        // The delimiter comes from the parent property when it is a ParentBasedataProp. Otherwise
        // "." is kept.
        MainEntityType dataEntityType = (MainEntityType)group.getDataEntityType();
        DynamicProperty property = dataEntityType.getProperty(PROP_PARENT);
        GroupProp grop = (GroupProp)property;
        if (grop instanceof ParentBasedataProp) {
            longNumberDlm = ((ParentBasedataProp)grop).getLongNumberDLM();
        }
        String longnumber = group.getString(PROP_LONGNUMBER);
        // longnumber is split into the numbers of the group and its ancestors. The groups with
        // those numbers are loaded, deepest first, and their ids are collected.
        String[] numbers = longnumber.split(java.util.regex.Pattern.quote(longNumberDlm));
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(
            ENTITY_MATERIALGROUP, PROP_ID, new QFilter[] {
                new QFilter("number", QCP.in, (Object[])numbers)}, PROP_LONGNUMBER + " desc");
        for (DynamicObject parent : groups.values()) {
            String parentId = parent.getString(PROP_ID);
            // Ids already present are skipped, so the list holds no duplicates.
            if (parentIds.contains(parentId)) {
                continue;
            }
            parentIds.add(parentId);
        }
        return parentIds;
    }

    // 获取使用组织
    private String getDefaultUseOrg(DynamicObjectCollection col) {
        // Starts with the first org of the collection and switches to the login org if the
        // collection contains it. Example: ids [101, 205] with login org 205 give "205"; with
        // login org 300 they give "101". An empty collection gives null, and getCreateOrgs then
        // returns an empty set.
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get("id"));
        }
        long longinOrg = RequestContext.get().getOrgId();
        for (DynamicObject obj : col) {
            if (longinOrg == ((Long)obj.getLong("id"))) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

    // 设置分类标准下拉项
    private void setComboEdit(List<Map<String, Object>> orgDataList) {
        // The items pass through a HashMap, so duplicate ids collapse and the combo order follows
        // hash order, not the order of the loaded standards.
        ComboEdit combo = (ComboEdit)this.getView().getControl(PROP_STANDARDLST);
        setComboValue(combo, setComboItems(orgDataList));
    }

    private void setComboValue(ComboEdit comboEdit, Map<String, LocaleString> value) {
        List<ComboItem> comboItems = new ArrayList<>(value.size());
        for (Entry<String, LocaleString> entry : value.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    private Map<String, LocaleString> setComboItems(List<Map<String, Object>> orgModelList) {
        Map<String, LocaleString> comboItems = new HashMap<>();
        if (orgModelList != null) {
            String id;
            String fName;
            for (Map<String, Object> map : orgModelList) {
                id = (String)map.get(PROP_ID);
                fName = (String)map.get("name");
                comboItems.put(id, new LocaleString(fName));
            }
        }
        return comboItems;
    }

    // 点击树枝
    public void treeNodeClick(TreeNodeEvent e) {
        // Ignores the "1" node and any id that getTreeNode cannot find from the current root.
        // Otherwise it asks the tree view to reload the node's children from the parent and node
        // ids of the click.
        String nodeId = e.getNodeId().toString();// 获取树枝id
        TreeNode rootNode = getTreeModel().getRoot();
        TreeNode node = null;
        if (rootNode != null && rootNode.getTreeNode(nodeId, 20) != null) {
            node = rootNode.getTreeNode(nodeId, 20);
        }
        if (NO_GROUP.equals(nodeId)) {
            return;
        } else if (null == node) {
            return;
        }
        // 刷新该树枝, 调用refreshNode事件
        treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        initTree();
    }

    // 初始化树
    private void initTree() {
        // The root gets an empty child list and becomes the current node. The first refreshNode
        // call then loads its children.
        TreeNode root = getTreeModel().createRootNode();
        if (root != null) {
            root.setChildren(new ArrayList<>(0));
            getTreeModel().setRoot(root);
            // 清空上一次的选中项
            String rootId = root.getId();// 获取树的根节点id
            getTreeModel().setCurrentNodeId(rootId);
            logger.info("分类标准根节点ID为：" + rootId);
        }
    }

    // 刷新树枝
    @SuppressWarnings("unchecked")
    public void refreshNode(RefreshNodeEvent e) {

        // The first refresh has no combo value yet, so the standards are loaded and one is chosen.
        // If the loaded list lacks the default standard, its first entry wins over any
        // groupStandard param. Otherwise the param is used, and the default is used when the param
        // is blank. Example: [X, Y] gives X; a list with the default plus param P gives P; a list
        // with the default and no param gives the default.
        if (getModel().getValue(PROP_STANDARDLST) == null) {
            ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
            List<Map<String, Object>> standardLists = getComData();

            setComboEdit(standardLists);
            String groupStandard = "";
            if (param.getCustomParam(CP_GROUPSTANDARD) != null
                && StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) {
                groupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
            }
            List<String> standardIds = new ArrayList<>();
            if (standardLists != null && standardLists.size() > 0) {
                for (Map<String, Object> standardMap : standardLists) {
                    standardIds.add(standardMap.get(PROP_ID).toString());
                }
            }
            if (standardIds.size() > 0 && !standardIds.contains(DEFGROUPSTANDARD)) {
                groupStandard = standardIds.get(0);
            }
            if (!StringUtils.isBlank(groupStandard)) {
                getModel().setValue(PROP_STANDARDLST, groupStandard);
            } else {
                getModel().setValue(PROP_STANDARDLST, DEFGROUPSTANDARD);
            }
            this.getView().updateView(PROP_STANDARDLST);
        }

        String nodeId = e.getNodeId().toString();// 获取节点id
        // The "1" node has no children.
        if ("1".equalsIgnoreCase(nodeId)) {
            e.setChildNodes(new ArrayList<>());
            return;
        }
        // 获取缓存中的isOpenAll值
        String isOpenAll = getPageCache().get("isOpenAll");
        boolean flag = false;
        // A cached isOpenAll of "true" loads the whole subtree recursively and marks every node
        // opened. Otherwise only one level is loaded.
        if (isOpenAll != null && "true".equals(isOpenAll)) {
            flag = true;
        }
        String textFormat = "";
        ITreeListView treeView = getTreeListView();
        if (treeView != null) {
            ITreeModel treeModel = treeView.getTreeModel();
            if (treeModel instanceof TreeListModel) {
                TreeListModel treeListModel = (TreeListModel)treeModel;
                textFormat = treeListModel.getTextFormat();
            }
        }
        List<TreeNode> treeNodes = getTreeChildren(nodeId, flag, flag, textFormat);
        e.setChildNodes(treeNodes);// 树枝添加结点
    }

    /**
     * 获取树枝子树
     * 
     * @param nodeId 节点ID
     * @param isGetAllSub 是否全层展开
     * @param isOpen 是否打开
     * @param textFormat 显示格式
     * @return 树枝集合
     */
    @SuppressWarnings("unchecked")
    private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat) {
        // Loads one level of groups for a node. The filter is the current standard, the parent id
        // (0 for the root), enabled groups and, unless show-all applies, createorg in the
        // parent-org set. Results are ordered by number. A second query finds which of those
        // groups are parents themselves, so only those nodes get a child list.
        String standard = (String)getModel().getValue(PROP_STANDARDLST);
        String defStandard = DEFGROUPSTANDARD;
        ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
        if (StringUtils.isBlank(standard)) {
            standard = defStandard;
        }
        Set<Long> useOrgs = getUseOrgs(param, ENTITY_MATERIAL, standard);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String entityNumber = listShowParameter.getBillFormId();
        Set<Long> orgs = getorgAndParentOrg(entityNumber, useOrgs);
        QFilter qFilter = new QFilter(PROP_STANDARD, QCP.equals, Long.valueOf(standard));
        if (ROOTNODEID.equals(nodeId)) {
            // Top-level groups are queried with parent 0. A non-numeric node id throws
            // NumberFormatException in Long.valueOf.
            nodeId = "0";
        }
        QFilter qFilter2 = new QFilter(PROP_PARENT, QCP.equals, Long.valueOf(nodeId));
        QFilter qFilter3 = new QFilter(PROP_ENABLE, QCP.equals, "1");
        QFilter qFilter4 = new QFilter("createorg", QCP.in, orgs);
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters = addQFilters(qFilters, qFilter, qFilter2, qFilter3);
        String isShowAllNoOrg = (String)param.getCustomParam(ISSHOWALLNOORG);
        if (orgs == null || orgs.size() <= 0) {
            isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
        }
        if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
            qFilters.add(qFilter4);
        }
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(ENTITY_MATERIALGROUP,
            "id,number,name,parent,longnumber", qFilters.toArray(new QFilter[0]),
            "number");
        List<TreeNode> treeNodes = new ArrayList<>(loadFromCache.size());
        Set<Long> parentIds = new HashSet<>(loadFromCache.size());
        for (DynamicObject group : loadFromCache.values()) {
            if (group == null) {
                continue;
            }
            parentIds.add(group.getLong(PROP_ID));
        }
        // The child query also uses the org filter unless show-all applies, so a group whose only
        // children lie outside the orgs gets no child list.
        QFilter qFilterParent = new QFilter(PROP_PARENT, QCP.in, parentIds);
        List<QFilter> parentQFilters = new ArrayList<>(2);
        parentQFilters = addQFilters(parentQFilters, qFilterParent);
        if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
            parentQFilters.add(qFilter4);
        }
        Map<Object, DynamicObject> parentCache = BusinessDataServiceHelper.loadFromCache(
            ENTITY_MATERIALGROUP, PROP_PARENT,
            parentQFilters.toArray(new QFilter[0]));
        parentIds = new HashSet<>(parentCache.size());
        for (DynamicObject group : parentCache.values()) {
            if (group == null || group.getDynamicObject(PROP_PARENT) == null) {
                continue;
            }
            parentIds.add(group.getDynamicObject(PROP_PARENT).getLong(PROP_ID));
        }

        TreeNode treeNode;
        for (DynamicObject group : loadFromCache.values()) {
            if (group.getPkValue() == null) {
                continue;
            }
            treeNode = new TreeNode();
            treeNode.setId(group.getPkValue().toString());

            treeNode.setParentid(
                group.get(PROP_PARENT) == null ? ROOTNODEID : group.getDynamicObject(PROP_PARENT)
                    .getPkValue().toString());
            String name = group.getLocaleString("name").getLocaleValue();
            String number = group.getString("number");
            if (StringUtils.isBlank(name)) {
                name = group.getString("name");
            }
            String text = textFormat;
            if (StringUtils.isNotBlank(textFormat)) {
                if (textFormat.contains(TEXTFORMAT_NAME) && StringUtils.isNotBlank(name)) {
                    text = text.replace(TEXTFORMAT_NAME, name);
                }
                if (textFormat.contains(TEXTFORMAT_CODE) && StringUtils.isNotBlank(number)) {
                    text = text.replace(TEXTFORMAT_CODE, number);
                }
            }
            if (StringUtils.isBlank(text)) {
                treeNode.setText(name);
            } else {
                treeNode.setText(text);
            }
            treeNode.setLongNumber(group.getString(PROP_LONGNUMBER));
            if (parentIds.contains(group.getLong(PROP_ID))) {
                // With full expansion, each parent group triggers another pair of queries for its
                // own children.
                if (isGetAllSub) {
                    treeNode
                        .addChildren(getTreeChildren(group.getPkValue().toString(), isGetAllSub, isOpen, textFormat));
                } else {
                    // The empty list gives the node a child list without loading it. The real
                    // children come from refreshNode when the node is expanded.
                    treeNode.addChildren(new ArrayList<>());
                }

            }
            if (isOpen) {
                treeNode.setIsOpened(isOpen);
            }
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * Appends to the given list and returns that same list.
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> addQFilters(List<QFilter> parentQFilters, QFilter... qFilters) {
        for (QFilter qFilter : qFilters) {
            parentQFilters.add(qFilter);
        }
        return parentQFilters;
    }

    // 展开树枝
    public void expendTreeNode(TreeNodeEvent e) {
        // Only nodes found from the current root are expanded. The tree model reloads the node,
        // and the returned node is marked opened and handed back as the expanded node.
        TreeNode rootNode = getTreeModel().getRoot();
        String nodeId = (String)e.getNodeId();
        TreeNode node = null;
        if (rootNode != null && !StringUtils.isBlank(nodeId)) {
            node = rootNode.getTreeNode(nodeId, 20);
        }
        if (null == node) {
            return;
        }
        node = getTreeListView().getTreeModel().refreshNode(nodeId);
        if (null == node) {
            return;
        }
        node.setIsOpened(true);// 设置展开
        e.setExpandedNode(node);
    }

    /**
     * Removes any filter on the group property or on a groupdetail path, then adds the filter
     * genRefreshFilter builds for the focused node. A null focus id is treated as the root, which
     * adds nothing.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取选中节点
        String nodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if (StringUtils.isBlank(property)) {
                continue;
            }
            if (PROP_GROUP.equals(property)) {
                iterator.remove();
            } else if (property.contains(ENTITY_GROUPDETAIL)) {
                iterator.remove();
            }
        }
        QFilter filter = genRefreshFilter(nodeId);
        if (filter != null) {
            qFilters.add(filter);
        }
        e.setOrderBy(",");
    }

    /**
     * A new standard makes the existing nodes and search matches invalid. The tree is rebuilt from
     * a new root, the root is clicked to reload its children, and the search caches are cleared.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();// 获取修改的属性key
        if (PROP_STANDARDLST.equals(propertyName)) {
            // 切换分类标准
            TreeView treeView = getTreeListView().getTreeView();
            TreeNode root = getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            } else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            clearPageCache();
        }
    }

    // 过滤列表搜索
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Reacts to the first customfilter entry on useorg.id whose value list is not empty, and
        // uses its first value. The same org as the cached one changes nothing. A new org is
        // cached first, so getComData builds the create-org and parent-org sets from it. Then the
        // combo and the tree are rebuilt.
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        // 筛选面板Key：customfilter
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        String orgId = null;
        Set<String> standardIds = null;
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            // 筛选字段：useorg
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }
            orgId = String.valueOf(orgIds.get(0));

            String createOrg = getPageCache().get(PGCACHE_CREATEORG);
            if (orgId.equals(createOrg)) {
                return;
            }
            getPageCache().put(PGCACHE_CREATEORG, orgId);
            List<Map<String, Object>> standardLists = getComData();
            setComboEdit(standardLists);
            String groupStandard = "";
            if (standardLists != null && standardLists.size() > 0) {
                standardIds = new HashSet<>(standardLists.size());
                for (Map<String, Object> standardMap : standardLists) {
                    standardIds.add(standardMap.get(PROP_ID).toString());
                }
            }
            // An org with no standards gets a blank combo value, which genRefreshFilter turns into
            // an empty list. This path returns before the search caches are cleared.
            if (standardIds == null || standardIds.size() == 0) {
                // 切换分类标准
                TreeView treeView = getTreeListView().getTreeView();
                TreeNode root = getTreeModel().createRootNode();
                if (root == null) {
                    treeListView.refreshTreeView();
                } else {
                    treeListView.getTreeView().deleteAllNodes();
                    treeView.addNode(root);
                    getModel().setValue(PROP_STANDARDLST, "");
                    treeView.treeNodeClick("", root.getId());
                }
                return;
            }

            // The first element of a HashSet is whichever one its iteration order yields first.
            if (!standardIds.contains(DEFGROUPSTANDARD)) {
                groupStandard = standardIds.iterator().next();
            }
            if (!StringUtils.isBlank(groupStandard)) {
                getModel().setValue(PROP_STANDARDLST, groupStandard);
            } else {
                getModel().setValue(PROP_STANDARDLST, DEFGROUPSTANDARD);
            }
            // 切换分类标准
            TreeView treeView = getTreeListView().getTreeView();
            TreeNode root = getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            } else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            clearPageCache();
            // Only the first useorg filter is handled.
            break;
        }
    }

    /**
     * Removes the four page-id keys that search() uses, so the next search runs a fresh query
     * starting at index 0.
     */
    private void clearPageCache() {
        String searchNodesCacheKey = getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = getView().getPageId() + "_oldSearchText";
        // 第几条缓存
        String searchIndexCacheKey = getView().getPageId() + "_searchIndex";
        // 清空缓存
        getPageCache().remove(searchNodesCacheKey);
        getPageCache().remove(matchNodesCacheKey);
        getPageCache().remove(oldSearchTextCacheKey);
        getPageCache().remove(searchIndexCacheKey);

    }

}
