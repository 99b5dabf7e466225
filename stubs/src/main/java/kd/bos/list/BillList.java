// Stand-in for the host platform's BillList (the grid of a list), with only the members that this project calls.
// In a list it shows the list's page; placed on a form, it queries its own rows: the records of the entity that
// the form's metadata names under <key>.entity, under its set-filter listeners' filters, which its
// before-package-data listeners see before they are shown.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Client;
import standin.FormView;
import standin.Show;
import standin.Store;

public class BillList extends Control {

    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private FilterParameter queryFilterParameter;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> packageListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private DynamicObjectCollection rows;

    /** Queries the rows again and shows them. */
    public void refresh() {
        ((ListView) view).loadRows();
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) view).getCurrentSelectedRowInfo();
    }

    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return providerListeners;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        packageListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The rows shown: the list's page, or (on a form) the rows it queried when first asked. */
    public DynamicObjectCollection rows() {
        if (view instanceof ListView) {
            return ((ListView) view).getPage();
        }
        if (rows == null) {
            List<QFilter> filters = new ArrayList<>();
            SetFilterEvent e = new SetFilterEvent(filters);
            setFilterListeners.forEach(l -> l.setFilter(e));
            rows = new DynamicObjectCollection();
            rows.addAll(Store.select(((FormView) view).getMeta().get(key + ".entity", ""),
                    filters.toArray(new QFilter[0]), null));
            BeforePackageDataEvent pack = new BeforePackageDataEvent(rows);
            packageListeners.forEach(l -> l.beforePackageData(pack));
            Client.show("[list " + key + "] " + rows.size() + " rows");
            rows.forEach(r -> Client.show("  " + Show.value(r)));
        }
        return rows;
    }

    public ListModel getListModel() {
        return new ListModel();
    }

    /** The model of the rows shown. */
    public class ListModel {
        public int getDataCount() {
            return rows().size();
        }
    }

    public Object getFocusRowPkId() {
        int focus = entryState.getFocusRow();
        return focus < 0 ? null : rows().get(focus).getPkValue();
    }

    /** The rows shown, with each row's entry key in an entry list. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject r : rows()) {
            all.add(new ListSelectedRow(r.getPkValue(), r.containsProperty("entryid") ? r.get("entryid") : null));
        }
        return all;
    }

    /** The user clicks the link of a row (0 is the first). */
    public void hyperLinkClick(int row) {
        entryState.setFocusRow(row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this)));
    }
}
