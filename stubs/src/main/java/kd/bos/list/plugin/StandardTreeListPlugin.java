// Stand-in for the host platform's StandardTreeListPlugin (the base of tree-list plug-ins), with only the members that this project calls.
// The list runtime builds the tree (root, then the children of a node from the tree's entity) and
// calls these events; a click on a node shows the node's rows.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractListPlugin {

    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = (ITreeListView) view;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
        ((kd.bos.list.IListView) getView()).refresh();
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
