// Stand-in for the base module kd.repc.ressm's IBidStrategicAgreementService, with only the members that this project calls.
package kd.repc.ressm.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBidStrategicAgreementService {

    void createByBidDecision(DynamicObject bidProject);
}
