// Stand-in for the host platform's TreeListModel (the left tree of a tree list), with only the members that this project calls.
// The root's id is the one the project's code names for the group tree's root.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private final ListView view;
    private TreeNode root = new TreeNode("", ROOT_ID, "");
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();

    public TreeListModel(ListView view) {
        this.view = view;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** Loads the node's children again (the plug-ins may give them) and gives the node. */
    @Override
    public TreeNode refreshNode(Object nodeId) {
        TreeNode node = root.find(String.valueOf(nodeId));
        if (node != null) {
            node.setChildren(view.childNodes(node.getId()));
        }
        return node;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter;
    }
}
