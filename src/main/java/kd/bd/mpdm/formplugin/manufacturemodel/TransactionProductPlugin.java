/*
 * Drives the tree list of mpdm_transactproduct records: the tree shows domain nodes ("3", and also
 * "5" and "7" outside app "pom") with enabled bd_biztype records beneath them, and setFilter turns
 * the selected node into the list's filter. initTree clears and rebuilds the tree on new data and
 * after the "fault" and "refresh" operations. The "fault" operation makes one selected, audited,
 * enabled record the default. When another default already exists for the same createorg and
 * transactiontype, it asks first, and confirmCallBack does the swap after a Yes.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产事务类型列表界面
 */
public class TransactionProductPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {

    /**
     * 实体名称
     */
    public static final String MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
    /**
     * 列表控件
     */
    public static final String KEY_BILLLISTAP = "billlistap";
    /**
     * 创建组织
     */
    public static final String KEY_CREATEORG = "createorg";
    /**
     * 是否默认
     */
    public static final String KEY_ISFAULT = "isfault";
    /**
     * 业务类型
     */
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";

    @Override
    public void initialize() {
        super.initialize();
        final TreeView tree = this.getControl("treeview");
        // Registering here routes node clicks to treeNodeClick below.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initTree();
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The new, edit and delete buttons and the search panel are hidden from the tree toolbar.
        this.getView().setVisible(Boolean.FALSE, "btnnew");
        this.getView().setVisible(Boolean.FALSE, "btnedit");
        this.getView().setVisible(Boolean.FALSE, "btndel");
        this.getView().setVisible(Boolean.FALSE, "searchap");

    }

    /**
     * 初始化树面板
     */
    private void initTree() {
        final TreeNode root = this.getTreeModel().getRoot();
        // The root stays across rebuilds, so its old children go first.
        if (root.getChildren() != null) {
            root.getChildren().clear();
        }
        // filter[0] keeps enabled biz types only; filter[1] limits their domain to the nodes
        // addSubNodes creates.
        QFilter[] filter = new QFilter[2];
        filter[0] = new QFilter("enable", "=", "1");
        Set<String> domain = new HashSet<String>(3);
        domain.add("3");
        domain.add("5");
        domain.add("7");

        final String appId = this.getView().getFormShowParameter().getAppId();
        // The app id is compared case-insensitively: for "POM" the domain set shrinks to {"3"},
        // matching addSubNodes, which adds only node "3" in that case.
        if ("pom".equalsIgnoreCase(appId)) {
            domain.clear();
            domain.add("3");
        }
        filter[1] = new QFilter("domain", "in", domain);
        // Domain nodes must exist before the loop, because each biz type is attached by looking up
        // its parent through root.getTreeNode.
        this.addSubNodes(root, appId);
        Map<Object, DynamicObject> biztypeInfo = BusinessDataServiceHelper.loadFromCache("bd_biztype", "id,name,number,domain", filter);
        for (Map.Entry<Object, DynamicObject> entry : biztypeInfo.entrySet()) {
            DynamicObject data = entry.getValue();
            // A biz type's domain string is its parent node id: one with domain "5" goes under the
            // node with id "5". The domain filter keeps every loaded record inside a node that was
            // created.
            String lv2nodeID = data.getString("domain");
            final TreeNode tr = new TreeNode();
            tr.setParentid(lv2nodeID);
            tr.setText(data.getString("name"));
            // The child node id is the biz type's primary key as text; setFilter's default branch
            // parses it back with Long.valueOf.
            tr.setId(data.getPkValue().toString());
            TreeNode subnode = root.getTreeNode(lv2nodeID);
            subnode.addChild(tr);
        }
    }

