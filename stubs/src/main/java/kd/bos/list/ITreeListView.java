// Stand-in for the host platform: a list with a tree of nodes beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Builds the tree again: a new root, then the plug-ins' initializeTree. */
    void refreshTreeView();
}
