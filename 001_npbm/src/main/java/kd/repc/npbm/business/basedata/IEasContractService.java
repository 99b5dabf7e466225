/*
 * Declares a single lookup that returns a record collection for a strategic id.
 */
package kd.repc.npbm.business.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEasContractService {
       DynamicObjectCollection getByStrategic(Long id);
}
