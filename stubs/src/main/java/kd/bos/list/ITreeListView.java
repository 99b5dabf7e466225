// Stand-in for the host platform's tree-list view (a list with a tree on its left), with only the members that this project calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {

    ITreeModel getTreeModel();

    TreeView getTreeView();
}
