// Stand-in for the base bidding module's BidProjectProcessServiceImpl, with only the members that this project calls (its constructor).
package kd.scm.bid.business.bill.serviceImpl;

public class BidProjectProcessServiceImpl implements kd.scm.bid.business.bill.IBidProjectProcessService {
}
