/*
 * Queries the id column of rebm_eascontractbill records whose strategypact equals the given id and
 * returns that collection.
 */
package kd.repc.npbm.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.repc.npbm.business.basedata.IEasContractService;

public class EasContractServiceImpl implements IEasContractService {
   @Override
   public DynamicObjectCollection getByStrategic(Long id) {
       QFilter qFilter = new QFilter("strategypact", "=",id);
       return QueryServiceHelper.query("rebm_eascontractbill",
				"id",new QFilter[]{qFilter});
   }
}
