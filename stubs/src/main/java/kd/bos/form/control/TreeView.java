// Stand-in for the host platform: a tree view: its nodes, the focused node, and node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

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

    /** Adds a node at the top; a node already in the tree is skipped. */
    public void addNode(TreeNode node) {
        if (find(node.getId()) == null) {
            roots.add(node);
        }
    }

    /** Adds nodes, each under the node of its parent id where the tree has it; a node already in the tree is skipped. */
    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (find(node.getId()) != null) {
                continue;
            }
            TreeNode[] parent = node.getParentid() == null ? null : find(node.getParentid());
            if (parent != null) {
                parent[0].addChild(node);
            } else {
                roots.add(node);
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    public void deleteNode(String nodeId) {
        TreeNode[] found = find(nodeId);
        if (found != null) {
            (found[1] == null ? roots : found[1].getChildren()).remove(found[0]);
        }
    }

    /** Whether the root shows and several nodes can be checked: the client's look only. */
    public void setRootVisible(boolean visible) {
    }

    public void setMulti(boolean multi) {
    }

    /** Clicks a node, as the user would: it gets the focus and the listeners hear the click. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode[] found = find(nodeId);
        if (found != null) {
            state.focus(found[0], found[1]);
        }
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(event));
    }

    /** The client asks for a node's children: in a tree list, its plug-ins' refreshNode gives them. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (getView() instanceof kd.bos.mvc.list.TreeListView) {
            ((kd.bos.mvc.list.TreeListView) getView()).expand(nodeId);
        }
    }

    /** Opens the node, so that its children show; a node marked as having children not yet loaded (an empty list) asks for them. */
    public void showNode(String nodeId) {
        TreeNode[] found = nodeId == null ? null : find(nodeId);
        if (found != null && !found[0].getIsOpened()) {
            found[0].setIsOpened(true);
            if (found[0].getChildren() != null && found[0].getChildren().isEmpty()) {
                queryTreeNodeChildren(found[1] == null ? null : found[1].getId(), nodeId);
            }
        }
    }

    public void focusNode(TreeNode node) {
        TreeNode[] found = find(node.getId());
        if (found != null) {
            state.focus(found[0], found[1]);
        }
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
