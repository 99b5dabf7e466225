// Stand-in for the base module's DefaultOrgUtil, with only the members that this project calls.
// The default org is the first main org the list is filtered to; an edit form registered without
// such a choice has none (null: the form keeps its org).
package kd.repc.common.util;

import java.util.List;

import kd.repc.common.entity.DefaultOrgReg;

public class DefaultOrgUtil {

    public static Long getListUIDefaultOrg(DefaultOrgReg reg) {
        return first(reg.getSelectedMainOrgIds());
    }

    public static Long getEditUIDefaultOrg(DefaultOrgReg reg) {
        return first(reg.getSelectedMainOrgIds());
    }

    static Long first(List<Long> ids) {
        return ids == null || ids.isEmpty() ? null : ids.get(0);
    }
}
