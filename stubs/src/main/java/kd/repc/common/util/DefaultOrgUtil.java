// Stand-in for the base module kd.repc.common's DefaultOrgUtil, with only the members that this project calls:
// the default org of a list is the first selected main org that is in the org view (bos_org_structure records);
// an edit form registered without such a choice has none (null: the form keeps its org).
package kd.repc.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.repc.common.entity.DefaultOrgReg;

public class DefaultOrgUtil {

    public static Long getListUIDefaultOrg(DefaultOrgReg reg) {
        for (Long org : reg.getSelectedMainOrgIds()) {
            if (!QueryServiceHelper.query("bos_org_structure", "id", new QFilter[]{
                new QFilter("view", "=", reg.getOrgViewType()), new QFilter("org", "=", org)}).isEmpty()) {
                return org;
            }
        }
        return null;
    }

    public static Long getEditUIDefaultOrg(DefaultOrgReg reg) {
        return reg.getSelectedMainOrgIds().isEmpty() ? null : reg.getSelectedMainOrgIds().get(0);
    }
}
