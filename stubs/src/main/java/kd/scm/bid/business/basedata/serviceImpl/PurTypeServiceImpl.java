// Stand-in for the base bidding module's PurTypeServiceImpl, with only the members that this project calls.
package kd.scm.bid.business.basedata.serviceImpl;

import kd.scm.bid.business.basedata.IPurTypeService;

public class PurTypeServiceImpl implements IPurTypeService {
}
