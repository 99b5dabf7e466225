/*
 * Drives a tree-list picker whose tree holds organizations under the org passed in as the "orgId"
 * custom parameter, and whose list holds rows of that org subtree. initializeTree builds the root
 * and its first level. refreshNode and expendTreeNode reload children through getChildNodes, which
 * keeps only unfrozen orgs the user has permission on. Clicking a node reloads the list from its
 * first page. Both buildTreeListFilter and setFilter draw on genRefreshFilter, which limits rows
 * by org subtree, plan status and the caller's include and exclude id lists. beforePackageData
 * fills progconname on each page row, taking it from one of two fields as chosen by a system
 * parameter.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.business.basedata.serviceImpl.PurProjectServiceImpl;
import kd.scm.bid.business.util.OrgTreeUtils;
import kd.scm.bid.business.util.OrgViewUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidOrgProjectTreeListF7Plugin extends StandardTreeListPlugin {

    IPurProjectService purProjectService=new PurProjectServiceImpl();

    @Override
    public void initializeTree(EventObject evt) {
        super.initializeTree(evt);
        // The caller must pass orgId as a custom parameter, since toString() on a missing value
        // throws.
        String rootIdStr = getView().getFormShowParameter().getCustomParam("orgId").toString();
        // A null root leaves the tree as super.initializeTree set it, with no children loaded.
        TreeNode root = OrgTreeUtils.genRootNodeByNodeId(rootIdStr, "02");
        if (root != null) {
            this.getTreeModel().setRoot(root);
            String rootId = root.getId();
            this.getTreeModel().setCurrentNodeId(rootId);

            // The root's children are loaded at once, so the first level shows without the user
            // expanding the root.
            this.getTreeModel().getRoot().setChildren(getChildNodes(rootIdStr));
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent args) {
        super.refreshNode(args);
        String nodeId = args.getNodeId().toString();
        // The default children are replaced with the permission-filtered children, so a refreshed
        // node never shows frozen or unpermitted orgs.
        args.setChildNodes(getChildNodes(nodeId));
    }

    @Override
    public void expendTreeNode(TreeNodeEvent evt) {
        super.expendTreeNode(evt);
        String nodeId = (String) evt.getNodeId();
        // 节点不在树模型中时直接返回
        if (getNode(nodeId) == null) {
            return;
        }
        // The node is refreshed in the model before it is marked open, and it is then handed back
        // as the expanded node.
        TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        node.setIsOpened(true);
        evt.setExpandedNode(node);
    }

    private TreeNode getNode(Object nodeId) {
        return OrgTreeUtils.getNode(nodeId, this.getTreeModel());
    }

    /**
     * 树列表节点点击
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // 节点ID
        String nodeId = evt.getNodeId().toString();
        // 节点不在树模型中时直接返回
        if (getNode(nodeId) == null) {
            return;
        }
        // Children are queried under the clicked node's parent before the list is refreshed for
        // the new node.
        treeListView.getTreeView().queryTreeNodeChildren(evt.getParentNodeId().toString(), nodeId);
        refreshBillList();
    }

    /**
     * 以当前节点生成列表过滤条件，取代默认过滤
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent args) {
        super.buildTreeListFilter(args);
        // Cancelling drops the default tree filter, so the list is limited only by the filter
        // built from the clicked node.
        args.setCancel(true);
        args.addQFilter(this.genRefreshFilter(args.getNodeId().toString()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // Before any click, the list is filtered by the root's subtree, so the first load matches
        // what a click on the root would show.
        filters.add(this.genRefreshFilter(this.getTreeModel().getRoot().getId()));
        super.setFilter(e);
    }

    /**
     * 根据选中树节点生成单据列表的过滤条件
     */
    private QFilter genRefreshFilter(String nodeId) {
        // A blank id yields null rather than a filter.
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        QFilter freezeFilter = new QFilter("isfreeze", "=", false);
        // 获取有权限组织
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Gets the orgs on which the current user holds this permission item for the rebm_purplan
        // entity, and uses them to narrow the subtree lookup below.
        List<Long> hasPermOrgs =
                PermissionServiceHelper.getAllPermissionOrgs(userId, "rebm_purplan", "47150e89000000ac");
        QFilter permOrgFilter = new QFilter("org", "in", hasPermOrgs);
        QFilter otherFilter = freezeFilter.and(permOrgFilter);
        // Looks up org ids under nodeId in org view "02" that also pass the unfrozen and permitted
        // filter, so rows only come from orgs the user may see.
        List<Long> lstChildOrgs = OrgViewUtils.getSubOrgIdIncludeGrand("02", Arrays.asList(Long.valueOf(nodeId)), true, otherFilter);
        QFilter qFilter = new QFilter("purplan.org", "in", lstChildOrgs);
        // Only plans marked unused, in bill status C and at their latest version are listed.
        qFilter.and(new QFilter("planstatus", "=", "unused"));
        qFilter.and(new QFilter("purplan.billstatus", "=", "C"));
        qFilter.and(new QFilter("purplan.islatestversion", "=", true));

        // selePurPlanIdStr is a comma list of plan ids to hide, so "11, 12" becomes [11, 12] after
        // trimming. A part that is not numeric throws NumberFormatException.
        String selePurPlanIdStr = (String) this.getView().getFormShowParameter().getCustomParam("selePurPlanIdStr");
        if (StringUtils.isNotBlank(selePurPlanIdStr)) {
            String[] selePurPlanIdAttr = selePurPlanIdStr.split(",");
            if (selePurPlanIdAttr != null && selePurPlanIdAttr.length > 0) {
                List<Long> purPlanIdList = Arrays.stream(selePurPlanIdAttr).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
                qFilter.and(new QFilter("id", "not in", purPlanIdList));
            }
        }

        String needShowDataPurPlanIdStr = (String) this.getView().getFormShowParameter().getCustomParam("needShowDataPurPlanId");
        if (StringUtils.isNotBlank(needShowDataPurPlanIdStr)) {
            String[] needShowDataPurPlanAttr = needShowDataPurPlanIdStr.split(",");
            if (needShowDataPurPlanAttr != null && needShowDataPurPlanAttr.length > 0) {
                List<Long> needShowDataPurPlanList = Arrays.stream(needShowDataPurPlanAttr).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
                // The ids in needShowDataPurPlanId are joined with or, so these plans enter the
                // result alongside the rows matched above.
                qFilter.or(new QFilter("id", "in", needShowDataPurPlanList));
            }
        }

        return qFilter;
    }

    /**
     * 返回空的明细数据集合
     */
    private Set<String> getDetailEntryData() {
        Set<String> entryDataIds = new HashSet<>();
        return entryDataIds;
    }

    /**
     * 刷新整个表单
     */
    private void refreshListView() {
        ((IListView) this.getView()).refresh();
    }

    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        // The list goes back to page 0 so that the new node's rows start from their first page,
        // and not from the page left open for the last node.
        billList.getEntryState().setCurrentPageIndex(0);
        billList.refresh();
    }

    /**
     * 获取子节点
     */
    private List<TreeNode> getChildNodes(String nodeId) {
        QFilter freezeFilter = new QFilter("isfreeze", "=", false);
        // Permission here is checked against the purproject form of this model's app. The list
        // filter checks rebm_purplan, so tree nodes and list rows are checked separately.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                Long.parseLong(RequestContext.get().getUserId())
                , "02"
                , this.getModel().getDataEntityType().getAppId(), FormTypeConstants.getFormConstant("purproject", this.getClass()), "47156aff000000ac");
        QFilter permOrgFilter = new QFilter("org", "in", allPermOrgs.getHasPermOrgs());
        QFilter otherFilter = freezeFilter.and(permOrgFilter);
        // Children come back sorted by level, then sortcode, then longnumber.
        List<TreeNode> treeNodes = OrgTreeUtils.queryChildNodes(nodeId, "02"
                , otherFilter, "level, sortcode, longnumber");
        return treeNodes;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * 打开单据前传入当前组织节点
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The bill opened from the list gets the current tree node as its orgId.
        String nodeId = String.valueOf(this.treeListView.getTreeModel().getCurrentNodeId());
        e.getParameter().setCustomParam("orgId", nodeId);
    }

    /**
     * 包装分页数据
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageDatas = e.getPageData();
        boolean isEASControl = false;
        // An npbm integratetactics value of "2" takes the name from contract, the field that the plan
        // form fills in that mode. Any other value, or none at all, takes it from cqprogcon.
        Object integratetactics = SystemParamHelper.getSystemParameterValue("npbm", null, "integratetactics");
        // The value is compared by its string form, so a stored number 2 and a string "2" both
        // select contract.
        if (null != integratetactics && "2".equals(integratetactics.toString())) {
            isEASControl = true;
        }
        // Every row on the page is overwritten, so progconname shows whatever the chosen source
        // field holds, null included.
        for (DynamicObject pageData : pageDatas) {
            if (isEASControl) {
                pageData.set("progconname", pageData.get("contract.name"));
            } else {
                pageData.set("progconname", pageData.get("cqprogcon.name"));
            }
        }
    }

}
