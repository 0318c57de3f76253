// Stand-in for the host platform: a click on a tree view node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    /** The node to show expanded (a plug-in gives it when a node expands): the client's look; the tree here shows what refreshNode gives. */
    public void setExpandedNode(Object expandedNode) {
    }
}
