// Stand-in for the base bidding module's OrgTreeUtils (org trees of an org view), with only the members that this project calls.
package kd.scm.bid.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import standin.Store;

public class OrgTreeUtils {

    private static TreeNode node(DynamicObject structure) {
        DynamicObject org = structure.getDynamicObject("org");
        DynamicObject parent = structure.getDynamicObject("parent");
        return new TreeNode(parent == null ? "" : String.valueOf(parent.getPkValue()), String.valueOf(org.getPkValue()),
                org.getString("name"));
    }

    /** The node of rootId, or with a blank rootId the view's root; null when there is none. */
    public static TreeNode queryRootNode(String rootId, String orgViewType) {
        if (rootId != null && !rootId.trim().isEmpty()) {
            return genRootNodeByNodeId(rootId, orgViewType);
        }
        List<DynamicObject> roots = OrgViewServiceHelper.structure(orgViewType, null, null, "sortcode");
        return roots.isEmpty() ? null : node(roots.get(0));
    }

    public static TreeNode genRootNodeByNodeId(String nodeId, String orgViewType) {
        List<DynamicObject> found = Store.select("bos_org_structure", new QFilter[]{
            new QFilter("view", "=", orgViewType), new QFilter("org", "=", nodeId)}, null);
        return found.isEmpty() ? null : node(found.get(0));
    }

    public static List<TreeNode> queryChildNodes(String nodeId, String orgViewType, QFilter filter, String orderBy) {
        List<TreeNode> nodes = new ArrayList<>();
        OrgViewServiceHelper.structure(orgViewType, nodeId, filter, orderBy).forEach(s -> nodes.add(node(s)));
        return nodes;
    }

    /** The node of the tree with this id, or null when the tree does not hold it. */
    public static TreeNode getNode(Object nodeId, ITreeModel treeModel) {
        return treeModel.getRoot() == null ? null : treeModel.getRoot().find(String.valueOf(nodeId));
    }
}
