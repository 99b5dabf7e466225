// Stand-in for the host platform's FilterParameter, with only the members that this project calls.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private final List<QFilter> filters;

    /** The callers give no order (null). */
    public FilterParameter(List<QFilter> filters, String orderBy) {
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }
}
