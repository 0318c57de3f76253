/*
 * Runs the calendar settings screen, which shows a tree of organization, workshop and work-center
 * nodes, an embedded child form of type mpdm_calendarset, and a work-calendar control for marking
 * days. On creation it syncs the tree table if it is empty, builds the tree, and opens a
 * placeholder child page. Clicking a node caches its id and reopens the child page for that node.
 * Marking a day writes a row into the child's dateentry and records it in the page cache, so year
 * switching can overlay the marks. The node id, calendar id, child page id, marked dates and
 * search progress are kept in the page cache because each request gets a fresh plugin instance.
 */
package kd.bd.mpdm.formplugin.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.calendar.SyncOrgDataToTreeBusiness;
import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 日历设置界面插件
 */
public class CalendarSettingFromPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener {

    /**
     * 组织树形列表控件标识
     */
    private static final String KEY_TREEVIEW = "treeview";
    /**
     * 查找工具栏
     */
    private static final String KEY_BAR = "toolbarap";
    /**
     * 查询输入框查询框
     */
    private static final String KEY_SEARCH = "searchap";
    /**
     * Resource project name passed to every ResManager.loadKDString call here, so that localized
     * texts resolve against this project.
     */
    private static final String APPPARAM = "bd-mpdm-formplugin";
    // 根节点缓存Key
    private static final String CACHEKEY_ROOTNODE = "rootnode";
    // 最大层级
    private static final int MAX_LEVEL = 50;
    // 缓存日历ID
    private static final String CACHEKEY_CALCENDARID = "cachecalendarid";
    // 当前组织节点ID缓存KEY
    private static final String CACHEKEY_CURRENTNODEID = "cachecurrentnodeid";
    // 缓存日历中标注的日期
    private static final String CACHEKEY_CALCENDARDTENTRY = "cachecalendardateentry";
    // 子页面
    private static final String CACHEKEY_CHILDPAGEID = "cachechildPageId";
    // 刷新年月的工作日历视图
    private static final String OP_UPDATEWORKCALENDARVIEW = "updateworkcalendarview";
    // 刷新数据
    private static final String OP_REFRESHDATA = "refreshdata";
    /**
     * 保存按钮操作
     */
    private static final String OP_SAVEDATA = "savedata";
    /**
     * 新增组织数据操作
     */
    private static final String OP_NEWORGDATA = "neworgdata";
    /**
     * 组织结构同步操作
     */
    private static final String OP_SYNCORGDATA = "syncorgdata";
    /**
     * 删除组织数据操作
     */
    private static final String OP_DELETEORGDATA = "deleteorgdata";

    private static final Log log = LogFactory.getLog(CalendarSettingFromPlugin.class);

    /**
     * Wires the toolbar, tree clicks, the search box and clicks on named controls to this plugin;
     * the preyear and nextyear keys are the ones handled in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_BAR);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        this.addClickListeners("setdefoultworkcalendar", "setworkcalendar", "preyear", "nextyear");

    }

    /**
     * The order matters: the tree table is filled first if needed, then the tree is built from org
     * data, then the year label is set before the child page opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载第一组织树数据
        loadFirstOrgTreeData();
        //初始化树
        this.initTree();
        //设置默认年为当前年
        this.setCurYear(CalendarSettingUtils.getCurrentYear());
        // "A-1" parses as type "A" and id -1 through getNodeDataType and getNodeDataId, so a child
        // page with no stored setting opens and setPermissOrgData falls back to the current
        // request org.
        this.showChildPage("A-1", false, true);
        // openChildSetPage enables savedata because -1 is not 0, so it is switched off again here
        // until a real node is chosen.
        this.getView().setEnable(Boolean.FALSE, "savedata");
    }

    /**
     * 加载第一次组织树结构数据
     */
    public void loadFirstOrgTreeData() {
        // mpdm_org_workcenter_tree
        boolean isExistsData = QueryServiceHelper.exists("mpdm_org_workcenter_tree", new QFilter[]{new QFilter("id", ">", 0L)});
        // 查询树表不存在数据，就同步数据到树
        if (!isExistsData) syncOrgTreeData();
    }

    /**
     * 获取工作日曆控件
     *
     * @return
     */
    private WorkCalendar getWorkCalendar() {
        return (WorkCalendar) this.getView().getControl("workcalendarap");
    }

    /**
     * 获取树形控件
     *
     * @return
     */
    private TreeView getTreeView() {
        return this.getControl(KEY_TREEVIEW);
    }

