// Stand-in for the host platform: a tree list's nodes; the tree view shows its root.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeListModel implements ITreeModel {
    /** The id of the root node the host makes. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private final TreeView treeView;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(TreeView treeView) {
        this.treeView = treeView;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }

    /** A new root node, opened, with no children. */
    @Override
    public TreeNode createRootNode() {
        TreeNode node = new TreeNode("", ROOT_ID, "全部");
        node.setIsOpened(true);
        return node;
    }
}
