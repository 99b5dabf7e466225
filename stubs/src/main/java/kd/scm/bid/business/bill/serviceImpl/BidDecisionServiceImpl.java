// Stand-in for the base bidding module's BidDecisionServiceImpl, with only the members that this project calls:
// it writes the decision's status and its signed-agreement flag in the data store.
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionServiceImpl implements IBidDecisionService {

    private static void write(Object decisionPk, String field, Object value) {
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionPk, "bid_decision");
        decision.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    @Override
    public void saveBillStatus(Object decisionPk, BillStatusEnum status) {
        write(decisionPk, "billstatus", status.getVal());
    }

    @Override
    public void saveIsSignagreementStatus(Object decisionPk) {
        write(decisionPk, "issignagreement", true);
    }
}
