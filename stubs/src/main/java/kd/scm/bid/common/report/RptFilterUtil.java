// Stand-in for the base bidding module's RptFilterUtil (report filters from the filter fields), with only the members that this project calls.
// A filter field named <field> + FLAG_FILTER holds the chosen values: records, ids, or ids as text "1,2".
package kd.scm.bid.common.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import standin.Values;

public class RptFilterUtil {

    public static final String FLAG_FILTER = "filter";
    public static final String FLAG_STARTDATE = "_start";
    public static final String FLAG_ENDDATE = "_end";
    public static final String FLAG_MULTIPLE = "multiple";
    public static final String ROW_ORG = "org";

    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        Object v = value instanceof String ? ((String) value).split(",") : value;
        for (Object e : Values.elements(v)) {
            Object id = e instanceof DynamicObject ? ((DynamicObject) e).getPkValue() : e;
            if (!Values.isNull(id)) {
                ids.add(id instanceof String ? Long.valueOf(((String) id).trim()) : id);
            }
        }
        return ids;
    }

    public static void addMultipleBasicDataEqualsFilter(FilterInfo filterInfo, String filterKey, String fieldKey,
                                                        List<QFilter> out) {
        List<Object> ids = ids(filterInfo.getValue(filterKey));
        if (!ids.isEmpty()) {
            out.add(new QFilter(fieldKey, "in", ids));
        }
    }

    public static void addComboEqualsFilter(FilterInfo filterInfo, String filterKey, String fieldKey,
                                            List<QFilter> out) {
        Object v = filterInfo.getValue(filterKey);
        if (!Values.isNull(v)) {
            out.add(new QFilter(fieldKey, "=", v.toString()));
        }
    }

    public static void addOrgMultipleFilter(FilterInfo filterInfo, String filterKey, String fieldKey,
                                            List<QFilter> out) {
        addMultipleBasicDataEqualsFilter(filterInfo, filterKey, fieldKey, out);
    }
}
