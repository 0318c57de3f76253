// Stand-in for the host platform: the nodes of a tree list: its root and the current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode createRootNode();

    /** Reloads a node's children (the tree list's refreshNode); the node, or null when the tree has none with the id. */
    TreeNode refreshNode(Object nodeId);
}
