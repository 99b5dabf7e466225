// Stand-in for the base bidding module's SupplierInvitationServiceImpl, with only the members that this project calls (its constructor).
package kd.scm.bid.business.bill.serviceImpl;

public class SupplierInvitationServiceImpl implements kd.scm.bid.business.bill.ISupplierInvitationService {
}
