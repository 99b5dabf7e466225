// Stand-in for the host platform's FilterContainerSearchClickArgs (a search in a list's filter panel), with only the members that this project calls.
package kd.bos.form.events;

import kd.bos.entity.filter.FilterParameter;

public class FilterContainerSearchClickArgs {

    private final FilterParameter filterParameter;

    public FilterContainerSearchClickArgs(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
