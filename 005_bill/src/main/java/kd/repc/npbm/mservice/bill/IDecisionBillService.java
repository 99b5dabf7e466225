/*
 * Declares two methods that each take four untyped Object arguments; only the second returns a
 * result, a Boolean.
 */
package kd.repc.npbm.mservice.bill;

public interface IDecisionBillService {

    void updateDecisionStatus(Object appId,Object decisionBillId, Object openId, Object user);

    Boolean updateDecisionStatusBySaveContract(Object appId, Object decisionBillId,
			Object openId, Object user);

}
