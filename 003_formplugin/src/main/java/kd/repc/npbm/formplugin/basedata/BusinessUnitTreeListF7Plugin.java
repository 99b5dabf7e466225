/*
 * Shows a tree of organizations from org view type "15" next to a list of rows tied to cost
 * centers. The tree loads unfrozen children on demand, and clicking a node reloads the list from
 * page one. buildTreeListFilter swaps the standard node filter for a costcenter filter from
 * genRefreshFilter. The chkincludechild checkbox picks between that node alone and its whole
 * subtree, and it is seeded from the isIncludeAllSub parameter. setFilter always keeps leaf rows
 * with status C, and after a filter-container search it also limits rows to cost centers under the
 * tree root.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.util.OrgTreeUtils;
import kd.scm.bid.business.util.OrgViewUtils;

public class BusinessUnitTreeListF7Plugin extends StandardTreeListPlugin {

    /**
     * Every OrgTreeUtils and OrgViewUtils call uses this view type, so the tree and the list
     * filters read the same org view.
     */
    private static final String orgViewType = "15";
    /**
     * Only filterContainerSearchClick sets this, and nothing in this class resets it, so from then
     * on every setFilter call adds the root-subtree filter.
     */
    private boolean quickSearch = false;
    
    @Override
    public void initializeTree(EventObject e) {
        // The root is queried with an empty id; if none comes back, the tree keeps its default
        // root and no node is selected.
        TreeNode root = OrgTreeUtils.queryRootNode("", orgViewType);
        if (root != null) {
            getTreeModel().setRoot(root);
            String rootId = root.getId();
            // Selecting the root makes the first list load go through buildTreeListFilter for the
            // root's org id.
            getTreeModel().setCurrentNodeId(rootId);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        // Frozen organizations never become children, and the children are sorted by level,
        // sortcode and longnumber.
        QFilter freezeFilter = new QFilter("isfreeze", "=", false);
        QFilter otherFilter = freezeFilter;
        List<TreeNode> treeNodes = OrgTreeUtils.queryChildNodes(nodeId, orgViewType, otherFilter, "level,sortcode,longnumber");
        e.setChildNodes(treeNodes);
    }
    
    @Override
    public void expendTreeNode(TreeNodeEvent e) {
        String nodeId = (String) e.getNodeId(); 
        // Ids not present in the current tree model are ignored, so nothing is refreshed or marked
        // opened for them.
        if(getNode(nodeId) == null) return;
        // The node is rebuilt from the tree model and flagged as opened, so the view shows it
        // expanded.
        TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    private TreeNode getNode(Object nodeId) {
	    return OrgTreeUtils.getNode(nodeId,getTreeModel());
	}
    
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        if(getNode(nodeId) == null) return;
        // The clicked node's children are loaded under its parent before the list refresh that
        // follows.
        treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
        refreshBillList();
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Cancelling drops the standard tree filter, so the costcenter filter added next is the
        // only node condition.
        e.setCancel(true);
        e.addQFilter(genRefreshFilter(e.getNodeId().toString()));
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // Every load keeps only leaf rows whose status is C, whatever node is selected.
        filters.add(new QFilter("isLeaf", "=", "1").and(new QFilter("status", "=", "C")));
        if (quickSearch) {
            TreeNode root = getTreeModel().getRoot();
            if (root != null) {
                String id = root.getId();
                if(!StringUtils.isBlank(id)) {
                    // The root id is wrapped in a one-element list; the returned ids include the
                    // root's grandchildren as well as its direct children.
                    List<Long> lstChildOrgs = OrgViewUtils.getSubOrgIdIncludeGrand(orgViewType, Arrays.asList(Long.valueOf(id)), true, null);
                    QFilter qFilter = new QFilter("costcenter", "in", lstChildOrgs);
                    filters.add(qFilter);
                }
            }
        }
        // super runs last, so the base class sees the filters added above.
        super.setFilter(e);
    }
    
    private QFilter genRefreshFilter(String nodeId) {
        // A blank id gives a null filter here.
        if(StringUtils.isBlank(nodeId)) {
            return null;
        }
        QFilter qFilter = null;
        // The node id is parsed as a numeric org id; a non-numeric id throws
        // NumberFormatException.
        long orgId = Long.valueOf(nodeId);
        // For node 100, an unchecked box gives costcenter = 100, and a checked box gives
        // costcenter in the ids of 100's subordinate orgs.
        if (Boolean.parseBoolean(getModel().getValue("chkincludechild").toString())) {
            List<Long> lstChildOrgs = OrgViewUtils.getSubOrgIdIncludeGrand(orgViewType, Arrays.asList(orgId), true, null);
            qFilter = new QFilter("costcenter", "in", lstChildOrgs);
        } else {
            qFilter = new QFilter("costcenter", "=", orgId);
        }

        return qFilter;
    }
    
    /**
     * This refreshes the whole list view, so setFilter and buildTreeListFilter run again with the
     * current checkbox value.
     */
    private void refreshListView() {
        ((IListView)this.getView()).refresh();
    }
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        quickSearch = true;
    }
    
    private void refreshBillList() {
        BillList billList = (BillList) getControl("billlistap");
        // The page index goes back to 0, so a node with fewer rows never opens on a page past its
        // last one.
        billList.getEntryState().setCurrentPageIndex(0);
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        boolean isIncludeAllSub = false;
        // The parameter is read only when present; if absent, the checkbox keeps its default.
        if (this.getView().getFormShowParameter().getCustomParam("isIncludeAllSub") != null) {
            isIncludeAllSub = Boolean.parseBoolean(this.getView().getFormShowParameter()
                    .getCustomParam("isIncludeAllSub").toString());
            if (isIncludeAllSub) {
                this.getView().getModel().setValue("chkincludechild", true);
                // updateView pushes the model value to the client, so the checkbox is shown
                // ticked.
                this.getView().updateView("chkincludechild");
            }
        }
        this.getView().setVisible(false, new String[] { "qingview" });
        this.getView().setEnable(true, new String[] { "bar_share" });
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggling chkincludechild re-queries the list, switching between the node alone and its
        // subtree.
        if ("chkincludechild".equals(e.getProperty().getName())) {
            this.refreshListView();
        }
    }
    
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    	// The selected node id goes to the opened form as orgId; String.valueOf turns a missing
    	// selection into "null".
    	String nodeId = String.valueOf(treeListView.getTreeModel().getCurrentNodeId());
    	e.getParameter().setCustomParam("orgId", nodeId);
    }
}
