// Stand-in for the base bidding module's IBidDecisionService, with only the members that this project calls.
package kd.scm.bid.business.bill;

import kd.scm.bid.common.enums.BillStatusEnum;

public interface IBidDecisionService {

    void saveBillStatus(Object decisionPk, BillStatusEnum status);

    void saveIsSignagreementStatus(Object decisionPk);
}
