// Stand-in for the host platform's ListView (an open list), with only the members that this project calls.
// It shows a page of the list entity's records: the filters of a filter-panel search as the plug-ins'
// setFilter leaves them, those of the show parameter and of the tree's current node; the plug-ins may supply the
// data provider and see the page before it is shown. A tree list's tree comes from the metadata's
// tree entity (tree.parent links a node to its parent); a click on a node shows its rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Client;
import standin.FormMeta;
import standin.FormView;
import standin.Show;
import standin.Store;

/**
 * Besides the platform's list interface, this stub has methods such as select, pick, search,
 * clickNode and showBill that stand for what a user does; the platform's list gets those actions
 * from its web client.
 */
public class ListView extends FormView implements IListView, ITreeListView {

    /**
     * Every page holds a fixed 50 rows here, whereas the platform's list lets its page size be
     * chosen.
     */
    private static final int PAGE_SIZE = 50;

    private final TreeListModel treeModel;
    private final TreeView treeView = new TreeView(this);
    private final List<QFilter> searchFilters = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection page = new DynamicObjectCollection();
    private boolean clickingNode;
    private boolean reloadAsked;

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        treeModel = meta.get("tree", "").isEmpty() ? null : new TreeListModel(this);
    }

    @Override
    protected String describe() {
        return "list " + meta.id;
    }

    @Override
    protected Control createControl(String key) {
        Control c = super.createControl(key);
        if (c == null && "billlistap".equals(key)) {
            c = new BillList();
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    @Override
    protected void beforeData() {
        if (treeModel == null) {
            return;
        }
        EventObject e = new EventObject(this);
        plugins(StandardTreeListPlugin.class).forEach(p -> p.initializeTree(e));
        TreeNode root = treeModel.getRoot();
        if (root.getChildren() == null) {
            root.setChildren(childNodes(root.getId()));
        }
        if (treeModel.getCurrentNodeId() == null) {
            treeModel.setCurrentNodeId(root.getId());
        }
    }

    @Override
    protected void afterBind() {
        if (treeModel != null) {
            printTree(treeModel.getRoot(), "  ");
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs();
        if (!meta.get("mainorg", "").isEmpty()) {
            FilterColumn org = new FilterColumn();
            org.getDefaultValues().add(kd.bos.context.RequestContext.get().getOrgId());
            init.getCommonFilterColumns().add(org);
        }
        plugins(AbstractListPlugin.class).forEach(p -> p.filterContainerInit(init));
        loadRows();
    }

    /** The children of a node: the tree entity's records under it, as the plug-ins may change them. */
    public List<TreeNode> childNodes(String nodeId) {
        List<TreeNode> nodes = new ArrayList<>();
        String parentField = meta.get("tree.parent", "");
        boolean root = nodeId.equals(treeModel.getRoot().getId());
        if (root || !parentField.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
            if (!parentField.isEmpty()) {
                filters.add(new QFilter(parentField, root ? "is null" : "=", root ? null : nodeId));
            }
            for (DynamicObject d : Store.select(meta.get("tree", ""), filters.toArray(new QFilter[0]), null)) {
                nodes.add(new TreeNode(nodeId, String.valueOf(d.getPkValue()), d.getString("name")));
            }
        }
        RefreshNodeEvent e = new RefreshNodeEvent(nodeId, nodes);
        plugins(StandardTreeListPlugin.class).forEach(p -> p.refreshNode(e));
        return e.getChildNodes();
    }

    private void printTree(TreeNode node, String indent) {
        Client.show(indent + "+ " + node.getText() + " [" + node.getId() + "]");
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> printTree(c, indent + "  "));
        }
    }

    /** Queries the current page of rows and shows it; asked for while the plug-ins handle a node click, once they are done. */
    public void loadRows() {
        if (clickingNode) {
            reloadAsked = true;
            return;
        }
        List<QFilter> filters = new ArrayList<>(searchFilters);
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        plugins(AbstractListPlugin.class).forEach(p -> p.setFilter(setFilter));
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        BillList list = getControl("billlistap");
        if (list.getQueryFilterParameter() != null) {
            filters.addAll(list.getQueryFilterParameter().getQFilters());
        }
        if (treeModel != null) {
            Object node = treeModel.getCurrentNodeId();
            BuildTreeListFilterEvent tree = new BuildTreeListFilterEvent(node);
            plugins(StandardTreeListPlugin.class).forEach(p -> p.buildTreeListFilter(tree));
            String field = meta.get("tree.filter", "");
            if (!tree.isCancel() && !field.isEmpty() && node != null && !node.equals(treeModel.getRoot().getId())) {
                filters.add(new QFilter(field, "=", node));
            }
            filters.addAll(tree.getQFilters());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        plugins(AbstractListPlugin.class).forEach(p -> p.beforeCreateListDataProvider(args));
        list.getCreateListDataProviderListeners().forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider()
                : new ListDataProvider();
        provider.setQuery(meta.entity(), filters, meta.props.getProperty("orderby"));
        int start = list.getEntryState().getCurrentPageIndex() * PAGE_SIZE;
        DynamicObjectCollection rows = provider.getData(start, PAGE_SIZE);
        String entry = meta.get("listentry", "");
        if (!entry.isEmpty()) {
            rows = entryRows(entry, filters);
        }
        BeforePackageDataEvent pack = new BeforePackageDataEvent(rows);
        plugins(AbstractListPlugin.class).forEach(p -> p.beforePackageData(pack));
        page = rows;
        List<String> columns = FormMeta.list(meta.get("columns", "number,name"));
        // Rows are printed as numbered text lines through Client.show, unlike the platform's list,
        // which sends them to a grid in the web client.
        Client.show("[list " + meta.id + "] " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            List<String> cells = new ArrayList<>();
            for (String c : columns) {
                cells.add(c + "=" + Show.ref(rows.get(i).get(c)));
            }
            Client.show("  " + (i + 1) + ". " + String.join(" | ", cells));
        }
    }

    /** An entry list shows one row for each entry row that passes the filters, with its key as entryid. */
    private DynamicObjectCollection entryRows(String entry, List<QFilter> filters) {
        StringBuilder fields = new StringBuilder("id," + entry + ".id as entryid");
        FormMeta.list(meta.get("columns", "")).forEach(c -> fields.append(',').append(c));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(meta.entity(), fields.toString(), filters.toArray(new QFilter[0]), null));
        return rows;
    }

    /** The user expands a row (1 is the first). */
    public void expandRow(int row) {
        ListExpandEvent e = new ListExpandEvent(row - 1);
        plugins(AbstractListPlugin.class).forEach(p -> p.expandClick(e));
    }

    public DynamicObjectCollection getPage() {
        return page;
    }

    /** The user selects rows of the page shown (1 is the first). */
    public void select(int... rows) {
        selected = new ListSelectedRowCollection();
        for (int r : rows) {
            ListSelectedRow row = new ListSelectedRow(page.get(r - 1).getPkValue());
            row.setMainOrgId(page.get(r - 1).getLong(meta.get("mainorg", "org")));
            selected.add(row);
        }
    }

    /** The user picks rows in a lookup list: they go back to the form that opened it. */
    public void pick(int... rows) {
        select(rows);
        setReturnData(selected);
        close();
    }

    /** The user searches in the filter panel. */
    public void search(List<QFilter> filters) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new FilterParameter(filters, null));
        String mainOrg = meta.get("mainorg", "");
        for (QFilter f : filters) {
            args.getFilterModel().getSelectedValues().put(f.getProperty(), f.getValue());
            if (!mainOrg.isEmpty() && (f.getProperty().equals(mainOrg) || f.getProperty().equals(mainOrg + ".id"))) {
                args.getSelectMainOrgIds().add(Long.valueOf(f.getValue().toString()));
            }
        }
        plugins(AbstractListPlugin.class).forEach(p -> p.filterContainerSearchClick(args));
        plugins(AbstractListPlugin.class).forEach(p -> p.filterContainerAfterSearchClick(args));
        searchFilters.clear();
        searchFilters.addAll(filters);
        loadRows();
    }

    /** The user clicks a node of the tree: the list reloads, if the plug-ins ask for it, after they have handled the click. */
    public void clickNode(String nodeId) {
        TreeNode node = treeModel.getRoot().find(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(node == null ? "" : node.getParentid(), nodeId);
        clickingNode = true;
        try {
            plugins(StandardTreeListPlugin.class).forEach(p -> p.treeNodeClick(e));
        } finally {
            clickingNode = false;
        }
        if (reloadAsked) {
            reloadAsked = false;
            loadRows();
        }
    }

    /** The user expands a node of the tree. */
    public void expandNode(String nodeId) {
        TreeNode node = treeModel.getRoot().find(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(node == null ? "" : node.getParentid(), nodeId);
        plugins(StandardTreeListPlugin.class).forEach(p -> p.expendTreeNode(e));
        TreeNode expanded = e.getExpandedNode() != null ? e.getExpandedNode() : treeModel.refreshNode(nodeId);
        if (expanded != null) {
            printTree(expanded, "  ");
        }
    }

    /** Opens the edit form of the list's entity: for the row (1 is the first), or new. */
    public void showBill(int row) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        if (row > 0) {
            select(row);
            HyperLinkClickArgs link = new HyperLinkClickArgs();
            plugins(AbstractListPlugin.class).forEach(pl -> pl.billListHyperLinkClick(link));
            if (link.isCancel()) {
                return;
            }
            p.setPkId(page.get(row - 1).getPkValue());
            p.setStatus(OperationStatus.EDIT);
        }
        Object node = treeModel == null ? null : treeModel.getCurrentNodeId();
        String field = meta.get("tree.filter", "");
        if (row <= 0 && node != null && !field.isEmpty() && !node.equals(treeModel.getRoot().getId())) {
            p.getNewDataValues().put(field, node);
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(p);
        plugins(AbstractListPlugin.class).forEach(pl -> pl.beforeShowBill(e));
        showForm(p);
    }

    /** Opens a new bill as a copy of the selected row (the form sees custom parameter iscopy). */
    private void copyBill() {
        for (int i = 0; i < page.size(); i++) {
            if (!selected.isEmpty() && page.get(i).getPkValue().equals(selected.get(0).getPrimaryKeyValue())) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(getBillFormId());
                p.setPkId(page.get(i).getPkValue());
                p.setCustomParam("iscopy", Boolean.TRUE);
                BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(p);
                plugins(AbstractListPlugin.class).forEach(pl -> pl.beforeShowBill(e));
                showForm(p);
                return;
            }
        }
    }

    /** The main orgs the list is filtered to: the orgs searched for in the filter panel. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (QFilter f : searchFilters) {
            if ("org".equals(f.getProperty()) || "org.id".equals(f.getProperty())) {
                ids.add(Long.valueOf(f.getValue().toString()));
            }
        }
        return ids;
    }

    @Override
    protected OperationResult runOperation(String operationKey) {
        switch (operationKey) {
            case "new":
                showBill(0);
                return new OperationResult();
            case "refresh":
                loadRows();
                return new OperationResult();
            case "copy":
            case "revise":
                copyBill();
                return new OperationResult();
            case "close":
                close();
                return null;
            default:
                DynamicObject[] data = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType(meta.entity()));
                OperationResult r = OperationServiceHelper.executeOperate(operationKey, meta.entity(), data,
                        OperateOption.create());
                if (r.isSuccess() && "delete".equals(operationKey)) {
                    loadRows();
                }
                return r;
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected void childClosed(FormView child) {
        super.childClosed(child);
        if (child.getFormShowParameter() instanceof BillShowParameter && !isClosed()) {
            loadRows();
        }
    }

    public String getBillFormId() {
        return meta.get("billform", meta.id);
    }

    @Override
    public void refresh() {
        loadRows();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }
}
