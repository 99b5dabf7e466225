// Stand-in for the base bidding module's ISupplierStatisticService, with only the members that this project calls.
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISupplierStatisticService {

    DynamicObject getSupplierStatistic(Long officialSupplierId, String statisticEntityNumber);
}
