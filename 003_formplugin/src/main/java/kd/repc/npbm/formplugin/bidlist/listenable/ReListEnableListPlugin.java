/*
 * Serves the list of rebm_listenable records, grouped by a purchase-type tree. It keeps page-cache
 * keys that later callbacks read: defaultOrgId from the filter defaults, searchUserOrgId from a
 * filter search, nodeid from tree clicks or the root, and a one-shot search flag. setFilter turns
 * these keys into a group filter and a createorg filter. The "new" operation is blocked on
 * non-leaf nodes and where the org chain already has a record; otherwise it caches curnodeid and
 * curorgid for the edit form plugin's save.
 */
package kd.repc.npbm.formplugin.bidlist.listenable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 可入围供应商名单列表插件
 */
public class ReListEnableListPlugin extends TemplateGroupBaseDataPlugin {

    protected static final String ENTITYTYPEID = "entitytypeid";
    protected static final String OP_NEW = "new";
    protected static final String IS_PARENT = "isParent";
    protected static final String ISCONTAINNOW = "iscontainnow";
    /**
     * nodeid is set to this root id when defaultOrgId is first cached, and setFilter checks for it
     * to skip the group filter.
     */
    protected final String TREEROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initialize() {

        super.initialize();

        this.setTreeFilterByAppId();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Outside lookup mode the new, edit and delete buttons are hidden.
        if (!listShowParameter.isLookUp()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
        }
    }


    @Override
    public void initializeTree(EventObject e){

        super.initializeTree(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{ISCONTAINNOW});
//        默认显示节点
        TreeNode root = this.getTreeModel().getRoot();
        root.setText("采购类型");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_NEW.equals(operateKey)) {
            //获取当前左侧节点id
            Object currentNodeId = treeListView.getTreeModel().getCurrentNodeId();
            Map<String, Object> focusNode = treeListView.getTreeView().getTreeState().getFocusNode();
            // A null isParent counts as a leaf, so a new record is allowed.
            Boolean isParent = (Boolean) focusNode.get(IS_PARENT);
            if (null != isParent && isParent) {
                //若非末级则不选择当前节点
                this.getView().showTipNotification("非末级采购类型不能新增数据");
                args.setCancel(true);
                return;
            }

            //页面列表当前组织（账单组织即当前组织）
            String searchUserOrgId = this.getPageCache().get("searchUserOrgId");
            // A searched org takes precedence over the default org.
            String curOrgId = (searchUserOrgId == null) ? (this.getPageCache().get("defaultOrgId")) : searchUserOrgId;

            //将左侧节点id和组织id存入页面缓存，以供详情页面分配权限数据时使用
            this.getPageCache().put("curnodeid", currentNodeId.toString());
            this.getPageCache().put("curorgid", curOrgId);
            //判断该组织id是否为当前组织和其他所有组织在当前定义维度下，已经存在一份维度数据
            List<Long> orginAllOrgId = new ArrayList<>();
            // Only records created by the current org or one of its superiors block a new one;
            // records made by subordinates do not, and the form plugin removes them on save. For
            // example, for org 30 with superiors [20,10], a record in the group created by 10
            // cancels the operation.
            orginAllOrgId= OrgUnitServiceHelper.getAllSuperiorOrgs("02", Long.parseLong(curOrgId));
            orginAllOrgId.add(Long.parseLong(curOrgId));
            QFilter qFilter = new QFilter("group", "=", Long.parseLong(currentNodeId.toString())).and(new QFilter("createorg", "in", orginAllOrgId));
            boolean exists = QueryServiceHelper.exists("rebm_listenable", new QFilter[]{qFilter});

            if (exists) {
                getView().showTipNotification("每个采购类型只能存在一条数据");
                args.setCancel(true);
                return;
            }

        }

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList gridview = (BillList) this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = gridview.getCurrentSelectedRowInfo();
        // The row's main org is compared as a string with the filter org. For example, filter org
        // "30" and row org 20 cancel the link.
        long mainOrgId = currentSelectedRowInfo.getMainOrgId();
        String filterOrgId = this.getFilterOrgId();
        if (!filterOrgId.equals(String.valueOf(mainOrgId))) {
            this.getView().showTipNotification("该组织不为数据的创建组织，不允许修改。");
            args.setCancel(true);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Once defaultOrgId is cached, later inits leave it and nodeid unchanged.
        String startDefaultOrgId = this.getView().getPageCache().get("defaultOrgId");
        if (startDefaultOrgId != null) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (commonFilterColumns != null && commonFilterColumns.size() > 0) {
            // The default is taken from the first value of the first common filter column.
            List<Object> defaultValues = commonFilterColumns.get(0).getDefaultValues();
            if (defaultValues != null && defaultValues.size() > 0) {
                String defaultOrgId = defaultValues.get(0).toString();
                this.getView().getPageCache().put("defaultOrgId", defaultOrgId);
                // Starting at the root node means setFilter applies only the createorg filter.
                this.getView().getPageCache().put("nodeid", TREEROOTID);
            }
        }
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, Object> selectedValues = args.getFilterModel().getSelectedValues();
        String id = "";
        List<Map<String, List<Object>>> fastFilterValues = args.getFastFilterValues();
        if (fastFilterValues.size() > 0) {
            // This flag makes the next non-root setFilter skip the group filter; setFilter then
            // resets it.
            this.getPageCache().put("search", "search");
        }
        if (selectedValues != null && (selectedValues.size() != 0)) {
            // The org id is read from the "useorg.id" entry of the selected values.
            id = selectedValues.get("useorg.id").toString();
            String searchUserOrgId = this.getView().getPageCache().get("searchUserOrgId");
            // An unchanged org id leaves the cache as it is.
            if (id.equals(searchUserOrgId)) {
                return;
            }
            this.getView().getPageCache().put("searchUserOrgId", id);
        } else {

            return;
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        Object nodeId = e.getNodeId();
        // setFilter reads this key to choose the group filter.
        this.getPageCache().put("nodeid", nodeId.toString());
    }

    public void setFilter(SetFilterEvent e) {

        List<QFilter> qFilters = e.getQFilters();//该方法统一在过滤条件中添加过滤
        QFilter qFilter = null;
        String nodeid = this.getPageCache().get("nodeid");
        // Without a nodeid, the platform filters are left as they are.
        if (nodeid == null) {
            return;
        }
        String orgId = this.getFilterOrgId();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // Existing filters on createorg, group, parent, or properties starting with "inner"
            // are removed, so only the filters added below apply to them.
            if (next.getProperty().equals("createorg") || next.getProperty().equals("group") || next.getProperty().equals("parent") || next.getProperty().startsWith("inner")) {
                iterator.remove();
            }
        }

        // The root node shows every group and is limited only by creating org.
        if (TREEROOTID.equals(nodeid)) {

            qFilters.add(this.setFilterByCreateOrg(orgId));
            this.getPageCache().put("search", null);
            return;
        } else {

            // During a fast-filter search the group filter is left out, so matches from other
            // groups still show.
            if (!StringUtils.equals("search", this.getPageCache().get("search"))) {

                qFilter = this.setListFilters(nodeid);

                qFilters.add(qFilter);
            }
            qFilters.add(this.setFilterByCreateOrg(orgId));
            // The search flag lasts for one filter pass only.
            this.getPageCache().put("search", null);
        }


    }

