// Stand-in for the host platform: a list with a tree (control "treeview") beside it, for list plug-ins
// that are tree list plug-ins; those that hear a search box hear the tree's ("searchap"). Opening builds the tree
// (initializeTree, initTreeToolbar) before the data (afterCreateNewData).
package kd.bos.mvc.list;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.host.FormMeta;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import java.util.List;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel;

    public TreeListView(ListShowParameter param, FormMeta meta, FormView parent) {
        super(param, meta, parent);
        treeModel = new TreeListModel(getTreeView());
        treeModel.setRoot(treeModel.createRootNode());
        treeModel.setCurrentNodeId(TreeListModel.ROOT_ID);
        treeModel.setTextFormat(meta.json.getString("treeTextFormat"));
        Search search = getControl("searchap");
        plugins.stream().filter(p -> p instanceof SearchEnterListener).forEach(p -> search.addEnterListener((SearchEnterListener) p));
    }

    @Override
    public void refreshTreeView() {
        treeModel.setRoot(treeModel.createRootNode());
        treePlugins(p -> p.initializeTree(new EventObject(this)));
    }

    /** The filters of the list; before them, the tree plug-ins hear buildTreeListFilter for the focused node (the host adds no group filter of its own). */
    @Override
    public List<QFilter> filters() {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, getTreeView().getTreeState().getFocusNodeId());
        treePlugins(p -> p.buildTreeListFilter(e));
        return super.filters();
    }

    /** Whether a list plug-in of the form is a tree list plug-in. */
    public static boolean isTreeList(FormMeta meta) {
        for (String className : meta.listPlugins) {
            try {
                if (AbstractTreeListPlugin.class.isAssignableFrom(Class.forName(className))) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot find plug-in " + className, e);
            }
        }
        return false;
    }

    private void treePlugins(Consumer<AbstractTreeListPlugin> event) {
        plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin).forEach(p -> event.accept((AbstractTreeListPlugin) p));
    }

    /** The tree's search box is part of the tree list. */
    @Override
    protected Control createControl(String key) {
        return "searchap".equals(key) ? new Search() : super.createControl(key);
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    protected void loadData() {
        treePlugins(p -> p.initializeTree(new EventObject(this)));
        treePlugins(p -> p.initTreeToolbar(new EventObject(this)));
        super.loadData();
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
    }

    /** Opens a node: the plug-ins may give its children, which the tree then shows under it. */
    public void expand(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeModel, nodeId);
        treePlugins(p -> p.refreshNode(e));
        TreeView tree = getTreeView();
        if (e.getChildNodes() != null && tree.find(nodeId) != null) {
            tree.find(nodeId)[0].setChildren(e.getChildNodes());
        }
        if (tree.find(nodeId) != null) {
            tree.find(nodeId)[0].setIsOpened(true);
        }
    }
}
