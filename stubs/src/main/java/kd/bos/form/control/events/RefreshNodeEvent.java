// Stand-in for the host platform's RefreshNodeEvent (a tree node's children to load), with only the members that this project calls.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent {

    private final Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object nodeId, List<TreeNode> childNodes) {
        this.nodeId = nodeId;
        this.childNodes = childNodes;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }
}
