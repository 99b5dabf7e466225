// Stand-in for the host platform's TreeNodeEvent (a tree node clicked or expanded), with only the members that this project calls.
package kd.bos.form.control.events;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeEvent {

    private final Object parentNodeId;
    private final Object nodeId;
    private TreeNode expandedNode;

    public TreeNodeEvent(Object parentNodeId, Object nodeId) {
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public void setExpandedNode(TreeNode expandedNode) {
        this.expandedNode = expandedNode;
    }

    public TreeNode getExpandedNode() {
        return expandedNode;
    }
}
