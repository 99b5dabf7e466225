/*
 * Serves purchase-project requests: import is passed straight to the bid module's project service,
 * while delete and update act on the project entity chosen from whereabouts.
 * getEntityTypeIdByWhereabouts maps "rebm" to rebm_purproject and any other value to
 * bid_purproject. Delete and update both use that mapping and log the caller's source before
 * touching data.
 */
package kd.repc.npbm.mservice.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.business.basedata.serviceImpl.PurProjectServiceImpl;

public class PurProjectBillServiceImpl implements IPurProjectBillService {

    /**
     * Each instance builds its own PurProjectServiceImpl, which is used only for import.
     */
    IPurProjectService bidPurProjectService = new PurProjectServiceImpl();

    public static final String BID_PURPROJECT = "bid_purproject";
    public static final String REBM_PURPROJECT = "rebm_purproject";

    @Override
    public Map<String,Object> importBdProjectById(Object bdProjectId,Object ecProjectId,String whereabouts,String projectSource) {
        return bidPurProjectService.importBdProjectById(bdProjectId,ecProjectId, whereabouts, projectSource);
    }

    @Override
    public void deletePurProjectById(Object purProjectId,String whereabouts,String projectSource) {
        // 通过标识获取实体类Id
        String entityTypeId;
        entityTypeId = getEntityTypeIdByWhereabouts(whereabouts);
        Log log = LogFactory.getLog(PurProjectBillServiceImpl.class);
        log.info("远程调用PurProjectBillServiceImpl删除采购项目log: --删除来源-"+projectSource + "--标识-" + whereabouts + "--采购项目id-" + purProjectId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityTypeId);
        // Deletes by primary key, with no existence check made here.
        DeleteServiceHelper.delete(type, new Object[]{purProjectId});
    }

    @Override
    public void updatePurProjectById(Object purProjectId,String whereabouts,String projectSource,Map<String,Object> updateFieldMap) {
        // A null map means nothing to change, so nothing is loaded, logged or saved.
        if (updateFieldMap == null) {
            return;
        }
        // 通过标识获取实体类Id
        String entityTypeId = getEntityTypeIdByWhereabouts(whereabouts);
        // 需要更改的字段名称
        String selectProperties = String.join(",", updateFieldMap.keySet());
        Log log = LogFactory.getLog(PurProjectBillServiceImpl.class);
        log.info("远程调用PurProjectBillServiceImpl修改采购项目信息log: --修改来源-"+projectSource + "--标识-" + whereabouts + "--采购项目id-" + purProjectId);
        // Only the map's keys are loaded, so the fields set below are exactly the fields fetched.
        DynamicObject purProjectLoad = BusinessDataServiceHelper.loadSingle(purProjectId, entityTypeId, selectProperties);
        String key = null;
        Object value = null;
        //遍历更新需要更改的字段
        for (Map.Entry<String, Object> entryOne : updateFieldMap.entrySet()) {
            key = entryOne.getKey();
            value = entryOne.getValue();
            purProjectLoad.set(key, value);
        }
        // Writes the loaded record back with the new field values.
        SaveServiceHelper.update(purProjectLoad);
    }

    protected String getEntityTypeIdByWhereabouts(String whereabouts) {
        String entityTypeId;
        // Null, "bid" and any unknown value all resolve to bid_purproject.
        if ("rebm".equals(whereabouts)) {
            entityTypeId = REBM_PURPROJECT;
        } else if ("bid".equals(whereabouts)) {
            entityTypeId = BID_PURPROJECT;
        } else {
            entityTypeId = BID_PURPROJECT;
        }
        return entityTypeId;
    }

}
