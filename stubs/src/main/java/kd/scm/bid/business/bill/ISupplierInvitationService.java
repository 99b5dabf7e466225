// Stand-in for the base bidding module's ISupplierInvitationService, with only the members that this project calls (none: it is a field type).
package kd.scm.bid.business.bill;

public interface ISupplierInvitationService {
}
