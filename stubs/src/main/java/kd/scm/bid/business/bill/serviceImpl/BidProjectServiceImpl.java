// Stand-in for the base bidding module's BidProjectServiceImpl, with only the members that this project calls (none but its constructor).
package kd.scm.bid.business.bill.serviceImpl;

import kd.scm.bid.business.bill.IBidProjectService;

public class BidProjectServiceImpl implements IBidProjectService {
}
