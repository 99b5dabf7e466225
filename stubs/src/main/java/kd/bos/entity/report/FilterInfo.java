// Stand-in for the host platform's FilterInfo (the values of a report's filter fields), with only the members that this project calls.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public Date getDate(String key) {
        return values.getDate(key);
    }
}
