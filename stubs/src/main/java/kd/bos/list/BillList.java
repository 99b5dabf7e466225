// Stand-in for the host platform's BillList (the grid of a list), with only the members that this project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private FilterParameter queryFilterParameter;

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
}
