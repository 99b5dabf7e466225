// Stand-in for the host platform's TreeNode (a node of a tree list's left tree), with only the members that this project calls.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private final String parentId;
    private final String id;
    private String text;
    private List<TreeNode> children;
    private boolean opened;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The children, or null while they are not loaded. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void setIsOpened(boolean opened) {
        this.opened = opened;
    }

    /** This node or the node with this id below it, or null. */
    public TreeNode find(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode n = c.find(nodeId);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }
}