    /**
     * Used when no org data exists, so the tree still shows one collapsed root with id "0" and an
     * empty child list instead of staying blank.
     */
    private void buildNullRootNode() {
        TreeView treeView = getTreeView();
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "CalendarSettingFromPlugin_01", APPPARAM));
        treeView.setRootVisible(true);
        rootNode.setIsOpened(false);
        rootNode.setChildren(new ArrayList<>());
        treeView.addNode(rootNode);
    }

    /**
     * Finds the tree parent of an org row. For type "A" rows whose direct parent is not among the
     * loaded orgs, it climbs the ancestor chain through SyncOrgDataToTreeBusiness.getParentOrgId
     * until a loaded ancestor turns up or the id drops to 0 or below. Other types use only the
     * direct lookup, and null is returned when nothing matches.
     */
    private DynamicObject getLastParentOrg(Map<Long, DynamicObject> orgMaps, DynamicObject orgData) {
        Long parentId = orgData.getLong("parent");
        DynamicObject parentOrgData = orgMaps.get(parentId);
        if ("A".equals(orgData.getString("type")) && parentOrgData == null) {
            Long currentParentId = parentId;
            // For example, if parent 30 is missing and its ancestor 20 is loaded, the loop moves
            // from 30 to 20 and stops there. If no ancestor is loaded, it ends once getParentOrgId
            // yields an id of 0 or less.
            while (currentParentId > 0 && parentOrgData == null) {
                currentParentId = SyncOrgDataToTreeBusiness.getParentOrgId(currentParentId);
                parentOrgData = orgMaps.get(currentParentId);
            }
        }
        return parentOrgData;
    }


    /**
     * 组织树控件初始化生成树数据
     */
    private void initTree() {
        // Clears the cached root first, so that search sees no root if this build finds none.
        this.setRootNode(null);
        //树控件，单选
        TreeView treeView = this.getTreeView();
        treeView.setMulti(false);
        // 查询组织信息
        DynamicObjectCollection orgDatas = CalendarSettingUtils.getOrgDatas(this.getView().getFormShowParameter().getAppId());
        // With no org rows a placeholder root is built and the rest is skipped, which leaves the
        // cached root empty.
        int size = orgDatas.size();
        if (size == 0) {
            this.buildNullRootNode();
            return;
        }
        Map<Long, DynamicObject> orgMaps = CalendarSettingUtils.buildKeyMap(orgDatas);
        List<TreeNode> nodes = new ArrayList<>(size);
        // Nodes are indexed by their id key as they are created, so a later row can attach itself
        // to a parent built earlier.
        Map<String, TreeNode> cacheNodeMap = new HashMap<>(128);
        TreeNode rootNode = null;
        for (DynamicObject orgData : orgDatas) {
            String name = orgData.getString("name");
            String rootId = CalendarSettingUtils.getIdKeysByOrgData(orgData);
            // 找到上级组织
            DynamicObject parentOrgData = getLastParentOrg(orgMaps, orgData);
            String parentRootId = CalendarSettingUtils.getIdKeysByOrgData(parentOrgData);
            // 缓存
            TreeNode node = new TreeNode(parentRootId, rootId, name);
            cacheNodeMap.put(rootId, node);
            // 找父节点
            TreeNode parentNode = cacheNodeMap.get(parentRootId);
            // The parent's child list is filled only when the parent row came earlier in orgDatas;
            // a child that precedes its parent keeps just its parentid reference in the flat list.
            if (parentNode != null) {
                List<TreeNode> childList = parentNode.getChildren();
                if (childList == null) {
                    childList = new ArrayList<>(16);
                }
                childList.add(node);
                parentNode.setChildren(childList);
            }
            // Type "B" and type "C" nodes each get their own text color, while other types keep
            // the default.
            String type = orgData.getString("type");
            if ("B".equals(type)) {
                node.setColor("#1BA854");
            } else if ("C".equals(type)) {
                node.setColor("#FF991C");
            }
            nodes.add(node);
            // A node whose parent key is empty is treated as the root and opened. If several such
            // rows exist, the last one becomes the cached root.
            if (StringUtils.isEmpty(parentRootId)) {
                node.setIsOpened(true);
                rootNode = node;
            }
        }
        // The root is serialized only after the loop, so the cached JSON carries the whole subtree
        // that search walks.
        if (rootNode != null) {
            this.setRootNode(rootNode);
        }
        treeView.setRootVisible(true);
        treeView.addNodes(nodes);
    }

    /**
     * 设置根节点数据
     *
     * @param treeNode
     */
    private void setRootNode(TreeNode treeNode) {
        // A null root is stored as an empty string, which getRootNode turns back into null.
        String str = treeNode == null ? "" : SerializationUtils.toJsonString(treeNode);
        this.getPageCache().put(CACHEKEY_ROOTNODE, str);
    }

    private TreeNode getRootNode() {
        // Rebuilds the root node from its JSON in the page cache, because tree nodes do not
        // survive between requests otherwise.
        String str = this.getPageCache().get(CACHEKEY_ROOTNODE);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, TreeNode.class);
    }

    /**
     * 检查是否已选生产日历数据
     *
     * @return
     */
    private boolean chekHasSelectCalendar(Long id) {
        // Rejects the action with a tip when CalendarSettingUtils.isNullLong reports the cached
        // calendar id as empty. The id itself comes from getCalendarId, which yields 0 when
        // nothing is cached.
        if (CalendarSettingUtils.isNullLong(id)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择工作日历，不允许操作。", "CalendarSettingFromPlugin_04", APPPARAM));
            return false;
        }
        return true;
    }

    /**
     * 检查是否存在子页面缓存ID
     *
     * @return
     */
    private boolean chekHasChildPageId() {
        // The child page id is required before year switching or marking, since both read or
        // update the child form.
        if (CalendarSettingUtils.isBlank(this.getChildPageId())) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到日历设置子页面，不允许操作。", "CalendarSettingFromPlugin_11", APPPARAM));
            return false;
        }
        return true;
    }


    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String opKey = c.getKey();
        // For the year buttons, the target year is derived from the model's year field and is only
        // reached when that value passes the digit check.
        if (opKey.toLowerCase().startsWith("preyear") || opKey.toLowerCase().startsWith("nextyear")) {
            Object yearValue = this.getModel().getValue("year");
            if (CalendarSettingUtils.isDiagitObject(yearValue)) {
                int year = Integer.parseInt(yearValue.toString());
                //生产日历
                Long calendarId = this.getCalendarId();
                if (!(this.chekHasSelectCalendar(calendarId) && this.chekHasChildPageId())) {
                    return;
                }
                // For example, a shown year Y becomes Y-1 for a key starting with preyear and Y+1
                // for nextyear; the comparison is case-insensitive.
                int toyear = c.getKey().toLowerCase().startsWith("preyear") ? year - 1 : year + 1;
                //获取生产日历
                DynamicObject calendar = CalendarSettingUtils.getCalendarData(calendarId, this.getWorkCalendarSelectProperties());
                // 检验是否标注了需要查询的年工作日
                if (CalendarSettingUtils.isSetCalendarAtYear(calendarId, toyear)) {
                    List<Map<String, String>> dateList = this.loadCalendarData(toyear, calendar);
                    // The calendar is redrawn for the whole target year, with the calendar's
                    // createorg as the data org and marks from the page cache laid over the stored
                    // day types.
                    this.setWorkCalendarData(calendarId, DateUtils.getYearFirstDate(toyear), DateUtils.getYearLastDate(toyear), (Long) calendar.getDynamicObject("createorg").getPkValue(), toyear, dateList);
                } else {
                    //提示未设置工作日历
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("生产日历“%1$s”未设置%2$s年的工作日历。", "CalendarSettingFromPlugin_05", APPPARAM), calendar.getString("name"), toyear));
                }
            }
        } else if (c.equals(this.getControl("workcalendarap"))) {
            //标注日历
            Long calendarId = this.getCalendarId();
            // A click on the work-calendar control itself is treated as marking the selected days,
            // under the same calendar and child-page checks as the year buttons.
            if (!(this.chekHasSelectCalendar(calendarId) && this.chekHasChildPageId())) {
                return;
            }
            this.markWorkCalendar();
        }
    }

    /**
     * Returns the focused node id from the tree state, or an empty string when there is no state.
     */
    private String getTreeNodeId() {
        TreeView treeView = this.getTreeView();
        TreeView.TreeState treeState = treeView.getTreeState();
        return treeState == null ? "" : treeState.getFocusNodeId();
    }

    private String getTreeNodeName() {
        TreeView treeView = this.getTreeView();
        TreeView.TreeState treeState = treeView.getTreeState();
        // Each null step along the focus node chain yields an empty name, so the messages built
        // from it never show "null".
        return treeState == null || treeState.getFocusNode() == null || treeState.getFocusNode().get("text") == null ? "" : treeState.getFocusNode().get("text").toString();
    }

    /**
     * 校验增加操作数据
     *
     * @return
     */
    private boolean checkAddNodeData() {
        // Adding is allowed only under a focused type "A" node whose tree row still exists. A
        // blank selection is rejected first, so the id parse only runs on a real id.
        String nodeId = this.getTreeNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织节点。", "CalendarSettingFromPlugin_13", APPPARAM));
            return false;
        }
        String nodeName = this.getTreeNodeName();
        String type = getNodeDataType(nodeId);
        if (!"A".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("只允许对类型为“组织”的节点进行新增下层组织节点操作。", "CalendarSettingFromPlugin_17", APPPARAM));
            return false;
        }
        Long orgId = getNodeDataId(nodeId);
        // This guards against another session having deleted the tree row while this tree stayed
        // loaded.
        DynamicObject orgTree = CalendarSettingUtils.getOrgAndWcTreeId(orgId, "A");
        if (orgTree == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前节点树“%1$s”已经被删除，请退出界面重新进入。", "CalendarSettingFromPlugin_19", APPPARAM), nodeName));
            return false;
        }
        return true;
    }

    /**
     * 校验删除操作数据
     */
    private boolean checkDeleteTreeNodeData() {
        // A node can be deleted only when it is focused, is of type A, B or C, still has a tree
        // row, was added by hand, has no child rows and has no calendar setting. The checks run in
        // that order and stop at the first failure.
        String nodeId = this.getTreeNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的组织节点。", "CalendarSettingFromPlugin_23", APPPARAM));
            return false;
        }
        String nodeName = this.getTreeNodeName();
        Long nodeDataId = this.getNodeDataId(nodeId);
        String type = getNodeDataType(nodeId);
        if (!"A".equals(type) && !"B".equals(type) && !"C".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("只允许对类型为“组织、车间、工作中心”的节点进行删除操作。", "CalendarSettingFromPlugin_24", APPPARAM));
            return false;
        }
        DynamicObject orgTree = CalendarSettingUtils.getOrgAndWcTreeId(nodeDataId, type);
        if (orgTree == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前节点树“%1$s”已经被删除，请退出界面重新进入。", "CalendarSettingFromPlugin_19", APPPARAM), nodeName));
            return false;
        }
        // 手工新增的 可以删除
        if (orgTree.getBoolean("issyncdata")) {
            // Rows flagged issyncdata came from the org sync and are rejected here, so only
            // hand-added rows pass.
            this.getView().showTipNotification(ResManager.loadKDString("只允许对手工新增的节点进行删除操作。", "CalendarSettingFromPlugin_29", APPPARAM));
            return false;
        }
        // 是否有下级节点
        if (CalendarSettingUtils.checkHasNextNode(orgTree.getLong("id"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前节点树“%1$s”存在下级节点，不允许删除。", "CalendarSettingFromPlugin_21", APPPARAM), nodeName));
            return false;
        }
        // 是否有日历设置
        if (CalendarSettingUtils.checkHasSetData(nodeDataId, type)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前节点树“%1$s”已经创建日历个性化设置，不允许删除。", "CalendarSettingFromPlugin_22", APPPARAM), nodeName));
            return false;
        }
        return true;
    }

    /**
     * 显示组织树设置新增
     *
     * @param parentOrgId
     */
    private void showOrgTreeSetAddNewForm(Long parentOrgId, Long parentId) {
        // Opens the tree-row form modally in add mode. Its close callback uses the entity key as
        // action id, which closedCallBack matches to decide on a refresh.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("mpdm_org_workcenter_tree");//组织与工作中心动态树设置
        showParameter.setCloseCallBack(new CloseCallBack(this, "mpdm_org_workcenter_tree"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCaption(ResManager.loadKDString("新增日历组织", "CalendarSettingFromPlugin_30", APPPARAM));
        // parentId is the tree row id of the selected node and parentOrgId is its org id, both
        // taken in afterDoOperation from the focused node.
        showParameter.getCustomParams().put("parentId", parentId);
        showParameter.getCustomParams().put("parentOrgId", parentOrgId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The tree is rebuilt only when the modal returned data, so cancelling the add form leaves
        // the tree as it was.
        String actionId = event.getActionId();
        if ("mpdm_org_workcenter_tree".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                this.refreshTree();
            }
        }
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        TreeView treeView = this.getTreeView();
        // All client nodes are removed before initTree adds them again, so the rebuilt nodes do
        // not stack on top of the old ones.
        treeView.deleteAllNodes();
        this.initTree();
    }

    /**
     * 标注日历
     */
    private void markWorkCalendar() {
        // Checks run in this order: the selected range must validate, date type "2" is refused
        // with the half-working-day message, and the calendar row must still exist. Only then is
        // the mark recorded.
        WorkCalendar workCalendar = this.getWorkCalendar();
        //生产日历id
        Long calendarId = this.getCalendarId();
        List<String> dateList = workCalendar.getDateList();
        if (!markDateValidate(dateList)) {
            return;
        }
        if ("2".equals(workCalendar.getDateType())) {
            this.getView().showTipNotification(ResManager.loadKDString("不能标注半工作日。", "CalendarSettingFromPlugin_10", APPPARAM));
            return;
        }
        //检验生产日历是否存在
        QFilter calendarid = new QFilter("id", "=", calendarId);
        QFilter[] qfilters = {calendarid};
        // The existence check reads the database, so a calendar deleted since the page loaded is
        // reported instead of being written into the child entry.
        if (!QueryServiceHelper.exists("mpdm_calendar", qfilters)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("生产日历ID“%1$s”已不存在，请刷新数据后重试。", "CalendarSettingFromPlugin_09", APPPARAM), calendarId));
            return;
        }
        String dateType = workCalendar.getDateType();
        this.recordMarkCalendar(dateList, dateType, calendarId, workCalendar);
    }

    /**
     * 记录标注的日期到缓存
     *
     * @param dateList
     * @param dateType
     */
    private void recordMarkCalendar(List<String> dateList, String dateType, Long calendarId, WorkCalendar workCalendar) {
        // Only the first selected date is written to the child entry, while the calendar control
        // receives the whole selection. The child view must still be reachable through the cached
        // page id.
        String dateStr = dateList.get(0);
        String childPageId = this.getChildPageId();
        IFormView childView = this.getView().getView(childPageId);
        if (childView == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("子页面ID“%1$s”已失效，请退出重试。", "CalendarSettingFromPlugin_12", APPPARAM), childPageId));
            return;
        }
        // Entry dates are compared as yyyy-MM-dd strings, so a stored time of day does not stop a
        // row from matching.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            //转换成日期
            Date date = dateFormat.parse(dateStr);
            IDataModel childModel = childView.getModel();
            Long userId = RequestContext.get().getCurrUserId();
            Date currentDate = new Date();
            DynamicObjectCollection coll = childModel.getEntryEntity("dateentry");
            boolean isFind = false;
            // An existing row for the same date is updated in place with the new type, calendar,
            // modify time and user, so one date never gets two rows from this path.
            if (!coll.isEmpty()) {
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject dy = coll.get(i);
                    Date workdate = dy.getDate("workdate");
                    if (workdate != null && dateFormat.format(workdate).equals(dateStr)) {
                        childModel.setValue("datetype", dateType, i);
                        childModel.setValue("entrycalendar", calendarId, i);
                        childModel.setValue("entrymodifydate", currentDate, i);
                        childModel.setValue("entrymodifyer", userId, i);
                        isFind = true;
                        break;
                    }
                }
            }
            if (!isFind) {
                childModel.batchCreateNewEntryRow("dateentry", 1);
                // The new row's index is taken as the last index of the entry collection after the
                // single-row append.
                int rowIndex = coll.size() - 1;
                childModel.setValue("datetype", dateType, rowIndex);
                childModel.setValue("workdate", date, rowIndex);
                childModel.setValue("entrycalendar", calendarId, rowIndex);
                childModel.setValue("entrymodifydate", currentDate, rowIndex);
                childModel.setValue("entrymodifyer", userId, rowIndex);
            }
            //刷新子页面
            childView.updateView("dateentry");
            // updateView refreshes the child's entry grid, and sendFormAction pushes the child's
            // pending client actions through this parent view.
            this.getView().sendFormAction(childView);

            // 更新控件
            Map<String, String> markDateMap = this.getCalendarMarkDateMap();
            // The mark is also kept in the page cache map, keyed by the date string, so
            // loadCalendarData shows it when the year is switched later.
            markDateMap.put(dateStr, dateType);
            this.setCalendarMarkDateMap(markDateMap);
            // The calendar control is told the new type for the whole selection, so the display
            // matches what was marked.
            workCalendar.setDateTypeCallBack(dateList, dateType);
        } catch (ParseException e) {
            log.error(e);
        }
    }

    /**
     * 取组织生产日历有效期间
     * 日历日期范围是否在组织有效期间
     *
     * @param dateList
     */
    private boolean markDateValidate(List<String> dateList) {
        // A null or empty selection fails at once without a message. Otherwise the first and last
        // selected dates are checked against today and against the validity period held in the
        // model.
        if (dateList == null || dateList.isEmpty()) return false;
        boolean isSucess = true;
        String startDateStr = dateList.get(0);
        Date today = DateUtils.getStartOfDay(new Date());
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        try {
            // The first date is compared with the start of today, so marking today itself is
            // allowed while any earlier day is refused.
            Date startDate = SDF.parse(startDateStr);
            //开始时间 比当前时间 小则返回。
            if (today.getTime() > startDate.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("不能标注当前日期之前的日历。", "CalendarSettingFromPlugin_06", APPPARAM));
                isSucess = false;
                return isSucess;
            }
            String endDateStr = dateList.get(dateList.size() - 1);
            Date endDate = SDF.parse(endDateStr);
            // startvaliddate and endvaliddate are filled by setWorkCalendarData from the first and
            // last loaded calendar days. They stay empty until a calendar with days has been
            // shown.
            Date startvaliddate = (Date) this.getModel().getValue("startvaliddate");
            Date endvaliddate = (Date) this.getModel().getValue("endvaliddate");
            if (startvaliddate == null || endvaliddate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("获取当前组织工作日历的有效期间失败，请重新保存工作日历。", "CalendarSettingFromPlugin_07", APPPARAM));
                isSucess = false;
                return isSucess;
            }
            // The selection must lie inside the period. For example, with days loaded from the 2nd
            // to the 30th, a selection starting on the 1st is refused.
            if (startvaliddate.getTime() > startDate.getTime() || endvaliddate.getTime() < endDate.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。", "CalendarSettingFromPlugin_08", APPPARAM));
                isSucess = false;
                return isSucess;
            }
        } catch (ParseException e) {
            log.error(e);
        }
        return isSucess;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Each Enter with the same text focuses the next match. Changed text, or an empty match
        // cache, restarts the search from the cached root. Nothing happens when no root has been
        // cached.
        String searchText = evt.getText();
        TreeNode rootNode = this.getRootNode();
        if (rootNode == null) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String pageId = this.getView().getPageId();
        // The cache keys are prefixed with the page id, so several search states can share one
        // page cache without clashing.
        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String searchIndexCacheKey = pageId + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        List<TreeNode> treeNodes;
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // Matches are recomputed up to MAX_LEVEL levels deep when the text differs from the
        // previous search or no match list is cached, and the cursor resets to 0.
        if ((null != oldSearchText && !oldSearchText.equals(searchText)) || CalendarSettingUtils.isBlank(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, MAX_LEVEL);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // For a repeated search, the search-node list is preferred and the match list is only
            // a fallback.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (CalendarSettingUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // An empty result is recomputed and cached again, the cursor resets, and the user is told
        // nothing was found.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, MAX_LEVEL);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            //提示 already search complete nothing
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {
            TreeView treeView = this.getTreeView();
            // The cursor walks the matches one per Enter. For example, with 3 matches the cursor
            // goes 0, 1, 2, 3; at 3 the "search complete" tip shows and the cursor returns to 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // The match is clicked, its parent expanded and the node focused, so treeNodeClick
                // also reopens that node's child page.
                if (indexCache < treeNodes.size()) {
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(getMsgColsTreeSelectComplete());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // When no cursor is stored, the first match is shown and the cursor is stored as
                // 0, so the next Enter shows that same match again.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The current list is written back so the next Enter reads the same matches.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 没有搜索项
     *
     * @return
     */
    private String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索,没有找到搜索项。", "CalendarSettingFromPlugin_02", APPPARAM);
    }

    /**
     * 完成搜索
     *
     * @return
     */
    private String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索。", "CalendarSettingFromPlugin_03", APPPARAM);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // A null node id is treated as an empty string, so it can be compared with the cached id.
        String currNodeId = (String) evt.getNodeId();
        currNodeId = (currNodeId == null ? "" : currNodeId);
        // Clicking the node already shown is ignored, which avoids reopening the child page and
        // re-running the unsaved-change prompt.
        if (currNodeId.equals(this.getCurrentTreeNodeId())) {
            return;
        }
        // The id is cached before showChildPage so that the confirm callback can reopen this node
        // after the save prompt.
        this.setCurrentTreeNodeId(currNodeId);
        this.showChildPage(currNodeId, true, true);
    }

    /**
     * Sets permissorg from the node: work centers and workshops use their createorg, other types
     * use the org itself, and ids of null, 0 or -1 fall back to the request's current org.
     */
    private void setPermissOrgData(Long nodeId, String type) {
        DynamicObject createOrg = null;
        // The placeholder ids 0 and -1 have no data row, so no lookup is made for them.
        if (nodeId == null || nodeId.equals(0L) || nodeId.equals(-1L)) {
            //没有id
        } else if ("C".equals(type)) {
            DynamicObject workCenter = CalendarSettingUtils.getWorkCenter(nodeId);
            createOrg = workCenter.getDynamicObject("createorg");
        } else if ("B".equals(type)) {
            DynamicObject workShop = CalendarSettingUtils.getWorkShop(nodeId);
            createOrg = workShop.getDynamicObject("createorg");
        } else {
            createOrg = CalendarSettingUtils.getOrg(nodeId);
        }
        // This fallback also covers a lookup that returns no createorg, so permissorg is only
        // empty if the current-org lookup fails too.
        if (createOrg == null) {
            createOrg = OrgQueryHelper.getDataCacheByID(RequestContext.get().getOrgId());
        }
        this.getModel().setValue("permissorg", createOrg);
    }

    private String getCurrentTreeNodeId() {
        // A missing value is returned as an empty string, so comparisons in treeNodeClick need no
        // null check.
        String value = this.getView().getPageCache().get(CACHEKEY_CURRENTNODEID);
        return value == null ? "" : value;
    }

    private void setCurrentTreeNodeId(String nodeids) {
        this.getView().getPageCache().put(CACHEKEY_CURRENTNODEID, nodeids);
    }

    private String getChildPageId() {
        return this.getView().getPageCache().get(CACHEKEY_CHILDPAGEID);
    }

    /**
     * An empty map comes back when nothing is cached. The map is keyed by yyyy-MM-dd date strings
     * and holds date types as its values.
     */
    private Map<String, String> getCalendarMarkDateMap() {
        String str = this.getView().getPageCache().get(CACHEKEY_CALCENDARDTENTRY);
        return CalendarSettingUtils.isBlank(str) ? new HashMap<>(16) : SerializationUtils.fromJsonString(str, Map.class);
    }

    private void setCalendarMarkDateMap(Map<String, String> cacheMap) {
        this.getView().getPageCache().put(CACHEKEY_CALCENDARDTENTRY, SerializationUtils.toJsonString(cacheMap));
    }

    /**
     * Node ids are a one-letter type followed by the numeric id. For example "B123" gives 123,
     * while null, "" or a bare letter gives 0.
     */
    private Long getNodeDataId(String nodeId) {
        if (nodeId == null || "".equals(nodeId) || "".equals(nodeId.substring(1))) {
            return 0L;
        }
        return Long.parseLong(nodeId.substring(1));
    }

    /**
     * For example, "C45" gives "C", while a null or empty id counts as type "A".
     */
    private String getNodeDataType(String nodeId) {
        if (nodeId == null || "".equals(nodeId)) {
            return "A";
        }
        return nodeId.substring(0, 1);
    }

    /**
     * Before replacing the child page it checks for unsaved edits. A dirty child, with checkChange
     * true and save permission, raises a Yes/No prompt and stops here; confirmCallBack then calls
     * back with checkChange false.
     */
    public void showChildPage(String nodeIds, boolean checkChange, boolean isCheckLock) {
        String oldChildPageId = this.getChildPageId();
        if (null != oldChildPageId && !"".equals(oldChildPageId)) {
            IFormView childView = this.getView().getView(oldChildPageId);
            if (childView != null) {
                // Without save permission on permissorg the prompt is skipped and the edits are
                // dropped when the child closes.
                if (checkChange && childView.getModel().getDataChanged() && this.checkHasSavePermissItem()) {
                    //提示变化
                    ConfirmCallBackListener listener = new ConfirmCallBackListener("showChildPage", this);
                    String msg = ResManager.loadKDString("您还没有保存数据，是否先进行保存？", "CalendarSettingFromPlugin_28", APPPARAM);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                    return;
                }
                // The old child is closed before the new one opens, so only one settings page
                // lives in the container.
                childView.close();
            }
        }
        this.openChildSetPage(nodeIds, isCheckLock);
    }

    // 检查当前组织是否有保存权限
    public boolean checkHasSavePermissItem() {
        // Returns false only when permissorg is set and the user neither holds the permission on
        // all orgs nor on that org for mpdm_calendar_setting. A null permissorg counts as
        // permitted.
        DynamicObject org = (DynamicObject) this.getModel().getValue("permissorg");
        if (org != null) {
            RequestContext requestContext = RequestContext.get();
            long userID = requestContext.getCurrUserId();
            // "basedata" is the app used when the form was opened without an app id.
            String appId = "basedata";
            IFormView view = this.getView();
            if (view.getFormShowParameter() != null && !StringUtils.isEmpty(view.getFormShowParameter().getAppId())) {
                appId = view.getFormShowParameter().getAppId();
            }
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, BizAppServiceHelp.getAppIdByAppNumber(appId), "mpdm_calendar_setting", "0=KX5+QVF5+R");
            // The permitted org ids are compared with the org's primary key taken as a Long.
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains((Long) org.getPkValue())) {
                return Boolean.FALSE;
            }
        }
        return true;
    }

    // 打开子页面
    public void openChildSetPage(String nodeIds, boolean isCheckLock) {
        // Opens the child in edit mode when the node has a stored setting, and in add mode with
        // the node id as a custom parameter when it does not. savedata is enabled only for a
        // nonzero node id.
        Long nodeId = getNodeDataId(nodeIds);
        String type = getNodeDataType(nodeIds);
        Long setId = CalendarSettingUtils.getCalendarSetId(nodeId, type);
        boolean isNullSetId = CalendarSettingUtils.isNullLong(setId);
        this.getView().setEnable(Boolean.valueOf(!nodeId.equals(0L)), OP_SAVEDATA);
        // An existing setting under a modify lock keeps the page viewable but disables savedata.
        // refreshData passes isCheckLock false to skip this check.
        if (!isNullSetId && isCheckLock) {
            List<String> ids = new ArrayList<>(16);
            ids.add(String.valueOf(setId));
            if (!BomUtils.checkEntityIsLock(ids, "mpdm_calendarset", "modify").isEmpty()) {
                String nodeName = this.getTreeNodeName();
                String msg = String.format(ResManager.loadKDString("节点“%1$s”对应的日历设置已被锁定。", "CalendarSettingFromPlugin_31", APPPARAM), nodeName);
                this.getView().showTipNotification(msg);
                this.getView().setEnable(Boolean.FALSE, OP_SAVEDATA);
            }
        }
        // Marks, the calendar id and the child page id belong to the previous child, so they are
        // dropped before the new child opens.
        this.clearCachePageValue();
        //显示子页面
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mpdm_calendarset");
        // The status follows the setting lookup, so the child loads the stored row by pkId or
        // starts a new one for the given nodeId and nodetype.
        formShowParameter.setStatus(isNullSetId ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer); //在容器里打开
        formShowParameter.getOpenStyle().setTargetKey("flexchild"); //主页面容器FlexPanelAp的key值
        formShowParameter.setCustomParam("nodetype", type);
        if (!isNullSetId) {
            formShowParameter.setPkId(setId);
        } else {
            //子页面缓存值
            formShowParameter.setCustomParam("nodeId", nodeId);
        }
        this.getView().showForm(formShowParameter);
        // permissorg is set after the child is requested, so the save-permission check for the
        // next node switch uses this node's org.
        this.setPermissOrgData(nodeId, type);
    }

    public void showOrgAndWcSet() {
        // Opens the tree-row entity as a list in a new main tab.
        ListShowParameter showParam = new ListShowParameter();
        showParam.setBillFormId("mpdm_org_workcenter_tree");
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParam);
    }

    public void clearCachePageValue() {
        // Also run in beforeClosed, so no page-scoped marks or ids outlive this page.
        this.getView().getPageCache().remove(CACHEKEY_CALCENDARDTENTRY);
        this.getView().getPageCache().remove(CACHEKEY_CALCENDARID);
        this.getView().getPageCache().remove(CACHEKEY_CHILDPAGEID);
    }

    public Long getCalendarId() {
        // A blank cache gives 0, which chekHasSelectCalendar then rejects.
        String cacheid = this.getView().getPageCache().get(CACHEKEY_CALCENDARID);
        return CalendarSettingUtils.isBlank(cacheid) ? Long.valueOf(0) : Long.parseLong(cacheid);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the page-scoped calendar state before the form closes.
        super.beforeClosed(e);
        this.clearCachePageValue();
    }

    // 直接更新基本信息
    public void updateChildViewBaseInfo() {
        // Refreshes the view stored under the "childPageId" page-cache key and forwards its client
        // actions through this view.
        String childPageId = this.getPageCache().get("childPageId");
        IFormView childView = this.getView().getView(childPageId);
        childView.updateView();
        this.getView().sendFormAction(childView);
    }

    /**
     * 操作按钮事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Refreshes the calendar view; for savedata, neworgdata and deleteorgdata it validates
        // before the operation runs; syncorgdata is always cancelled in favour of a confirm
        // prompt.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_UPDATEWORKCALENDARVIEW.equals(operateKey)) {
            //刷新工作日历展示
            this.updateWorkCalendarView();
        } else if (OP_SAVEDATA.equals(operateKey)) {
            boolean checkResult = this.checkSaveData();
            if (!checkResult) {
                args.setCancel(true);
                return;
            }
        } else if (OP_DELETEORGDATA.equals(operateKey)) {
            // Deleting takes two passes: the first validates, prompts and cancels, and the
            // re-invoked operation carries the afterconfirm variable and passes straight through
            // to afterDoOperation.
            RefObject<String> afterConfirm = new RefObject();
            boolean tryGetVariableValueResult = operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm);
            // Once the afterconfirm variable is present the validation is not repeated, since it
            // already ran before the prompt.
            if (tryGetVariableValueResult) return;
            boolean checkResult = this.checkDeleteTreeNodeData();
            if (!checkResult) {
                args.setCancel(true);
                return;
            }
            FormOperate source = (FormOperate) args.getSource();
            tryGetVariableValueResult = source.getOption().tryGetVariableValue("afterconfirm", afterConfirm);
            if (!tryGetVariableValueResult) {
                // The prompt uses the operation key as callback id, which confirmCallBack matches
                // to re-invoke the delete.
                ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
                String nodeName = this.getTreeNodeName();
                String msg = String.format(ResManager.loadKDString("您确定要删除所选择的节点“%1$s”吗？", "CalendarSettingFromPlugin_20", APPPARAM), nodeName);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                args.setCancel(true);
            }
        } else if (OP_NEWORGDATA.equals(operateKey)) {
            boolean checkResult = this.checkAddNodeData();
            if (!checkResult) {
                args.setCancel(true);
                return;
            }
        } else if (OP_SYNCORGDATA.equals(operateKey)) {
            //同步组织数据结构
            ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
            // The sync runs only from confirmCallBack after Yes, so cancelling the operation here
            // keeps it from running without confirmation.
            String msg = ResManager.loadKDString("您确定要进行生产组织视图及工作中心、车间等数据的结构树同步吗？", "CalendarSettingFromPlugin_26", APPPARAM);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
            args.setCancel(true);
        }
    }

    /**
     * 操作按钮事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Each follow-up step runs only when there is no operation result or the result succeeded.
        String key = args.getOperateKey();
        // A failed operation stops here, so no save, delete or add form follows it.
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) return;
        if (OP_SAVEDATA.equals(key)) {
            this.saveData();
        }
        if (OP_REFRESHDATA.equals(key)) {
            this.refreshData();
        }
        if (OP_DELETEORGDATA.equals(key)) {
            if (this.deleteTreeNode()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除节点数据成功。", "CalendarSettingFromPlugin_25", APPPARAM));
            }
        }
        if (OP_NEWORGDATA.equals(key)) {
            // The focused node already passed checkAddNodeData in beforeDoOperation, so its tree
            // row is expected to exist when getLong("id") is read.
            String nodeId = this.getTreeNodeId();
            Long orgId = getNodeDataId(nodeId);
            DynamicObject orgTree = CalendarSettingUtils.getOrgAndWcTreeId(orgId, "A");
            this.showOrgTreeSetAddNewForm(orgId, orgTree.getLong("id"));
        }
    }

    /**
     * 确定回调方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Routes the answers to three prompts: delete, sync, and the unsaved-changes prompt from
        // showChildPage.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (OP_DELETEORGDATA.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // The afterconfirm variable marks the re-invoked delete so that beforeDoOperation lets
            // it through without prompting again.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation(callBackId, operateOption);
        }
        if (OP_SYNCORGDATA.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // 执行
            this.syncOrgTreeDataAndShow();
        }
        // Yes saves first and aborts the switch when the save fails; No switches without saving.
        // In both cases the cached current node is reopened with checkChange false, so the prompt
        // does not loop.
        if ("showChildPage".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                if (!this.saveData()) return;
            }
            this.showChildPage(this.getCurrentTreeNodeId(), false, true);
        }
    }

    /**
     * 同步组织树到动态树
     */
    private void syncOrgTreeData() {
        // Runs the org-to-tree sync in SyncOrgDataToTreeBusiness, which fills the tree table.
        SyncOrgDataToTreeBusiness impl = new SyncOrgDataToTreeBusiness();
        impl.syncOrgData();
    }

    /**
     * 同步组织树到树，并刷新界面
     */
    private void syncOrgTreeDataAndShow() {
        // The tree is rebuilt right after the sync so the screen shows the synced rows.
        this.syncOrgTreeData();
        this.refreshTree();
        this.getView().showSuccessNotification(ResManager.loadKDString("同步组织结构树成功。", "CalendarSettingFromPlugin_27", APPPARAM));
    }

    /**
     * 删除树节点子节点数据
     */
    private boolean deleteTreeNode() {
        // Deletes the node's calendar setting, then its tree row, in a new transaction. Any
        // exception marks a rollback and is rethrown, so the tree node is removed from the screen
        // only after both deletes went through.
        String nodeId = this.getTreeNodeId();
        Long nodeDataId = this.getNodeDataId(nodeId);
        String type = this.getNodeDataType(nodeId);
        Long setId = CalendarSettingUtils.getCalendarSetId(nodeDataId, type);
        // requiresNew keeps the two deletes in their own transaction, separate from any
        // transaction the caller has open.
        try (TXHandle required = TX.requiresNew("mmc-mpdm-CalendarSettingFromPlugin-deleteTreeNode")) {
            try {
                // 删除个性化设置
                if (!CalendarSettingUtils.isNullLong(setId)) {
                    DeleteServiceHelper.delete("mpdm_calendarset", new QFilter[]{new QFilter("id", "=", setId)});
                }
                // 删除组织树中数据
                QFilter qf = new QFilter("type", "=", type);
                // The tree row is matched by type plus the id column for that type: workcenter for
                // "C", workshop for "B", org otherwise.
                String fieldNumber = "C".equals(type) ?
                        "workcenter" :
                        ("B".equals(type) ? "workshop" : "org");
                qf.and(new QFilter(fieldNumber, "=", nodeDataId));
                DeleteServiceHelper.delete("mpdm_org_workcenter_tree", new QFilter[]{qf});
            } catch (Exception ex) {
                required.markRollback();
                throw ex;
            }
        }
        // The client node is removed directly rather than rebuilding the whole tree.
        TreeView treeView = this.getTreeView();
        treeView.deleteNode(nodeId);
        return true;
    }

    /**
     * 校验保存数据到子表
     */
    private boolean checkSaveData() {
        // Save is blocked unless a child page id is cached and its view still exists.
        if (!this.chekHasChildPageId()) return false;
        //获取子页面ID
        String childPageId = this.getChildPageId();
        IFormView childView = this.getView().getView(childPageId);
        if (childView == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("子页面ID“%1$s”已失效，请退出重试。", "CalendarSettingFromPlugin_12", APPPARAM), childPageId));
            return false;
        }
        return true;
    }

    /**
     * 保存数据到子表
     */
    private boolean saveData() {
        // A distributed lock keyed by the current node id serializes saves of the same node across
        // sessions. It is released in finally, so the early false return also unlocks.
        String nodeId = this.getCurrentTreeNodeId();
        String lockKeys = "calendarSettngSaveData_" + nodeId;
        DLock lock = DLock.create(lockKeys, lockKeys);
        lock.lock();
        try {
            //获取子页面ID
            String childPageId = this.getChildPageId();
            IFormView childView = this.getView().getView(childPageId);
            // The child's own save operation does the persisting; a failed result is shown as a
            // tip and returned as false to the callers.
            OperationResult saveResult = childView.invokeOperation("save", OperateOption.create());
            if (!saveResult.isSuccess()) {
                String msg = CalendarSettingUtils.getErrorMsg(saveResult);
                this.getView().showTipNotification(msg);
                return false;
            }
            // Client actions from the child's save are pushed through this view so the child shows
            // its saved state.
            this.getView().sendFormAction(childView);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 刷新日历数据
     */
    private boolean refreshData() {
        // Reopens the current node's child page without the unsaved-change prompt or the lock
        // check, and only when a child page id is cached.
        String childPageId = this.getChildPageId();
        if (null != childPageId && !"".equals(childPageId)) {
            this.showChildPage(this.getCurrentTreeNodeId(), false, false);
        }
        return true;
    }

    private void setCurYear(int year) {
        // The model's year and the year label are set together, since the year buttons read the
        // model value while the user sees the label.
        this.getModel().setValue("year", year);
        Label label = (Label) this.getControl("yearshow");
        label.setText(String.valueOf(year));
    }

    /**
     * 更新工作日历的年月
     */
    private void updateWorkCalendarView() {
        //生产日历id
        Long calendarId = this.getCalendarId();
        // The year comes from the calendar's expiringyearfrom field, or from the current year when
        // no calendar is found.
        DynamicObject calendar = CalendarSettingUtils.getCalendarData(calendarId, this.getWorkCalendarSelectProperties());
        // 年，获取生产日历"expiringyearfrom"
        int year = calendar == null ? CalendarSettingUtils.getCurrentYear() : calendar.getInt("expiringyearfrom");
        // With no calendar the control shows an empty year with calendar and org ids of 0.
        if (calendar == null) {
            this.setWorkCalendarData(0L, DateUtils.getYearFirstDate(year), DateUtils.getYearLastDate(year), 0L, year, new ArrayList<>(16));
            return;
        }
        List<Map<String, String>> dateList = this.loadCalendarData(year, calendar);
        this.setWorkCalendarData(calendarId, DateUtils.getYearFirstDate(year), DateUtils.getYearLastDate(year), (Long) calendar.getDynamicObject("createorg").getPkValue(), year, dateList);
    }

    @Override
    public void initialize() {
        // Click events from the work-calendar control are routed to click, which handles them as
        // marking.
        super.initialize();
        WorkCalendar workCalendar = this.getWorkCalendar();
        if (workCalendar != null) {
            workCalendar.addClickListener(this);
        }
    }

    private String getWorkCalendarSelectProperties() {
        // Field list "id,createorg,number,name,expiringyearfrom" used when loading a calendar for
        // display and for the year buttons.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",");
        sb.append("createorg");
        sb.append(",");
        sb.append("number");
        sb.append(",");
        sb.append("name");
        sb.append(",");
        sb.append("expiringyearfrom");
        return sb.toString();
    }

    /**
     * 标注工作日历数据
     *
     * @param calendard
     * @param startvaliddate
     * @param endvaliddate
     * @param orgId
     * @param year
     * @param workDataList
     */
    private void setWorkCalendarData(Long calendard, Date startvaliddate, Date endvaliddate, Long orgId, int year, List<Map<String, String>> workDataList) {

        // Stores the calendar id, validity period and data org in the model, then redraws the
        // control for the given year and syncs the year label.
        this.getModel().setValue("calendarid", calendard);
        // The validity period is taken from the first and last day of the list, which
        // loadCalendarData sorts by date. An empty list leaves the previous period in place.
        if (workDataList != null && !workDataList.isEmpty()) {
            this.getModel().setValue("startvaliddate", workDataList.get(0).get("workDate"));
            this.getModel().setValue("endvaliddate", workDataList.get(workDataList.size() - 1).get("workDate"));
        }
        // The org id is stored as a string, so 0 is stored as "0".
        this.getModel().setValue("dataorg", String.valueOf(orgId));
        //定制工作日历数据
        WorkCalendar workCalendar = this.getWorkCalendar();
        // The year and day list are set before setData, which pushes them to the control.
        workCalendar.setYear(year);
        workCalendar.setWorkDataList(workDataList);
        workCalendar.setData();
        this.setCurYear(year);
    }

    private List<Map<String, String>> loadCalendarData(int year, DynamicObject calendar) {
        // Builds one map per calendar day of the year with keys workDate and dateType, ordered by
        // date. A day marked in the page cache shows the marked type in place of the stored one.
        List<Map<String, String>> workDataList = new ArrayList<>(128);
        // 加载需要展示的年的数据
        Date startDate = CalendarSettingUtils.getFirstDateByYear(year);
        Date endDate = CalendarSettingUtils.getLastDateByYear(year);
        //生产日历
        QFilter qf = new QFilter("id", "=", calendar.getPkValue());
        // Only the calendar row with isindividuation 0 is read, restricted to days between the
        // first and last date of the year.
        qf.and(new QFilter("isindividuation", "=", 0));
        qf.and(new QFilter("dateentry.workdate", ">=", startDate));
        qf.and(new QFilter("dateentry.workdate", "<=", endDate));
        String selectProperties = "dateentry.workDate workDate,dateentry.dateType dateType";
        // The aliases workDate and dateType become the keys read below, and the rows come back
        // sorted by date.
        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_calendar", selectProperties, new QFilter[]{qf}, "dateentry.workDate");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> markDateMap = this.loadMarkDateBySet();
        for (DynamicObject workday : coll) {
            Map<String, String> data = new HashMap<>(16);
            String dateKey = dateFormat.format(workday.getDate("workDate"));
            data.put("workDate", dateKey);
            // 标注的日期预览
            Object markDateType = markDateMap.get(dateKey);
            // For example, a stored day with type t and a cached mark m for the same yyyy-MM-dd
            // key is returned with type m.
            if (markDateType == null) {
                data.put("dateType", workday.getString("dateType"));
            } else {
                data.put("dateType", markDateType.toString());
            }
            workDataList.add(data);
        }
        return workDataList;
    }

    private Map<String, String> loadMarkDateBySet() {
        // The marks come straight from the page cache map filled by recordMarkCalendar.
        Map<String, String> markDateMap = this.getCalendarMarkDateMap();
        return markDateMap;
    }

}
