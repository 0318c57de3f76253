// Stand-in for the host platform: a tree view: its nodes, the focused node, and node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The node with the id, and its parent, or null. */
    public TreeNode[] find(String id) {
        return find(roots, null, id);
    }

    private static TreeNode[] find(List<TreeNode> nodes, TreeNode parent, String id) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            TreeNode[] found = id.equals(n.getId()) ? new TreeNode[] {n, parent} : find(n.getChildren(), n, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The focused node, as the client reports it: id, text, parentid and isParent. */
    public static class TreeState {
        private Map<String, Object> focusNode;

        public void focus(TreeNode node, TreeNode parent) {
            focusNode = new HashMap<>();
            focusNode.put("id", node.getId());
            focusNode.put("text", node.getText());
            focusNode.put("parentid", parent == null ? null : parent.getId());
            focusNode.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
