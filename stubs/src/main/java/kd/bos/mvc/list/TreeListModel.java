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
    private String textFormat = "";

    public TreeListModel(TreeView treeView) {
        this.treeView = treeView;
    }

    /** The root: the node with the root's id the tree shows (a plug-in may have shown a new one), else the one set. */
    @Override
    public TreeNode getRoot() {
        TreeNode[] shown = root == null ? null : treeView.find(root.getId());
        return shown != null ? shown[0] : root;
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

    @Override
    public TreeNode refreshNode(Object nodeId) {
        ((TreeListView) treeView.getView()).expand(String.valueOf(nodeId));
        return root == null ? null : root.getTreeNode(String.valueOf(nodeId), Integer.MAX_VALUE);
    }

    /** How a node's text shows a group: "{name}", "{code}" or both (the metadata's treeTextFormat; blank: the name). */
    public String getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat == null ? "" : textFormat;
    }

    /** A new root node, opened, with no children. */
    @Override
    public TreeNode createRootNode() {
        TreeNode node = new TreeNode("", ROOT_ID, "全部");
        node.setIsOpened(true);
        return node;
    }
}
