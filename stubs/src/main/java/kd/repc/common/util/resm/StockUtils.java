// Stand-in for the base module kd.repc.common's StockUtils, with only the members that this project calls.
package kd.repc.common.util.resm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StockUtils {

    /**
     * Finds the supplier groups of the new stock bills that an audited stock bill already admitted
     * for the same registered supplier. Keyed by registered supplier id; under it, key+"supplierEntry"
     * holds the new bills' rows and key+"supplierGroup" the groups (with their names). Empty: all clear.
     */
    public static Map<String, Map<String, List<DynamicObject>>> checkRegSupplierStock(DynamicObject[] stockBills) {
        Set<String> admitted = new HashSet<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("resm_reqsupplier_stock", "regsupplierentry",
                new QFilter[]{new QFilter("billstatus", "=", "C")})) {
            for (DynamicObject row : bill.getDynamicObjectCollection("regsupplierentry")) {
                for (DynamicObject group : row.getDynamicObjectCollection("group")) {
                    admitted.add(row.getLong("regsupplier") + "/" + group.getLong("fbasedataid"));
                }
            }
        }
        Map<String, Map<String, List<DynamicObject>>> result = new LinkedHashMap<>();
        for (DynamicObject bill : stockBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("regsupplierentry")) {
                String key = String.valueOf(row.getLong("regsupplier"));
                List<DynamicObject> groups = new ArrayList<>();
                for (DynamicObject g : row.getDynamicObject("regsupplier").getDynamicObjectCollection("group_entry")) {
                    DynamicObject sgroup = g.getDynamicObject("sgroup");
                    if (sgroup != null && admitted.contains(key + "/" + DynamicObject.toLong(sgroup.getPkValue()))) {
                        groups.add(sgroup);
                    }
                }
                if (!groups.isEmpty()) {
                    Map<String, List<DynamicObject>> found = new HashMap<>();
                    found.put(key + "supplierEntry", new ArrayList<>(List.of(row)));
                    found.put(key + "supplierGroup", groups);
                    result.put(key, found);
                }
            }
        }
        return result;
    }
}
