// Stand-in for the base bidding module's BidCenterServiceImpl, with only the members that this project calls.
// It answers from the data store: a project's member row of the user, and a project's technical or business
// evaluation (a bid_bidevaluation of the project of that evaltype).
package kd.scm.bid.business.bidcenter.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

public class BidCenterServiceImpl implements IBidCenterService {

    @Override
    public DynamicObject getPermissionMember(String userId, Object bidProjectId, String respBusinessNo) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        if (project == null) {
            return null;
        }
        for (DynamicObject m : project.getDynamicObjectCollection("memberentity")) {
            if (m.getDynamicObject("user") != null && userId.equals(m.getDynamicObject("user").getPkValue().toString())) {
                return m;
            }
        }
        return null;
    }

    private static DynamicObject evaluation(Object bidProjectId, BidOpenTypeEnum type) {
        return BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id", new QFilter[]{
            new QFilter("bidproject", "=", bidProjectId), new QFilter("evaltype", "=", type.getValue())});
    }

    @Override
    public DynamicObject getTechEvalDataByBidId(Object bidProjectId, Object extra) {
        return evaluation(bidProjectId, BidOpenTypeEnum.TECHNICAL);
    }

    @Override
    public DynamicObject getCommEvalDataByBidId(Object bidProjectId, Object extra) {
        return evaluation(bidProjectId, BidOpenTypeEnum.BUSSINESS);
    }
}
