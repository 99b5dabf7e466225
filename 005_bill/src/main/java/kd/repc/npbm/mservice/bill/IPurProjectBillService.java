package kd.repc.npbm.mservice.bill;

import java.util.Map;

public interface IPurProjectBillService {
    /**
     * 根据项目id导入立项单数据
     *
     * @param appId
     * @param failStrategy
     * @param bdProjectId
     * @param partnerId
     * @return
     */
    Map<String,Object> importBdProjectById(Object appId, Object failStrategy, String bdProjectId, String partnerId);

    /**
     * 根据项目组织id、项目id删除立项单数据
     * @param appId
     * @param projectId
     * @param orgId
     */
    void deletePurProjectById(Object appId, String projectId, String orgId);

    /**
     * 根据项目组织id、项目id更新立项单数据
     * @param appId
     * @param projectId
     * @param orgId
     * @param fieldMap 更新的字段
     */
    void updatePurProjectById(Object appId, String projectId, String orgId, Map<String, Object> fieldMap);
}
