// Stand-in for the base bidding module's DefaultOrgReg (which org a form starts with), with only the members that this project calls.
package kd.scm.bid.common.constant.entity;

public class DefaultOrgReg extends kd.repc.common.entity.DefaultOrgReg {

    public DefaultOrgReg(String appId, String orgViewType, String entityId) {
        super(appId, orgViewType, entityId);
    }
}
