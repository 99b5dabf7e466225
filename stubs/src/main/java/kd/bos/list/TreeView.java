// Stand-in for the host platform's TreeView (the tree control of a tree list), with only the members that this project calls.
package kd.bos.list;

public class TreeView {

    private final ITreeListView owner;

    public TreeView(ITreeListView owner) {
        this.owner = owner;
    }

    /** Loads the children of the node (under its parent) into the tree. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        owner.getTreeModel().refreshNode(nodeId);
    }
}