    /**
     * A searched org takes precedence over the default org.
     */
    protected String getFilterOrgId() {
        String searchUserOrgId = this.getPageCache().get("searchUserOrgId");
        String defaultOrgId = this.getPageCache().get("defaultOrgId");
        return (searchUserOrgId == null) ? defaultOrgId : searchUserOrgId;
    }

    protected QFilter setFilterByCreateOrg(String orgId) {

        // For example, org 30 with superiors [20,10] gives createorg in [20,10,30].
        List<Long> orginAllOrgId = OrgUnitServiceHelper.getAllSuperiorOrgs("02", Long.parseLong(orgId));
        orginAllOrgId.add(Long.parseLong(orgId));
        return new QFilter("createorg", "in", orginAllOrgId);
    }


    /**
     * Walks the parent chain in bos_org_structure in the same way as the form plugin's version,
     * but with Long ids.
     */
    protected void getAllOrgId(Long orgId, List<Long> allOrgIds) {
        if (orgId==null){
            return;
        }
        DynamicObject allOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent", new QFilter[]{new QFilter("org", "=", orgId)});
        DynamicObject parent = allOrg.getDynamicObject("parent");
        //如果上级组织存在，继续递归获取当前组织的上级组织之上的组织id
        if (null != parent) {
            //id赋值
            Long parentId = parent.getLong("id");
            //添加id
            allOrgIds.add(orgId);
            //递归获取
            getAllOrgId(parentId, allOrgIds);
        }
        //如果不存在上级组织，则支将自身存入到list中并结束递归循环
        else {
            allOrgIds.add(orgId);
        }
    }


    protected QFilter setListFilters(String nodeId) {

        //按当前节点及其下级节点id过滤分组
        DynamicObjectCollection query = QueryServiceHelper.query("relis_specialtyproject", "id", new QFilter[]{new QFilter("parent", "=", Long.parseLong(nodeId))});
        List<Long> ids = new ArrayList<>();
        if (query.size() == 0) {
            ids.add(Long.parseLong(nodeId));
        } else {


            long id;
            // The loop's update clause adds each child's id after its body has read it.
            for (Iterator iterator = query.iterator(); iterator.hasNext(); ids.add(id)) {
                DynamicObject dy = (DynamicObject) iterator.next();
                id = dy.getLong("id");
            }
            ids.add(Long.parseLong(nodeId));
        }

        return new QFilter("group", "in", ids);
    }

    protected void setTreeFilterByAppId() {
        String formId = ((ListView) this.getView()).getBillFormId();
        if (StringUtils.isNotBlank(formId)) {
            // The app id is the text before the first underscore of the form id. For example,
            // "ab_cd" gives the filter entitytypeid = "ab_purtype"; a blank form id adds no
            // filter.
            String appId = formId.split("_")[0];
            this.getTreeModel().getTreeFilter().add(new QFilter("entitytypeid", "=", appId + "_purtype"));
        }
    }
}