    /**
     * 添加子节点
     */
    private void addSubNodes(TreeNode root, String appId) {
        final TreeNode tr3 = new TreeNode();
        tr3.setParentid(root.getId());
        tr3.setText(ResManager.loadKDString("生产", "TransactionProductPlugin_54", "bd-mpdm-formplugin"));
        tr3.setId("3");
        root.addChild(tr3);
        if (!"pom".equalsIgnoreCase(appId)) {
            final TreeNode tr5 = new TreeNode();
            tr5.setParentid(root.getId());
            tr5.setText(ResManager.loadKDString("委外", "TransactionProductPlugin_55", "bd-mpdm-formplugin"));
            tr5.setId("5");
            root.addChild(tr5);

            final TreeNode tr7 = new TreeNode();
            tr7.setParentid(root.getId());
            tr7.setText(ResManager.loadKDString("检修", "TransactionProductPlugin_56", "bd-mpdm-formplugin"));
            tr7.setId("7");
            root.addChild(tr7);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        String nodeid = (String) evt.getNodeId();
        // The clicked node id is kept in the page cache under "domainid"; nothing in this class
        // reads it.
        this.getPageCache().put("domainid", nodeid);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("fault".equals(operateKey)) {
            this.setFaultTansaction();
            // The tree is rebuilt after the operation.
            this.initTree();
        }

        if ("refresh".equals(operateKey)) {
            this.initTree();
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The current node id is cast to String, and the switch on it fails with a
        // NullPointerException if no node is current.
        String nodeid = (String) this.getTreeModel().getCurrentNodeId();
        List<QFilter> filter = new ArrayList<QFilter>();
        switch (nodeid) {
            // This id is the tree's root node: every record with id not 0 is listed, narrowed to
            // domain "3" under app "pom".
            case "8609760E-EF83-4775-A9FF-CCDEC7C0B689":

                filter.add(new QFilter("id", "!=", Long.valueOf("0")));

                final String appId = this.getView().getFormShowParameter().getAppId();
                if ("pom".equalsIgnoreCase(appId)) {
                    filter.add(new QFilter("transactiontype.domain", "=", "3"));
                }

                break;
            case "3":
                filter.add(new QFilter("transactiontype.domain", "=", nodeid));
                break;
            case "5":
                filter.add(new QFilter("transactiontype.domain", "=", nodeid));
                break;
            case "7":
                filter.add(new QFilter("transactiontype.domain", "=", nodeid));
                break;
            default:
                // Any other id is taken as a biz type primary key: node "1234" gives
                // transactiontype = 1234, and a non-numeric id throws NumberFormatException.
                filter.add(new QFilter("transactiontype", "=", Long.valueOf(nodeid)));
        }
        // The built list replaces the event's custom filters.
        e.setCustomQFilters(filter);
    }

    /**
     * 设为默认
     */
    private void setFaultTansaction() {
        final BillList grid = this.getView().getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection rowCollection = grid.getSelectedRows();

        // Setting a default works on one row only. Selecting no row or more than one row is rejected.
        if (rowCollection.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("设置默认只能单行操作。", "TransactionProductPlugin_45", "bd-mpdm-formplugin"));
            return;
        }
        final ListSelectedRow row = rowCollection.get(0);
        // The selected row's primary key is cast to Long.
        final long id = (Long) row.getPrimaryKeyValue();

        DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(id, MPDM_TRANSACTPRODUCT);
        String enable = transactInfo.getString("enable");
        String status = transactInfo.getString("status");
        //校验是否已经审核
        if (!"C".equals(status)) {
            this.getView().showErrorNotification(ResManager.loadKDString("已审核才能设置默认。", "TransactionProductPlugin_46", "bd-mpdm-formplugin"));
            return;
        }
        //校验数据是否可用
        if ("0".equals(enable)) {
            this.getView().showErrorNotification(ResManager.loadKDString("禁用状态不能设置默认。", "TransactionProductPlugin_47", "bd-mpdm-formplugin"));
            return;
        }
        // A record that is already the default is rejected, naming it by its number.
        if (transactInfo.getBoolean(KEY_ISFAULT)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("生产事务类型%1$s，已设置为默认，请勿重复操作。", "TransactionProductPlugin_57", "bd-mpdm-formplugin"), transactInfo.getString("number")));
            return;
        }
        DynamicObject createorgInfo = (DynamicObject) transactInfo.get(KEY_CREATEORG);
        DynamicObject transactiontypeInfo = (DynamicObject) transactInfo.get(KEY_TRANSACTIONTYPE);
        // These filters find defaults with the same createorg and transactiontype; the selected
        // record was checked not to be default, so any hit is another record.
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue());
        filters[1] = new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue());
        filters[2] = new QFilter(KEY_ISFAULT, "=", "1");
        DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_TRANSACTPRODUCT, "id,number,isfault", filters);
        //若已指定默认将提示替换
        if (cols.length > 0) {
            // The callback id "confirm" is what confirmCallBack checks, so the change waits for
            // the user's answer.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
            String orgName = createorgInfo.getString("name");
            String transactionTypeName = transactiontypeInfo.getString("name");
            String tipMsg = String.format(ResManager.loadKDString("创建组织:%1$s已设置默认的%2$s事务类型，是否需要重新设置？", "TransactionProductPlugin_52", "bd-mpdm-formplugin"), orgName, transactionTypeName);
            this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With no other default, the record is flagged, saved and the grid refreshed at once.
            transactInfo.set(KEY_ISFAULT, "1");
            SaveServiceHelper.save(new DynamicObject[]{transactInfo});
            grid.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "TransactionProductPlugin_53", "bd-mpdm-formplugin"));
        }
    }

    /**
     * 确认回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // The selection is read again when the dialog closes, and row 0 is taken as the record
            // chosen before the prompt.
            final BillList grid = this.getView().getControl(KEY_BILLLISTAP);
            ListSelectedRowCollection rowCollection = grid.getSelectedRows();
            final ListSelectedRow row = rowCollection.get(0);
            final long id = (Long) row.getPrimaryKeyValue();
            DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(id, MPDM_TRANSACTPRODUCT);
            DynamicObject createorgInfo = (DynamicObject) transactInfo.get(KEY_CREATEORG);
            DynamicObject transactiontypeInfo = (DynamicObject) transactInfo.get(KEY_TRANSACTIONTYPE);
            QFilter[] filters = new QFilter[3];
            filters[0] = new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue());
            filters[1] = new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue());
            filters[2] = new QFilter(KEY_ISFAULT, "=", "1");
            // The same query is run again, so defaults saved between the prompt and the answer are
            // also cleared.
            DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_TRANSACTPRODUCT, "id,number,isfault", filters);
            final List<DynamicObject> saveList = new ArrayList<DynamicObject>(cols.length);
            for (DynamicObject info : cols) {
                // Every old default found is switched off.
                info.set(KEY_ISFAULT, "0");
                saveList.add(info);
            }
            transactInfo.set(KEY_ISFAULT, "1");
            //默认先保存新设的默认
            SaveServiceHelper.save(new DynamicObject[]{transactInfo});
            //再保存更新
            DynamicObject[] saveLi = new DynamicObject[saveList.size()];
            // The list is copied into an array because SaveServiceHelper.save is called with a
            // DynamicObject array.
            for (int i = 0; i < saveList.size(); i++) {
                saveLi[i] = saveList.get(i);
            }
            // The old defaults are saved after the new one, so between the two saves both records
            // are flagged as default.
            SaveServiceHelper.save(saveLi);
            //刷新
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "TransactionProductPlugin_53", "bd-mpdm-formplugin"));
            grid.refresh();
        }
    }
}
