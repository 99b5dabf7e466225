// Stand-in for the base bidding module's DefaultOrgUtil, with only the members that this project calls.
package kd.scm.bid.common.util;

import kd.scm.bid.common.constant.entity.DefaultOrgReg;

public class DefaultOrgUtil {

    public static Long getEditUIDefaultOrg(DefaultOrgReg reg) {
        return kd.repc.common.util.DefaultOrgUtil.getEditUIDefaultOrg(reg);
    }
}
