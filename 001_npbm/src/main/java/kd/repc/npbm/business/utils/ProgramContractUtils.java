/*
 * Tracks whether framework contract records (rebm_programingcontractf7) are taken by procurement
 * projects. It gathers contract ids from a project's bid sections and their project entries. It
 * sets those contracts' isused flag and the plan status of matching entries on npbm_purplan bills.
 * It also builds a filter for contracts that no rebm_eascontractentry row references and whose
 * flag is "0" or empty. No fields are shared: each method loads the records it needs and saves
 * them itself.
 */
package kd.repc.npbm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;

/**
 * @description: 框架合约公用工具类
 */
public class ProgramContractUtils {
    /**
     * Gathers the project's contract ids, then sets each contract's isused to "0" and its plan
     * entries to the UNUSED status. If the project is missing or has no contracts, the set is
     * empty and the update loads and saves nothing.
     */
    public static void deleteOldUsedByProjectId(Object projectId) {
        Set<Object> oldContractIds = getProgramIdByProjectId(projectId);
        // 将旧招采项目中使用的框架合约设置为未被立项中使用
        updateProgramContractStatus(oldContractIds.toArray(), "0", PurPlanConstant.PlanStatus.UNUSED.value());
    }

    public static Set<Object> getProgramIdByProjectId(Object projectId) {

        return getProgramIdByProjectIdByField(projectId, "programcontract");

    }

    /**
     * Returns true only when the record loads and its isused flag is true, so an id with no record
     * gives false.
     */
    public static boolean checkProgramContractIsUsedById(Object id) {
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "rebm_programingcontractf7");
        if (contract != null) {
            boolean isUsed = contract.getBoolean("isused");
            if (isUsed) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param contractId
     * @param status
     * @Description 更新框架合约是否被立项使用状态
     */
    public static void updateProgramContractStatus(Object contractId, String status) {
        // The status is stored as given, and nothing is saved when no record loads for the id.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "rebm_programingcontractf7");
        if (contract != null) {
            contract.set("isused", status);
            SaveServiceHelper.save(new DynamicObject[] {contract});
        }
    }

    /**
     * @param contractIds
     * @param useStatus
     * @param planStatus
     * @Description 更新框架合约是否被立项使用状态和购销策划框架合约状态
     */
    public static void updateProgramContractStatus(Object[] contractIds, String useStatus, String planStatus) {
        // A null or empty id array skips all loading and saving.
        if (contractIds != null && contractIds.length > 0) {
            DynamicObject[] contracts =
                BusinessDataServiceHelper.load(contractIds, EntityMetadataCache.getDataEntityType("rebm_programingcontractf7"));
            DynamicObject[] newContracts = new DynamicObject[contracts.length];

            DynamicObject[] purplanEntry = null;
            List<DynamicObject> items = new ArrayList<>();
            for (int i = 0; i < contracts.length; i++) {
                DynamicObject contract = contracts[i];
                contract.set("isused", useStatus);
                newContracts[i] = contract;

                // A null planStatus leaves the plan bills alone, so only the contract flags are
                // saved.
                if (planStatus != null) {
                    // Each contract runs its own query; a plan bill that lists several of the
                    // given contracts reuses its first loaded copy and is added to items once.
                    QFilter qFilter = new QFilter("entryentity.contract", "=", contract.getPkValue());
                    purplanEntry = BusinessDataServiceHelper.load("npbm_purplan", "id,name,org,"
                        + "enumpurtype,entryentity,entryentity.contract,entryentity.planstatus,entryentity.purentryproject,entryentity.planname,"
                        + "entryentity.bidmode,entryentity.purtype,entryentity.planprojectdate", new QFilter[]{qFilter});
                    if (purplanEntry != null) {
                        for (DynamicObject loaded : purplanEntry) {
                            DynamicObject item = loaded;
                            // The linear scan keeps one copy per plan bill. For example, contracts
                            // A and B both sit on bill P. For A, P is loaded, updated and added.
                            // For B, P is loaded again, but B's entries are set on the first copy.
                            // The one saved P therefore carries both changes instead of two copies
                            // that each hold one of them.
                            for (DynamicObject existing : items) {
                                if (existing.getPkValue().equals(loaded.getPkValue())) {
                                    item = existing;
                                    break;
                                }
                            }
                            DynamicObjectCollection entryColl = item.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entry : entryColl) {
                                DynamicObject contractItem = entry.getDynamicObject("contract");
                                // Only entries pointing at the current contract get the new
                                // status, and entries without a contract are skipped.
                                if (contractItem != null && contractItem.getPkValue().equals(contract.getPkValue())) {
                                    entry.set("planstatus", planStatus);
                                }
                            }
                            if (item == loaded) {
                                items.add(item);
                            }
                        }
                    }
                }
            }
            // Plan bills are saved first, in one batch, and only when some matched; the contracts
            // are saved after them.
            if (!items.isEmpty()) {
                SaveServiceHelper.save(items.toArray(new DynamicObject[items.size()]));
            }
            SaveServiceHelper.save(newContracts);
        }
    }

    /**
     * @return 搜索框架合约的公用过滤条件
     */
    public static QFilter getCommonProgramContractFilter() {
        // 获取已经使用过的框架合约的主键ID
        DynamicObject[] hasUsedContractArr = BusinessDataServiceHelper.load("rebm_eascontractentry", "programcontract", new QFilter[0]);
        // Null references are dropped, and the set removes contracts that several rows reference.
        Set<Object> hasUsedContractIds =
            Arrays.stream(hasUsedContractArr).map(x -> x.get("programcontract")).filter(Objects::nonNull).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "not in", hasUsedContractIds); // 过滤未被使用的【框架合约】
        // The or-group is built before it is joined, so the filter reads: not referenced AND
        // (isused is "0" OR isused is null).
        qFilter.and(new QFilter("isused", "=", "0").or(new QFilter("isused", "is null", null)));
        return qFilter;

    }

    /**
     * progConKey names the project-entry field that holds the contract, so callers can read a
     * field other than programcontract. A missing project gives an empty set.
     */
    public static Set<Object> getProgramIdByProjectIdByField(Object projectId, String progConKey) {
        DynamicObject oldProject = BusinessDataServiceHelper.loadSingle(projectId, "npbm_project");
        if (oldProject == null) {
            return new HashSet<>();
        }
        Set<Object> oldContractIds = new HashSet<>();
        if (oldProject != null) {
            DynamicObjectCollection sections = oldProject.getDynamicObjectCollection("bidsection");
            // Missing or empty section and entry collections are skipped, and a contract used in
            // several entries appears once in the set.
            if (sections != null && sections.size() > 0) {
                for (DynamicObject section : sections) {
                    DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
                    if (projectEntry != null && projectEntry.size() > 0) {
                        for (DynamicObject project : projectEntry) {
                            DynamicObject programcontract = project.getDynamicObject(progConKey);
                            if (programcontract != null) {
                                oldContractIds.add(programcontract.getPkValue());
                            }
                        }
                    }
                }
            }
        }
        return oldContractIds;
    }

}
