package kd.repc.npbm.business.bill;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 采购计划相关接口
 */

public interface IPurPlanService {

    /**
     * @description 查询上级组织下未用的采购计划
     * @param currentOrgId
     * @param queryPro
     * @param conditions
     * @return
     */
	DynamicObjectCollection getSuperUnusedPlan(Long currentOrgId, String queryPro, String... conditions);
	

    /**     
     * @param planId  采购计划ID
     * @param billTypeEnum  来源类型枚举
     * @return
     */
    DynamicObject getPurPlanById(Long planId, String billTypeEnum);

    /**
     * Takes only the plan id, without the source type argument of getPurPlanById.
     */
    DynamicObject loadPurPlanById(Long planId);

    /**
     * plContainsStatus is varargs, so callers may pass none.
     */
    DynamicObjectCollection getUsefulPlanEntryByPlan(DynamicObjectCollection planEntryDos, String startDateValue, List<String> convertStatus, String... plContainsStatus);

    /**
     * 获取往来单据
     * @param sourceBillState
     * @param projectId
     * @param statusLs
     * @return
     */
    Collection<? extends DynamicObject> getTypeDataByValues(String sourceBillState, Long projectId, String... statusLs);

    /**
     * 获得月份的范围的季节
     * @param number
     * @return
     */
    String getSeasonByMonth(String number);

    /**
     * 判断日期
     * @param superBill
     * @param superTypeEnum
     * @return
     */
    boolean judgeDateByType(DynamicObject superBill, String superTypeEnum, String... p);

    /**
     * Takes the same kind of superTypeEnum string as judgeDateByType.
     */
    List<String> getSuperTypeStatus(String superTypeEnum);

    /**
     * 创建rows
     * @param entryDys
     * @return
     */
    DynamicObjectCollection createRowsByDynamicObjects(DynamicObjectCollection entryDys);

    /**
     * 获得采购计划DO
     * @param orgId
     * @param datetype
     * @param fieldKeys 字段
     * @return
     */
    DynamicObjectCollection queryPurPlanByOrgAndDate(Long orgId, String datetype, String... fieldKeys);

    /**
     * pId is a Long id, and the result is a single object.
     */
    DynamicObject getSon(Long pId);

    /**
     * Takes an array, so a batch of plans goes in one call.
     */
    void delete(DynamicObject[] chanagePlans);

    /**
     * Takes an array, so a batch of plans goes in one call.
     */
    void add(DynamicObject[] chanagePlans);

    /**
     * 新增一行并设置关联采购计划和计划情况
     * @param sourceId
     * @param sourceBillIdKey
     * @param superBillId
     */
	void addEntry(Long sourceId, String sourceBillIdKey, Long superBillId);

	/**
	 * Takes the same three arguments as addEntry.
	 */
	void deleteEntry(Long sourceId, String sourceBillIdKey, Long superBillId);

	/**
	 * @description 获取主单据对象
	 * @param superBillId
	 * @return
	 */
	DynamicObject getBillByEntryId(Long superBillId);
	
	/**
	 * @description 获取采购计划详细分录
	 * @param superBillId
	 * @return
	 */
	DynamicObject getEntryByEntryId(Long superBillId);

	/**
	 * @description 更新采购计划详细分录的状态
	 * @param superBillIdSet
	 * @param updateBillStatus
	 */
	void updateEntryPlanStatus(Set<Long> superBillIdSet, String updateBillStatus);

	/**
	 * Takes the same arguments as updateEntryPlanStatus.
	 */
	void updateAllVerPurDetailEntryColl(Set<Long> superBillIdSet, String updateBillStatus);

	

}
