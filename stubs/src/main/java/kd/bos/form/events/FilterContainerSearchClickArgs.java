// Stand-in for the host platform's FilterContainerSearchClickArgs (a search in a list's filter panel), with only the members that this project calls.
package kd.bos.form.events;

import kd.bos.entity.filter.FilterParameter;

public class FilterContainerSearchClickArgs {

    private final FilterParameter filterParameter;

    public FilterContainerSearchClickArgs(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    private final java.util.List<Long> selectMainOrgIds = new java.util.ArrayList<>();
    private final FilterModel filterModel = new FilterModel();
    private final java.util.List<java.util.Map<String, java.util.List<Object>>> fastFilterValues = new java.util.ArrayList<>();

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The main orgs chosen in the panel (none: every org). */
    public java.util.List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }

    /** The values typed in the fast filter, one map per field. */
    public java.util.List<java.util.Map<String, java.util.List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    /** The panel's chosen values: field -> value. */
    public static class FilterModel {
        private final java.util.Map<String, Object> selectedValues = new java.util.LinkedHashMap<>();

        public java.util.Map<String, Object> getSelectedValues() {
            return selectedValues;
        }
    }
}
