/*
 * Builds a tree of work-centre groups and work centres for the org held in the page cache under
 * "createOrg", and narrows the list to the tree node the user clicks. initTree queries the enabled
 * groups and work centres, links each node under its parent, and caches the serialized root under
 * "rootnode". A click stores the node id under "workcentid", and setFilter turns that id into a
 * list filter. search steps through text matches one per call, keeping its match list and position
 * in page-cache keys prefixed with the page id.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.formplugin.calendar.CalendarSettingUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Shares state only through the page cache: "createOrg" and "lastorg" track the org the tree was
 * built for, "workcentid" the selected node, and "rootnode" the tree that search reads.
 */
public class MPDMWorkcentreList extends AbstractTreeListPlugin implements TreeNodeClickListener,SearchEnterListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration treeNodeClick never runs, so "workcentid" stays unset and
        // setFilter adds no node filter.
        TreeView tree = (TreeView) this.getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * Always filters product_type by the list's bill form id, using the same rule as
     * getWorkCentNodes. It then narrows by the selected node: a work-centre node filters by its
     * own id, a group node by groupid, and the root node adds nothing.
     */
    public void setFilter(SetFilterEvent e) {
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        if("mpdm_workcentre".equals(param.getBillFormId())){
            e.addCustomQFilter(new QFilter("product_type", "=", "A"));
        }else{
            e.addCustomQFilter(new QFilter("product_type", "=", "B"));
        }
        if(this.getView().getPageCache().get("workcentid")!=null){
            String workId=this.getView().getPageCache().get("workcentid");

            //工作中心节点的id带有"workcent"后缀，其余为分组节点
            if(workId.endsWith("workcent")){
                // Strips the suffix that getWorkCentNodes appends, so "123workcent" becomes the id
                // 123.
                Long id = Long.valueOf(workId.replaceAll("workcent","").trim());
                QFilter qf1 = new QFilter("id", "=", id);
                e.addCustomQFilter(qf1);
            }else{
                // The root node's id is not numeric, so it must be excluded before Long.valueOf
                // parses the group id.
                if(!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(workId)){
                    Long id = Long.valueOf(workId);
                    e.addCustomQFilter(new QFilter("groupid", "=", id));
                }
            }
        }
    }

    /**
     * Rebuilds the tree only when the org differs from the one recorded in "lastorg". It then
     * resets the selection to the root, so setFilter stops narrowing by a node picked before the
     * search.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs evt) {
        IPageCache pageCache = this.getView().getPageCache();
        if (!pageCache.get("lastorg").equals(pageCache.get("createOrg"))) {
            this.initTree();
            pageCache.put("lastorg", pageCache.get("createOrg"));
        }
        pageCache.put("workcentid", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
    }
    /**
     * Each call with unchanged text focuses the next match. After the last match it shows a
     * completion tip and resets the position to 0, so the next call starts over. New text
     * recomputes up to 50 matches from the cached root.
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String rootNodeJson = pageCache.get("rootnode");
        if (StringUtils.isBlank(rootNodeJson)) {
            TreeNode emptyNode = null;
        }

        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
        if (rootNode == null) {
            return;
        }

        String pageId = this.getView().getPageId();
        // Prefixing with the page id keeps each open page's search state apart within the cache.
        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String searchIndexCacheKey = pageId + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // Stored before the comparison below, so the next call compares its text against this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List treeNodes;
        // The cached match list is reused only when the text is unchanged, or on the first call,
        // and a list was cached. The "searchNodes" copy is preferred over "matchNodes" when
        // present.
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && !CalendarSettingUtils.isBlank(matchNodesCache)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (CalendarSettingUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 50);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }

        // Searches again from the root and caches that result. The not-found tip is shown in this
        // branch regardless of the new result.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 50);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "CalendarSettingFromPlugin_02", "bd-mpdm-formplugin", new Object[0]));
        } else {
            TreeView treeView = (TreeView)this.getControl("treeview");
            int indexCache;
            // Example with 3 matches: the stored index "0" focuses match 0 and stores 1, later
            // calls focus matches 1 and 2, and the fourth call sees 3 >= 3, shows the tip and
            // stores 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    treeView.treeNodeClick(((TreeNode)treeNodes.get(indexCache)).getParentid(), ((TreeNode)treeNodes.get(indexCache)).getId());
                    treeView.showNode(((TreeNode)treeNodes.get(indexCache)).getParentid());
                    treeView.focusNode((TreeNode)treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索。", "CalendarSettingFromPlugin_03", "bd-mpdm-formplugin", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // Reached only when no index was cached. It focuses the first match and stores 0
                // rather than 1.
                treeView.treeNodeClick(((TreeNode)treeNodes.get(0)).getParentid(), ((TreeNode)treeNodes.get(0)).getId());
                treeView.showNode(((TreeNode)treeNodes.get(0)).getParentid());
                treeView.focusNode((TreeNode)treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

    }
    public void initializeTree(EventObject e) {
        this.initTree();
    }

    /**
     * Records the initial org as "lastorg" so filterContainerSearchClick has a value to compare
     * against.
     */
    public void afterCreateNewData(EventObject e) {
        this.getView().getPageCache().put("lastorg", this.getView().getPageCache().get("createOrg"));
    }
    /**
     * Hides the tree toolbar's new, edit and delete buttons.
     */
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnedit"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"btndel"});
    }
    /**
     * All groups and work centres go into nodeMaps before any linking happens, so a child can find
     * its parent whatever order the queries return. A node whose parent id is not in the map, such
     * as a child of a group excluded by the filters, is left out of the tree.
     */
    private void initTree() {
        TreeView treeView = (TreeView) this.getControl("treeview");
        treeView.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689", ResManager.loadKDString("全部", "MPDMWorkcentreList_0", "bd-mpdm-formplugin", new Object[0]));
        rootNode.setIsOpened(true);
        Map<String, TreeNode> nodeMaps = new HashMap(16);
        nodeMaps.put(rootNode.getId(), rootNode);
        List<TreeNode> childList = new ArrayList(16);
        this.getParentGroupNodes(childList, nodeMaps);
        this.getWorkCentNodes(childList, nodeMaps);

        Iterator nodeIterator = childList.iterator();

        while(nodeIterator.hasNext()) {
            TreeNode node = (TreeNode)nodeIterator.next();
            String parentid = node.getParentid();
            TreeNode treeNode = nodeMaps.get(parentid);
            if (treeNode != null) {
                if (treeNode.getChildren() == null) {
                    treeNode.setChildren(new ArrayList());
                }

                treeNode.addChild(node);
            }
        }

        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.setRootVisible(true);
        String rootNodeJson = rootNode == null ? "" : SerializationUtils.toJsonString(rootNode);
        IPageCache pageCache = this.getView().getPageCache();
        // The JSON stored here is what search deserializes, so it must be refreshed whenever the
        // tree is rebuilt.
        pageCache.put("rootnode", rootNodeJson);
    }

    /**
     * Loads enabled work centres visible to the cached org through the base-data filter, using the
     * same product_type rule as setFilter. Each node's id gets the "workcent" suffix, which keeps
     * it apart from group ids and lets setFilter tell the two kinds apart. Each node's parent is
     * its groupid.
     */
    private void getWorkCentNodes(List<TreeNode> childList, Map<String, TreeNode> nodeMaps) {
        QFilter qf1 = new QFilter("enable", "=", "1");
        QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", Long.valueOf(this.getView().getPageCache().get("createOrg")));
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        if("mpdm_workcentre".equals(param.getBillFormId())){
            qf1.and(new QFilter("product_type", "=", "A"));
        }else{
            qf1.and(new QFilter("product_type", "=", "B"));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_workcentre", "id,name,groupid", new QFilter[]{qf1, qFilterUseOrg}, (String)null);
        Iterator rowIterator = dataSet.iterator();

        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            TreeNode node = new TreeNode(row.getString("groupid"), row.getString("id")+"workcent", row.getString("name"));
            // Colours work-centre nodes so they stand out from group nodes.
            node.setColor("blue");
            childList.add(node);
            nodeMaps.put(node.getId(), node);
        }
        dataSet.close();

    }

    /**
     * Loads enabled groups visible to the cached org. A group with parent "0" is a top-level
     * group, so it is hung under the root node's id.
     */
    private void getParentGroupNodes(List<TreeNode> childList, Map<String, TreeNode> nodeMaps) {
        QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentgroup", Long.valueOf(this.getView().getPageCache().get("createOrg")));
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_workcentgroup", "id,name,parent", new QFilter[]{new QFilter("enable", "=", "1"), qFilterUseOrg}, (String)null);

        TreeNode node;
        // The loop update puts each node into nodeMaps after it is appended to childList.
        for(Iterator rowIterator = dataSet.iterator(); rowIterator.hasNext(); nodeMaps.put(node.getId(), node)) {
            Row row = (Row)rowIterator.next();
            String parent = row.getString("parent");
            if ("0".equals(parent)) {
                parent = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
            }

            node = new TreeNode(parent, row.getString("id"), row.getString("name"));
            childList.add(node);
        }
        dataSet.close();

    }

    /**
     * Stores the clicked node's id for setFilter to read.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        this.getView().getPageCache().put("workcentid", evt.getNodeId().toString());
    }

    /**
     * Answers a node refresh with that node's children from the model's current root. If the node
     * is not found, the event is left untouched.
     */
    public void refreshNode(RefreshNodeEvent e) {
        if (e.getSource() != null && e.getSource() instanceof TreeListModel) {
            TreeListModel model = (TreeListModel)e.getSource();
            if (model.getRoot() != null && model.getRoot().getTreeNode(e.getNodeId().toString()) != null) {
                e.setChildNodes(model.getRoot().getTreeNode(e.getNodeId().toString()).getChildren());
            }

        }
    }
}
