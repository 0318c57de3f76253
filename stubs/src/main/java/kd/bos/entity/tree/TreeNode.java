// Stand-in for the host platform: a node of a tree (a tree view's, or a field tree).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private String color;
    private List<TreeNode> children;
    private String longNumber;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** Adds the nodes as children (an empty list marks the node as having children not loaded yet). */
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** This node or the one below it with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or the one with the id at most maxLevel levels below it, or null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to the list this node and those at most maxLevel levels below it whose text holds the text, top down. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int maxLevel) {
        if (this.text != null && this.text.contains(text)) {
            list.add(this);
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, text, maxLevel - 1);
            }
        }
        return list;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
