// Stand-in for the host platform's CodeRuleServiceHelper, with only the members that this project calls.
// Code rules are records of entity "bos_coderule" in the data store (bizobject = the entity number,
// prefix); a number is the prefix followed by the next value of the store's sequence.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class CodeRuleServiceHelper {

    private static DynamicObject rule(String entityNumber) {
        return BusinessDataServiceHelper.loadSingle("bos_coderule", "bizobject,prefix",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
    }

    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        return rule(entityNumber) != null;
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule == null ? null : java.util.Objects.toString(rule.getString("prefix"), "") + Store.nextId();
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return rule(entityNumber) == null ? null : new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return getNumber(rule.getEntityNumber(), data, null);
    }
}
