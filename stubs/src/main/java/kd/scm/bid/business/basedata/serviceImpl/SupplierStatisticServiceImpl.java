// Stand-in for the base bidding module's SupplierStatisticServiceImpl, with only the members that this project calls.
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;

public class SupplierStatisticServiceImpl implements ISupplierStatisticService {

    /** The supplier's statistic record ("supplier" = the official supplier), made and saved if it has none. */
    @Override
    public DynamicObject getSupplierStatistic(Long officialSupplierId, String statisticEntityNumber) {
        DynamicObject statistic = BusinessDataServiceHelper.loadSingle(statisticEntityNumber, "id,supplier",
                new QFilter[]{new QFilter("supplier", "=", officialSupplierId)});
        if (statistic == null) {
            statistic = new DynamicObject(EntityMetadataCache.getDataEntityType(statisticEntityNumber));
            statistic.set("supplier", officialSupplierId);
            SaveServiceHelper.save(new DynamicObject[]{statistic});
        }
        return statistic;
    }
}
