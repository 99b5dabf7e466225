// Stand-in for the host platform's ITreeModel (the left tree of a tree list), with only the members that this project calls.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode refreshNode(Object nodeId);

    List<QFilter> getTreeFilter();
}
