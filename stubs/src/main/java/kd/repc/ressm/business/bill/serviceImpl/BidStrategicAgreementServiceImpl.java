// Stand-in for the base module kd.repc.ressm's BidStrategicAgreementServiceImpl, with only the members that this
// project calls: it saves a strategic agreement (ressm_strategicagreement) made from the bid project.
package kd.repc.ressm.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.ressm.business.bill.IBidStrategicAgreementService;

public class BidStrategicAgreementServiceImpl implements IBidStrategicAgreementService {

    @Override
    public void createByBidDecision(DynamicObject bidProject) {
        DynamicObject agreement = new DynamicObject(EntityMetadataCache.getDataEntityType("ressm_strategicagreement"));
        agreement.set("bidproject", bidProject);
        agreement.set("name", bidProject.getString("name"));
        SaveServiceHelper.save(new DynamicObject[]{agreement});
    }
}
