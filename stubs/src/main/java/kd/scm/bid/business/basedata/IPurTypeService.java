// Stand-in for the base bidding module's IPurTypeService, with only the members that this project calls.
package kd.scm.bid.business.basedata;

public interface IPurTypeService {
}
