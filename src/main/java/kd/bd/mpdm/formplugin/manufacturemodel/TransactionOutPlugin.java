/*
 * Drives a tree-and-list page for mpdm_transactout rows. The left tree is rebuilt from bd_biztype
 * records: those ids that BizTypeHelper returns for the purchase-order bill and whose domain is
 * "1". Clicking a node filters the bill list by transactiontype. The "fault" operation marks the
 * one selected row's isfault flag, and only one row may be marked per createorg and
 * transactiontype pair. If another row of that pair is already marked, the user is asked to
 * confirm, and confirmCallBack then unmarks the old row and marks the selected one. The tree is
 * rebuilt after new data is created and after every operation.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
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
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransactionOutPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {
    public static final String MPDM_TRANSACTOUT = "mpdm_transactout";
    public static final String KEY_BILLLISTAP = "billlistap";
    public static final String KEY_CREATEORG = "createorg";
    public static final String KEY_ISFAULT = "isfault";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";

    @Override
    public void initialize() {
        super.initialize();
        // Registering here routes clicks on the "treeview" control to treeNodeClick; without it
        // the list would never be filtered by node.
        TreeView tree = getControl("treeview");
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
        // Hides the tree's add, edit and delete buttons and its search box, because the nodes come
        // from business types rather than from editable tree data.
        getView().setVisible(Boolean.FALSE, new String[]{"btnnew"});
        getView().setVisible(Boolean.FALSE, new String[]{"btnedit"});
        getView().setVisible(Boolean.FALSE, new String[]{"btndel"});
        getView().setVisible(Boolean.FALSE, new String[]{"searchap"});
    }

    /**
     * 获取左侧树节点信息
     */
    private void initTree() {
        TreeNode root = this.getTreeModel().getRoot();
        // The root stays across rebuilds, so its old children go first.
        if (root.getChildren() != null) {
            root.getChildren().clear();
        }
        // Returns the candidate business type ids; the query below keeps only those whose domain
        // is "1".
        List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("pm_om_purorderbill", 970978758402036736L, "pm_billtypeparameter");
        //获取采购业务委外业务类型
        QFilter[] filter = {new QFilter("id", "in", bizTypeIds).and(new QFilter("domain", "=", "1"))};
        // Each loaded record becomes one child of the root; if none match, the root is left with
        // no children.
        DynamicObject[] biztypeInfo = BusinessDataServiceHelper.load("bd_biztype", "id,name,number,domain,billentity,billentity.billform", filter);

        for(int i = 0; i < biztypeInfo.length; ++i) {
            TreeNode tr = new TreeNode();
            tr.setParentid(root.getId());
            tr.setText(biztypeInfo[i].getString("name"));
            // The node id is the business type id as a string, which treeNodeClick turns back into
            // a Long, so business-type node ids must stay numeric.
            tr.setId(biztypeInfo[i].getString("id"));
            root.addChild(tr);
        }

    }

    /**
     * 点击节点事件
     * @param evt 事件参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeid = (String)evt.getNodeId();
        List<QFilter> filter = new ArrayList();
        // Only the one fixed node id compared here lists all rows, using a filter id <> 0; any
        // other node filters rows whose transactiontype equals the node's id.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeid)) {
            filter.add(new QFilter("transactiontype", "=", Long.valueOf(nodeid)));
        } else {
            filter.add(new QFilter("id", "<>", Long.valueOf("0")));
        }

        BillList list = getControl("billlistap");
        FilterParameter fp = new FilterParameter(filter, "");
        list.setQueryFilterParameter(fp);
        list.refresh();
        // Keeps the last clicked node id in the page cache under "domainid".
        this.getPageCache().put("domainid", nodeid);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the "fault" operation changes defaults, but the tree is rebuilt after every
        // operation.
        if ("fault".equals(operateKey)) {
            this.setFaultTansaction();
        }
        //刷新左侧节点
        this.initTree();
    }


    /**
     * 将选中的事务类型设置为默认
     */
    private void setFaultTansaction() {
        BillList grid = this.getView().getControl("billlistap");
        ListSelectedRowCollection rowCollection = grid.getSelectedRows();
        // A default can be set on exactly one row. With no row or more than one row selected,
        // nothing is changed.
        if (rowCollection.size() != 1) {
            // Covers both an empty selection and a selection of two or more rows.
            this.getView().showErrorNotification(ResManager.loadKDString("设置默认只能单行操作。", "TransactionOutPlugin_0", "bd-mpdm-formplugin", new Object[0]));
        } else {
            ListSelectedRow row = rowCollection.get(0);
            // The list's primary key is cast to Long and unboxed, so the row must have a key.
            long id = (Long)row.getPrimaryKeyValue();
            DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "mpdm_transactout");
            String data;
            // An enable value of "0" is rejected with the disabled-status message before any query
            // runs.
            if ("0".equals(transactInfo.getString("enable"))) {
                data = ResManager.loadKDString("禁用状态的事务类型不能设置默认。", "TransactionOutPlugin_1", "bd-mpdm-formplugin", new Object[0]);
                this.getView().showErrorNotification(data);
                return;
            }

            // A row that is already marked is reported by its number, and nothing is saved.
            if (transactInfo.getBoolean("isfault")){
                data = ResManager.loadKDString("委外事务类型%1$s，已设置为默认，请勿重复操作。", "TransactionOutPlugin_9", "bd-mpdm-formplugin", new Object[0]);
                this.getView().showErrorNotification(String.format(data, transactInfo.getString("number")));
                return;
            }

            DynamicObject createorgInfo = (DynamicObject)transactInfo.get("createorg");
            DynamicObject transactiontypeInfo = (DynamicObject)transactInfo.get("transactiontype");
            // The uniqueness scope is the pair of createorg and transactiontype. For example, if
            // row X of org A and type T is already marked, choosing row Y of A and T finds X and
            // prompts.
            QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", createorgInfo.getPkValue()), new QFilter("transactiontype", "=", transactiontypeInfo.getPkValue()), new QFilter("isfault", "=", "1")};
            DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_transactout", "id,number,isfault", filters);
            if (cols.length > 0) {
                // The callback id "confirm" is what confirmCallBack checks; the actual switch of
                // the default happens there.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("创建组织（%1$s）已设置默认的%2$s事务类型，是否需要重新设置？", "TransactionOutPlugin_4", "bd-mpdm-formplugin", new Object[0]), createorgInfo.getString("name"), transactiontypeInfo.getString("name")), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                // When no other row of the pair is marked, the selected row is marked and saved
                // directly, without a prompt.
                transactInfo.set("isfault", "1");
                SaveServiceHelper.save(new DynamicObject[]{transactInfo});
                grid.refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "TransactionOutPlugin_7", "bd-mpdm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 确认重新设置后，取消原默认事务类型并将选中的事务类型设为默认
     *
     * @param event MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to the "confirm" prompt proceeds; No leaves every row unchanged.
        if ("confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList grid = this.getView().getControl("billlistap");
            // The selection is read again at confirm time, and its first row is taken as the row
            // to mark.
            ListSelectedRowCollection rowCollection = grid.getSelectedRows();

            ListSelectedRow row = rowCollection.get(0);
            long id = (Long)row.getPrimaryKeyValue();
            DynamicObject transactInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "mpdm_transactout");

            DynamicObject createorgInfo = (DynamicObject)transactInfo.get("createorg");
            DynamicObject transactiontypeInfo = (DynamicObject)transactInfo.get("transactiontype");
            QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", createorgInfo.getPkValue()), new QFilter("transactiontype", "=", transactiontypeInfo.getPkValue()), new QFilter("isfault", "=", "1")};
            // The earlier query result is not kept, so the currently marked rows of the same pair
            // are loaded again here.
            DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_transactout", "id,number,isfault", filters);
            List<DynamicObject> saveList = new ArrayList(cols.length);

            //将已设置默认的事务类型取消默认设置
            for(int i = 0; i < cols.length; ++i) {
                DynamicObject info = cols[i];
                info.set("isfault", "0");
                saveList.add(info);
            }

            // The selected row is saved first and the old defaults are unmarked in a second save,
            // so between the two saves both rows are marked.
            transactInfo.set("isfault", "1");
            SaveServiceHelper.save(new DynamicObject[]{transactInfo});
            DynamicObject[] saveLi = new DynamicObject[saveList.size()];

            for(int i = 0; i < saveList.size(); ++i) {
                saveLi[i] = saveList.get(i);
            }

            SaveServiceHelper.save(saveLi);
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功!", "TransactionOutPlugin_8", "bd-mpdm-formplugin", new Object[0]));
            grid.refresh();
        }

    }
}
