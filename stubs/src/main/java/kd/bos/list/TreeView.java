// Stand-in for the host platform's TreeView (the tree control of a tree list), with only the members that this project calls.
package kd.bos.list;

public class TreeView {

    private final ITreeListView owner;

    public TreeView(ITreeListView owner) {
        this.owner = owner;
    }

    /** What the client shows of the tree: the focused node (the current one). */
    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The state of the tree control. */
    public class TreeState {

        /** The focused node: "id", "text" and "isParent" (whether it has child nodes). */
        public java.util.Map<String, Object> getFocusNode() {
            java.util.Map<String, Object> node = new java.util.HashMap<>();
            Object id = owner.getTreeModel().getCurrentNodeId();
            kd.bos.entity.tree.TreeNode found = id == null ? null : owner.getTreeModel().refreshNode(id);
            if (found != null) {
                node.put("id", found.getId());
                node.put("text", found.getText());
                node.put("isParent", found.getChildren() != null && !found.getChildren().isEmpty());
            }
            return node;
        }
    }

    /** Loads the children of the node (under its parent) into the tree. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        owner.getTreeModel().refreshNode(nodeId);
    }
}
