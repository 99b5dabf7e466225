// Stand-in for the base bidding module's IBidCenterService, with only the members that this project calls.
package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBidCenterService {

    DynamicObject getPermissionMember(String userId, Object bidProjectId, String respBusinessNo);

    DynamicObject getTechEvalDataByBidId(Object bidProjectId, Object extra);

    DynamicObject getCommEvalDataByBidId(Object bidProjectId, Object extra);
}
