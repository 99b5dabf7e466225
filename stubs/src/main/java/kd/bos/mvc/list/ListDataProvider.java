// Stand-in for the host platform's ListDataProvider (reads a list's page of rows), with only the members that this project calls.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {

    private String entity;
    private List<QFilter> filters;
    private String orderBy;

    /** What the list asks for; set by the list before getData. */
    public void setQuery(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Store.select(entity, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit)));
        return page;
    }
}
