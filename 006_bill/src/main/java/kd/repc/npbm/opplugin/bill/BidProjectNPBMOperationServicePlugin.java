package kd.repc.npbm.opplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.repc.common.enums.resm.RegSupplierStatusEnum;
import kd.repc.common.util.resm.StockUtils;
import kd.repc.common.util.resm.SupplierServiceOrgUtil;
import kd.repc.npbm.business.bill.IPurPlanService;
import kd.repc.npbm.business.bill.serviceImpl.PurPlanServiceImpl;
import kd.repc.npbm.business.utils.ProgramContractUtils;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.repc.resm.business.util.SupplierSyncUtil;
import kd.repc.resm.common.util.RegSupplierUtil;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.opplugin.bill.BidProjectOperationServicePlugin;

/**
 * Holds no state besides the two service instances created per plugin object; everything else is
 * passed through method arguments or local maps.
 */
public class BidProjectNPBMOperationServicePlugin extends BidProjectOperationServicePlugin {
    IBidProjectService projectService = new BidProjectServiceImpl();
    /**
     * Sets the plan status of purchase-plan detail entries by a set of entry ids, both to occupy
     * them for the project and to release them.
     */
    private IPurPlanService purPlanService = new PurPlanServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Field keys listed here are loaded into the data entities the operation hands to
        // validators and transaction hooks; each of these is read by the code below, on top of the
        // parent's list.
        e.getFieldKeys().add("programcontract");
        e.getFieldKeys().add("cqprogcon");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("purplanentry");
        e.getFieldKeys().add("purtype");
        e.getFieldKeys().add("isenablelist");
        e.getFieldKeys().add("isrequiredlist");
        e.getFieldKeys().add("sectionname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registered in addition to the parent's validators; it is called for every operation key
        // but only acts on save, submit and audit.
        e.addValidator(new Validator4BidProject());
    }

    /**
     * Non-static inner class so it can call the outer plugin's getIntegrateTactics,
     * isCqProgConUsed, findPurtype and isExit. Errors are attached per data entity through
     * addErrorMessage, and the contract-usage loop does not stop at an error, so one bill can get
     * a message for each taken contract.
     */
    public class Validator4BidProject extends AbstractValidator {

        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            String key = this.getOperateKey();
            //新保存的数据就说明不存在，直接校验，而已存在的就不一定，得比较是否相同，相同就不需要进行校验
            if ("save".equals(key) || "submit".equals(key)) {
                // Read once per validate call. When the parameter is unset, String.valueOf yields
                // "null", neither branch matches, fieldKey stays null, and both the usage check
                // and programValidate are skipped for save and submit.
                String integrateTactics = getIntegrateTactics();
                String fieldKey = null;//字段名称
                if ("1".equals(integrateTactics)) {//委托框架
                    fieldKey = "cqprogcon";
                } else if ("2".equals(integrateTactics)) {//委托直签
                    fieldKey = "programcontract";
                }
                if (null != fieldKey) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // fromDatabase is false for a bill never saved, so every selected contract
                        // is checked; for a stored bill only contracts not already linked to it in
                        // the database are checked.
                        boolean isFromDB = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                        // Passed to isCqProgConUsed so that rows belonging to this same bill are
                        // left out of the conflict search.
                        Object bidProjectId = dataEntity.getDataEntity().getPkValue();//拿到当前单据id值
                        if (!isFromDB) {//新增的单据
                            DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
                            for (DynamicObject section : sections) {
                                DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
                                for (DynamicObject project : projectEntry) {
                                    DynamicObject programcontract = project.getDynamicObject((fieldKey));
                                    if (programcontract != null) {
                                        Object progContractId = programcontract.getPkValue();
                                        boolean isused = false;
                                        if ("1".equals(integrateTactics)) {//委托框架
                                            // In entrusted-framework mode the check is a direct
                                            // SQL lookup that ignores this bill's own rows, so
                                            // keeping a contract this bill already holds is not a
                                            // conflict.
                                            isused = isCqProgConUsed(bidProjectId, progContractId);
                                        } else {  //委托直签
                                            // In direct-signing mode the check goes through
                                            // ProgramContractUtils and takes only the contract id.
                                            isused = ProgramContractUtils.checkProgramContractIsUsedById(progContractId);
                                        }
                                        if (isused) {
                                            // The contract name is included so the user can tell
                                            // which row to change; a bill with three taken
                                            // contracts gets three messages.
                                            this.addErrorMessage(dataEntity, "合约规划:" + programcontract.getString("name") + "已经被使用了，请重选。");
                                        }
                                    }
                                }
                            }
                        } else {
                            // 查询单据对应的所有合约规划
                            Set<Object> programIdSet = ProgramContractUtils.getProgramIdByProjectIdByField(dataEntity.getValue("id"), (fieldKey));
                            // Only contracts outside programIdSet are checked. Example: stored
                            // contracts {P1, P2} and current rows {P2, P3} → only P3 is looked up.
                            DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
                            for (DynamicObject section : sections) {
                                DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
                                for (DynamicObject project : projectEntry) {
                                    DynamicObject programcontract = project.getDynamicObject((fieldKey));
                                    if (programcontract != null) {
                                        Object progContractId = programcontract.getPkValue();
                                        if (!programIdSet.contains(progContractId)) {//如果在programIdSet中没有当前合约规划，那么就得对比其他单据是否含有这条记录
                                            boolean isused = false;
                                            if ("1".equals(integrateTactics)) {//委托框架
                                                isused = isCqProgConUsed(bidProjectId, progContractId);
                                            } else {
                                                isused = ProgramContractUtils.checkProgramContractIsUsedById(progContractId);
                                            }
                                            if (isused) {
                                                this.addErrorMessage(dataEntity, "合约规划:" + programcontract.getString("name") + "已经被使用了，请重选。");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Runs for each bill only in modes 1 and 2 on save and submit; on audit it
                        // is called for every mode, and mode 3 returns early inside it.
                        this.programValidate(dataEntity, key);
                    }
                }
            }

            // Runs after the contract checks above, so a submitted bill can collect messages from
            // both blocks.
            if (StringUtils.equals("submit", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    //招标编号没使用时，需要进行校验
                    String billno = dataEntity.getBillNo();
                    DynamicObject bidProject = dataEntity.getDataEntity();
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    // Other bills with the same number count only when their billstatus is not "A"
                    // and their id differs, so resubmitting the same bill never clashes with
                    // itself.
                    QFilter qFilter2 = new QFilter("billstatus", "!=", "A").and(new QFilter("id", "!=", bidProject.getPkValue()));
                    Boolean isExit = isExit(qFilter, qFilter2);
                    if (isExit) {
                        this.addErrorMessage(dataEntity, "“招标编号”已存在，请修改。");
                    }
                    //单标段时校验第一个标段采购清单的项目，多标段时逐个标段校验
                    String purModel = (String) dataEntity.getValue("purmodel");
                    //项目采购和联合采购才需要校验
                    if (PurchaseModel.ProjectProcurement.getVal().equals(purModel) || PurchaseModel.ConsortiumPurchasing.getVal().equals(purModel)) {
                        DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
                        if (sections == null || sections.size() == 0) {
                            this.addErrorMessage(dataEntity, "“标段”不能为空。");
                        } else {
                            // The flag decides whether only the first section or every section is
                            // checked.
                            boolean enableMultiSection = (boolean) dataEntity.getValue("enablemultisection");
                            //分录中没有purentryproject属性时，从数据库重新加载标段
                            DynamicObjectType entryType = sections.get(0).getDynamicObjectCollection("projectentry").getDynamicObjectType();
                            if (entryType.getProperty("purentryproject") == null) {
                                // Reloads the bill by primary key from the bid_project entity, and
                                // its stored sections replace the in-memory ones for the rest of
                                // this check.
                                DynamicObject dObj = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), "bid_project");
                                sections = dObj.getDynamicObjectCollection("bidsection");
                            }
                            for (int i = 0; i < sections.size(); i++) {
                                DynamicObject section = sections.get(i);
                                String name = section.getString("sectionname");
                                DynamicObjectCollection purDetails = section.getDynamicObjectCollection("projectentry");
                                // With multi-section off only sections.get(0) is checked and the
                                // loop breaks. Example: three sections with enablemultisection
                                // false → only the first is checked, with row numbers in the
                                // messages.
                                if (!enableMultiSection) {
                                    validateProject4SingleSection(dataEntity, purDetails);
                                    break;
                                } else {
                                    // With multi-section on every section is checked and named in
                                    // its message.
                                    validateProject4MultiSection(dataEntity, name, purDetails);
                                }
                            }
                        }
                    }
                }
            }

            // Audit repeats only the purchase-type rule check, and programValidate reloads the
            // bill from npbm_project for this key.
            if (StringUtils.equals("audit", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.programValidate(dataEntity, key);
                }
            }
        }

        /*
         * 合约规划及采购计划校验
         * */
        public void programValidate(ExtendedDataEntity dataEntity, String key) {
            // Checks that project entries link a purchase plan, a program contract or both, as the
            // matching purchase-type rule asks. The rule comes from findPurtype using the bill's
            // purchase type and org. Each branch returns at its first gap, so at most one message
            // is added per bill and call.
            String integrateTactics = getIntegrateTactics();
            if ("3".equals(integrateTactics)) {//保留模式，则不进行校验
                return;
            }
            // Mode 1 checks cqprogcon; any other mode that gets here, including the unset "null"
            // value on audit, checks programcontract.
            String progConKey = "1".equals(integrateTactics) ? "cqprogcon" : "programcontract";

            DynamicObject bidProject = null;
            // Save checks the in-memory bill. Submit does too when purtype was loaded, else it
            // reloads from npbm_project. Audit and any other key always reload, so they check
            // stored data.
            if ("save".equals(key)) {
                bidProject = (DynamicObject) dataEntity.getDataEntity();
            } else if ("submit".equals(key)) {
                DynamicObject bid = (DynamicObject) dataEntity.getDataEntity();
                DynamicObject purType = bid.getDynamicObject("purtype");
                if (purType == null) {
                    bidProject = BusinessDataServiceHelper.loadSingle(bid.getPkValue(), EntityMetadataCache.getDataEntityType("npbm_project"));
                } else {
                    bidProject = bid;
                }
            } else {
                DynamicObject bid = (DynamicObject) dataEntity.getDataEntity();
                bidProject = BusinessDataServiceHelper.loadSingle(bid.getPkValue(), EntityMetadataCache.getDataEntityType("npbm_project"));
            }

            DynamicObject purType = bidProject.getDynamicObject("purtype");
            // The bill's org must be set; its Long id starts the org-tree search in findPurtype.
            Long orgId = (Long) ((DynamicObject) bidProject.getDynamicObject("org")).getPkValue();
            String purModel = bidProject.getString("purmodel");
            //采购类型不为空且采购模式为01时才校验
            if (purType != null && purModel.equals("01")) {
                List parentlist = new ArrayList(10);
                // null means no rule entry was found for the org or any superior, and then nothing
                // is checked. Otherwise the map always holds type, controlprocontract and
                // controlpurplan, so the three gets below are never null.
                Map<String, Boolean> purMap = findPurtype(purType, orgId);
                if (purMap != null) {
                    Boolean type = (Boolean) purMap.get("type");
                    Boolean con = (Boolean) purMap.get("controlprocontract");
                    Boolean plan = (Boolean) purMap.get("controlpurplan");
                    DynamicObjectCollection sectionEntry = bidProject.getDynamicObjectCollection("bidsection");
                    // Both flags true: a section with no entries gets the purchase-plan message.
                    // Per row a missing plan is reported before a missing contract, and the first
                    // gap ends the whole check. Example: row 1 has a contract but no plan → only
                    // the plan message is added.
                    if (con.booleanValue() && plan.booleanValue()) {
                        //同时控制合约规划和采购计划
                        for (DynamicObject section : sectionEntry) {
                            DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
                            if (projectEntry.size() == 0) {
                                this.purtypeTitle(dataEntity, type);
                                return;
                            }
                            for (DynamicObject project : projectEntry) {
                                DynamicObject programContract = project.getDynamicObject(progConKey);
                                DynamicObject purPlan = project.getDynamicObject("purplanentry");
                                if (purPlan == null) {
                                    this.purtypeTitle(dataEntity, type);
                                    return;
                                }
                                if (programContract == null) {
                                    this.contractTitle(dataEntity, type);
                                    return;
                                }
                            }
                        }
                    } else if (con.equals(false) && plan.booleanValue()) {
                        //只控制采购计划
                        for (DynamicObject section : sectionEntry) {
                            DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
                            if (projectEntry.size() == 0) {
                                this.purtypeTitle(dataEntity, type);
                                return;
                            }
                            for (DynamicObject project : projectEntry) {
                                DynamicObject purPlan = project.getDynamicObject("purplanentry");
                                if (purPlan == null) {
                                    this.purtypeTitle(dataEntity, type);
                                    return;
                                }
                            }
                        }
                    } else if (con.booleanValue() && plan.equals(false)) {
                        //只控制合约规划
                        for (DynamicObject section : sectionEntry) {
                            DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
                            if (projectEntry.size() == 0) {
                                this.contractTitle(dataEntity, type);
                                return;
                            }
                            for (DynamicObject project : projectEntry) {
                                DynamicObject programContract = project.getDynamicObject(progConKey);
                                if (programContract == null) {
                                    this.contractTitle(dataEntity, type);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * type true means a rule entry for the bill's purchase type or one of its ancestors
         * matched, so the message names the purchase type; false means the default entry matched,
         * so it names the organization.
         */
        private void contractTitle(ExtendedDataEntity dataEntity, Boolean type) {
            if (type.booleanValue()) {
                this.addErrorMessage(dataEntity, "该采购类型必须关联合约规划，请重新操作");
            } else {
                this.addErrorMessage(dataEntity, "该组织下的招标立项必须关联合约规划，请重新操作");
            }
        }

        /**
         * Same choice of wording as contractTitle, for a missing purchase plan.
         */
        private void purtypeTitle(ExtendedDataEntity dataEntity, Boolean type) {
            if (type.booleanValue()) {
                this.addErrorMessage(dataEntity, "该采购类型必须关联采购计划，请重新操作");
            } else {
                this.addErrorMessage(dataEntity, "该组织下的招标立项必须关联采购计划，请重新操作");
            }
        }

        /**
         * Stops at the first entry without purentryproject, so a section yields at most one
         * message; null entries are skipped.
         */
        public void validateProject4MultiSection(ExtendedDataEntity dataEntity, String name, DynamicObjectCollection purDetails) {
            for (int j = 0; j < purDetails.size(); ++j) {
                DynamicObject purDetail = (DynamicObject) purDetails.get(j);
                if (purDetail != null) {
                    DynamicObject purpro = purDetail.getDynamicObject("purentryproject");
                    if (purpro == null) {
                        this.addErrorMessage(dataEntity, "当前标段“" + name + "”对应的采购列表信息中“项目”不能为空。");
                        return;
                    }
                }
            }

        }

        /**
         * Unlike the multi-section check it keeps going and adds one message per row, using
         * 1-based numbers: a gap at j = 2 is reported as row 3.
         */
        public void validateProject4SingleSection(ExtendedDataEntity dataEntity, DynamicObjectCollection purDetails) {
            for (int j = 0; j < purDetails.size(); ++j) {
                DynamicObject purDetail = (DynamicObject) purDetails.get(j);
                if (purDetail != null) {
                    DynamicObject purpro = purDetail.getDynamicObject("purentryproject");
                    if (purpro == null) {
                        this.addErrorMessage(dataEntity, "采购列表信息中第" + (j + 1) + "行“项目”不能为空。");
                    }
                }
            }

        }
    }

    /**
     * 根据采购类型和组织id，逐级向上级组织查询招采业务规则
     *
     * @return 控制参数，type为true代表按采购类型匹配，false代表按默认采购类型匹配
     */
    private Map<String, Boolean> findPurtype(DynamicObject purType, Long orgId) {
        // Looks up the rule set of orgId and matches its entries against the bill's purchase type
        // and then its ancestors, nearest first. Example: type C with parent B with parent A,
        // entries for A and B → B's flags are returned with type true. If none match, the entry
        // for the default purchase type is used, with type false. With no rule set or no match,
        // the search repeats at the direct superior org, and returns null once an org has no
        // superior.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        List<DynamicObject> purList = new ArrayList<>(10);
        // Loads only the number field, to learn whether the org has a rule set and get its id; the
        // full object with its entries is loaded next.
        DynamicObject bidrule = BusinessDataServiceHelper.loadSingle("rebm_bidruleset", "number", new QFilter[]{orgFilter});
        if (bidrule != null) {
            DynamicObject bidObject = BusinessDataServiceHelper.loadSingle(bidrule.getPkValue(), EntityMetadataCache.getDataEntityType("rebm_bidruleset"));
            DynamicObjectCollection bidEntry = bidObject.getDynamicObjectCollection("entryentity");
            Boolean end = true;
            // Fills purList with purType first and then each ancestor, which sets the match
            // priority of the loop below.
            this.queryParent(purType, purList);

            // The outer loop is over the type chain and the inner one over rule entries, so the
            // closest type wins even if an ancestor's entry comes first in entryentity.
            for (DynamicObject dy : purList) {
                for (DynamicObject bidPurType : bidEntry) {
                    DynamicObject pur = bidPurType.getDynamicObject("purtype");
                    // Compares primary keys and skips a pair if either key is null; every rule
                    // entry must have its purtype set.
                    if (pur.getPkValue() != null && dy.getPkValue() != null && pur.getPkValue().equals(dy.getPkValue())) {
                        // Copies both control flags as plain booleans; type true marks a match on
                        // the bill's own type chain.
                        Map<String, Boolean> purMap = new HashMap<>(16);
                        end = false;
                        boolean controlProContract = bidPurType.getBoolean("controlprocontract");
                        boolean controlPurPlan = bidPurType.getBoolean("controlpurplan");
                        if (controlProContract) {
                            purMap.put("controlprocontract", true);
                        } else {
                            purMap.put("controlprocontract", false);
                        }

                        if (controlPurPlan) {
                            purMap.put("controlpurplan", true);
                        } else {
                            purMap.put("controlpurplan", false);
                        }

                        purMap.put("type", true);
                        return purMap;
                    }
                }
            }

            //当前采购类型及其上级都不在业务规则中，按默认采购类型匹配
            if (end) {
                // Loads the purchase type with the fixed id that this method treats as the default
                // type; its entry in the same rule set supplies the flags when no type in the
                // chain has one.
                DynamicObject purtype = BusinessDataServiceHelper.loadSingle("npbm_purtype", String.join(",", "billno", "name"), new QFilter[]{new QFilter("id", "=", 1010818617006240768L)});

                for (DynamicObject bidPurType : bidEntry) {
                    DynamicObject pur = bidPurType.getDynamicObject("purtype");

                    if (pur.getPkValue().equals(purtype.getPkValue())) {
                        Map<String, Boolean> purMap = new HashMap<>(16);
                        boolean controlProContract = bidPurType.getBoolean("controlprocontract");
                        boolean controlPurPlan = bidPurType.getBoolean("controlpurplan");
                        if (controlProContract) {
                            purMap.put("controlprocontract", true);
                        } else {
                            purMap.put("controlprocontract", false);
                        }

                        if (controlPurPlan) {
                            purMap.put("controlpurplan", true);
                        } else {
                            purMap.put("controlpurplan", false);
                        }

                        // type false makes the message helpers word the error at organization
                        // level.
                        purMap.put("type", false);
                        return purMap;
                    }
                }
            }
        }

        //当前组织没有匹配的招采业务规则，到上级组织继续查找
        Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg("02", Collections.singletonList(orgId));
        // A missing map, or an org with no superior, ends the search with null, which makes
        // programValidate skip all checks.
        Long parentOrgId = orgParentMap == null ? null : orgParentMap.get(orgId);
        if (parentOrgId == null) {
            return null;
        }
        return findPurtype(purType, parentOrgId);
    }

    //存在符合的单据就返回true，否则返回false
    public Boolean isExit(QFilter qFilter, QFilter qFilter2) {
        // Both filters must hold; the result is true as soon as one npbm_project row matches.
        Boolean isExit = QueryServiceHelper.exists("npbm_project", new QFilter[]{qFilter, qFilter2});
        return isExit;
    }

    /*
     * 获取采购计划分录id
     * */
    public Set<Long> getPurPlanEntryIdSet(DynamicObjectCollection projectDetailColl) {
        // Collects the distinct ids of purchase-plan entries linked from the given project
        // entries; empty input gives an empty set. Entries loaded without purplanentry are
        // reloaded by their own ids from npbm_projectentry, reading only that field. Two rows on
        // the same plan entry give one id.
        Set<Long> purPlanEntrySet = new HashSet<>();
        Set<Long> projectDetailSet = new HashSet<>();
        if (projectDetailColl.size() > 0) {
            //分录中包含purplanentry属性时直接取值，否则按分录id重新加载
            if (projectDetailColl.get(0).getDataEntityType().getJsonSerializerProperties().toString().contains("purplanentry")) {
                for (int i = 0; i < projectDetailColl.size(); i++) {
                    DynamicObject projectDetail = projectDetailColl.get(i);
                    DynamicObject purPlanEntry = projectDetail.getDynamicObject("purplanentry");
                    if (purPlanEntry != null) {
                        purPlanEntrySet.add(purPlanEntry.getLong("id"));
                    }
                }
            } else {
                for (int i = 0; i < projectDetailColl.size(); i++) {
                    // Each entry's primary key must be a Long for this cast.
                    long id = (Long) projectDetailColl.get(i).getPkValue();
                    projectDetailSet.add(id);
                }
                DynamicObject[] projectDetails = BusinessDataServiceHelper.load("npbm_projectentry", "purplanentry", new QFilter[]{new QFilter("id", "in", projectDetailSet)});
                if (projectDetails != null) {
                    for (int i = 0; i < projectDetails.length; i++) {
                        DynamicObject projectDetail = projectDetails[i];
                        DynamicObject purPlanEntry = projectDetail.getDynamicObject("purplanentry");
                        if (purPlanEntry != null) {
                            purPlanEntrySet.add(purPlanEntry.getLong("id"));
                        }
                    }
                }
            }
        }
        return purPlanEntrySet;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each operation key has its own branch; keys not listed here do nothing beyond the parent
        // plugin's work.
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        //保存时去更新合约规划及采购计划
        if ("save".equals(key) || "submit".equals(key)) {
            String integrateTactics = getIntegrateTactics();
            for (DynamicObject proObj : datas) {
                // Only direct-signing mode records contract occupancy here; in other modes the
                // contract field is left alone on save and submit.
                if ("2".equals(integrateTactics)) {
                    //删除原合约规划占用记录
                    if (proObj.getDataEntityState().getFromDatabase()) {
                        // For a stored bill the old occupancy records are removed first, so
                        // contracts dropped in this edit are freed before the current ones are
                        // marked.
                        ProgramContractUtils.deleteOldUsedByProjectId(proObj.getPkValue());
                    }
                    //设置合约规划状态为已使用
                    DynamicObjectCollection sectionCol = proObj.getDynamicObjectCollection("bidsection");
                    Set<Object> newContractIds = new HashSet<>();
                    for (DynamicObject section : sectionCol) {
                        DynamicObjectCollection projectCol = section.getDynamicObjectCollection("projectentry");
                        for (DynamicObject project : projectCol) {
                            DynamicObject programcontract = project.getDynamicObject("programcontract");
                            if (programcontract != null) {
                                newContractIds.add(programcontract.getPkValue());
                            }
                        }
                    }
                    // Marks every contract still on the bill, so a contract kept from the last
                    // save is marked again after its old record was deleted above; the set
                    // collapses duplicates across rows.
                    ProgramContractUtils.updateProgramContractStatus(newContractIds.toArray(), "1", PurPlanConstant.PlanStatus.PROJECT.value());
                }

                //采购计划明细
                DynamicObjectCollection sectionColl = proObj.getDynamicObjectCollection("bidsection");
                // Rows of all sections are pooled so one id set covers the whole bill.
                DynamicObjectCollection totalNewDetailColl = new DynamicObjectCollection();
                for (int i = 0; i < sectionColl.size(); i++) {
                    DynamicObject section = sectionColl.get(i);
                    DynamicObjectCollection newProjectDetailColl = section.getDynamicObjectCollection("projectentry");
                    totalNewDetailColl.addAll(newProjectDetailColl);
                }
                Set<Long> newPurPlanEntryIdSet = getPurPlanEntryIdSet(totalNewDetailColl);
                //查询原单据中有无这个数据，有的话才能拿到原采购计划分录
                DynamicObject oldBidProject = null;
                // Any RuntimeException from the load is treated as no stored version, and then
                // only the new set is marked.
                try {
                    oldBidProject = BusinessDataServiceHelper.loadSingle(proObj.getPkValue(), "npbm_project");
                } catch (RuntimeException e1) {
                    oldBidProject = null;
                }
                if (oldBidProject != null) {
                    DynamicObjectCollection oldSectionColl = oldBidProject.getDynamicObjectCollection("bidsection");
                    DynamicObjectCollection totalOldDetailColl = new DynamicObjectCollection();
                    for (int i = 0; i < oldSectionColl.size(); i++) {
                        DynamicObject oldSection = oldSectionColl.get(i);
                        DynamicObjectCollection oldProjectDetailColl = oldSection.getDynamicObjectCollection("projectentry");
                        totalOldDetailColl.addAll(oldProjectDetailColl);
                    }
                    Set<Long> oldPurPlanEntryIdSet = getPurPlanEntryIdSet(totalOldDetailColl);
                    //计划状态恢复
                    purPlanService.updateAllVerPurDetailEntryColl(oldPurPlanEntryIdSet, PurPlanConstant.PlanStatus.UNUSED.value());
                }
                purPlanService.updateAllVerPurDetailEntryColl(newPurPlanEntryIdSet, PurPlanConstant.PlanStatus.PROJECT.value());
            }
        }
        //执行删除或者作废操作的处理
        else if ("delete".equals(key) || "invalid".equals(key)) {
            //释放合约规划占用
            for (DynamicObject proObj : datas) {
                // Occupancy is released for every bill, whatever the integration mode.
                ProgramContractUtils.deleteOldUsedByProjectId(proObj.getPkValue());
            }
            //获取采购计划
            for (DynamicObject proObj : datas) {
                // Reloaded from npbm_project so the plan entries to release come from the stored
                // bill.
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(proObj.getPkValue(), "npbm_project");
                DynamicObjectCollection sectionColl = bidProject.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection detailColl = new DynamicObjectCollection();
                for (int i = 0; i < sectionColl.size(); i++) {
                    DynamicObject section = sectionColl.get(i);
                    DynamicObjectCollection projectDetailColl = section.getDynamicObjectCollection("projectentry");
                    detailColl.addAll(projectDetailColl);
                }

                Set<Long> purPlanEntryIdSet = getPurPlanEntryIdSet(detailColl);
                //计划状态恢复
                purPlanService.updateAllVerPurDetailEntryColl(purPlanEntryIdSet, PurPlanConstant.PlanStatus.UNUSED.value());
            }
        } else if ("audit".equals(key)) {
            // Gathers registered-supplier id → org name across all audited bills; a supplier met
            // twice keeps one entry. Messages are sent only after every bill has been processed.
            Map<Long, String> phoneMap = new HashMap<>();
            for (DynamicObject data : datas) {
                //单据审核后，创建供应商，生成入库单
                createOffSupplierAndStock(data, phoneMap);
            }
            //成为已准入的供应商后给其默认联系人发短信
            sendOffSupplierMessage(phoneMap);
        } else if ("unaudit".equals(key)) {
            for (DynamicObject data : datas) {
                // Unaudit rolls back each bill here; invalid runs the same rollback from
                // endOperationTransaction.
                rollbackRegSupplier(data);
            }
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs arg0) {
        super.endOperationTransaction(arg0);
        String key = arg0.getOperationKey();
        DynamicObject[] datas = arg0.getDataEntities();
        // Invalid also passes through beginOperationTransaction, where contracts and plans are
        // released; the supplier rollback is done here in the end hook.
        if ("invalid".equals(key)) {
            for (DynamicObject data : datas) {
                rollbackRegSupplier(data);
            }
        }
    }

    /*
     * 递归查询采购类型及其所有上级
     * */
    public void queryParent(DynamicObject purType, List list) {
        // Adds purType and then recurses on its stored parent, so the list runs from the given
        // type up to the first type with no parent. Each level costs one load of parent and
        // number.
        list.add(purType);
        DynamicObject purTypeObject = BusinessDataServiceHelper.loadSingle("npbm_purtype", String.join(",", "parent", "number"), new QFilter[]{new QFilter("id", "=", purType.getPkValue())});
        DynamicObject parentType = purTypeObject.getDynamicObject("parent");
        if (parentType != null) {
            this.queryParent(parentType, list);
        }
    }

    /**
     * 成为已准入的供应商后给其默认联系人发短信
     */
    public void sendOffSupplierMessage(Map<Long, String> phoneMap) {
        // A null or empty map sends nothing.
        if (null != phoneMap && phoneMap.size() > 0) {
            Iterator<Map.Entry<Long, String>> iterator = phoneMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, String> next = iterator.next();
                String orgName = next.getValue();
                long supId = next.getKey();
                // Only values of exactly 11 digits starting with 1 pass; a 12-digit value, spaces
                // or a leading +86 fail, and that contact is skipped.
                String phoneRegex = "^1[0-9]{10}$";
                // Keys are registered-supplier ids as filled on audit, so contacts are read from
                // resm_regsupplier.
                DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(supId, "resm_regsupplier");
                DynamicObjectCollection linkManColl = regSupplier.getDynamicObjectCollection("entry_linkman");
                if (null != linkManColl && linkManColl.size() > 0) {
                    for (DynamicObject link : linkManColl) {
                        boolean isDefault = link.getBoolean("isdefault_linkman");
                        String phone = link.getString("contactphone");
                        // Every default contact with a valid number gets its own message, so two
                        // default contacts mean two messages.
                        if (isDefault && phone != null && phone.matches(phoneRegex)) {
                            List<String> phones = new ArrayList<>();
                            phones.add(phone);
                            String tip = "您好，恭喜贵司成为" + orgName + "的正式供应商。";
                            ShortMessageInfo messageInfo = new ShortMessageInfo();
                            messageInfo.setPhone(phones);
                            messageInfo.setMessage(tip);
                            // The message is a fixed greeting with the org name inserted, and the
                            // country code is set explicitly.
                            messageInfo.setCountryCode("86");
                            MessageServiceHelper.sendShortMessage(messageInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * 招标立项反审核或作废时回滚拟入库供应商数据
     */
    public void rollbackRegSupplier(DynamicObject data) {
        // Works on a fresh copy of the bill from npbm_project and saves it once at the end, so the
        // rows reverted below are stored.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "npbm_project");
        DynamicObjectCollection sectionColl = bidProject.getDynamicObjectCollection("bidrollsection");
        if (null != sectionColl && sectionColl.size() > 0) {
            DynamicObject offSupplier = null;
            for (int i = 0; i < sectionColl.size(); i++) {
                DynamicObject section = sectionColl.get(i);
                DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
                // A section with no supplier collection gets zero-length arrays, and the row loop
                // is skipped.
                int index = supplierColl == null ? 0 : supplierColl.size();
                // The arrays are indexed by row number k, so rows that are not rolled back leave
                // null slots.
                Object[] pkids = new Object[index];
                Object[] sysPkids = new Object[index];
                Object[] stockIds = new Object[index];
                for (int k = 0; k < index; k++) {
                    DynamicObject supplier = supplierColl.get(k);
                    offSupplier = supplier.getDynamicObject("suppliername");
                    String source = supplier.getString("suppliersource");
                    boolean isFromReg = supplier.getBoolean("isfromregsupplier");
                    //由招标立项审核生成的准正式供应商才允许回滚
                    boolean isauditfromproj = supplier.getBoolean("isauditfromproj");
                    String regSupplierStockId = supplier.getString("reqsupplierstock");
                    if (!StringUtils.isEmpty(regSupplierStockId)) {
                        stockIds[k] = regSupplierStockId;
                    }
                    // Candidates are only rows marked by the audit path (isfromregsupplier and
                    // isauditfromproj) that have a supplier set, and only when their source is
                    // resm_official_supplier.
                    if (isFromReg && isauditfromproj && null != offSupplier) {
                        if ("resm_official_supplier".equals(source)) {//来源于准正式供应商
                            //判断是否存在数据关联
                            offSupplier = BusinessDataServiceHelper.loadSingle(offSupplier.getPkValue(), "resm_official_supplier");
                            if (null != offSupplier) {
                                boolean assignOrg = assignOrg(offSupplier);//调拨
                                boolean isRecord = isRecord(offSupplier);//变动记录
                                boolean isBlack = isBlack(offSupplier);//是否黑名单
                                boolean isEvelTask = isEvelTask(offSupplier);//是否供应商评审任务
                                boolean isOrgGrade = isOrgGrade(offSupplier);//是否供应商组织分等
                                boolean isOrder = isOrder(offSupplier);//采购订单
                                boolean isBid = isBid(offSupplier, bidProject);
                                boolean isStragement = isStragement(offSupplier);//战略及框架协议

                                // Rollback goes ahead only if all eight link checks are false.
                                // Example: a supplier that appears on a single purchase order
                                // stays official, and its row is left untouched.
                                if (!assignOrg && !isRecord && !isBlack && !isEvelTask && !isOrgGrade && !isOrder && !isBid && !isStragement) {
                                    //按招标组织和准正式供应商查找注册供应商
                                    DynamicObject bidOrg = bidProject.getDynamicObject("org");
                                    // The registered supplier is found by the bill's org as
                                    // serviceorg plus the official supplier; the first load gets
                                    // its id and the second loads the full object for editing.
                                    QFilter[] qFilters = new QFilter[]{new QFilter("serviceorg", "=", bidOrg.getPkValue()), new QFilter("officesupplier", "=", offSupplier.getPkValue())};
                                    DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle("resm_regsupplier", "id", qFilters);
                                    regSupplier = BusinessDataServiceHelper.loadSingle(regSupplier.getPkValue(), "resm_regsupplier");
                                    //注册供应商上把入库单信息回滚掉
                                    regSupplier.set("stockorg", null);
                                    regSupplier.set("stockhandler", null);
                                    regSupplier.set("stockdate", null);
                                    regSupplier.set("stockdesc", null);
                                    SaveServiceHelper.update(new DynamicObject[]{regSupplier});
                                    pkids[k] = offSupplier.getPkValue();
                                    // Keeps the linked syssupplier id so the base supplier can be
                                    // deleted after the row loop.
                                    sysPkids[k] = offSupplier.getDynamicObject("syssupplier").getPkValue();

                                    //供应商分录恢复为注册供应商
                                    supplier.set("suppliername", regSupplier);
                                    supplier.set("suppliersource", "resm_regsupplier");
                                    supplier.set("supplier", regSupplier);
                                    //清空供应商统计信息
                                    supplier.set("supplierstatistic", null);
                                }
                            }
                        }
                    }
                }
                //删除基础资料供应商
                TXHandle h = TX.requiresNew();
                // Deletes this section's base suppliers in a new, separate transaction. A failed
                // delete is printed and only that transaction is marked for rollback, so the bill
                // is still saved below; close() ends the transaction on every path.
                try {
                    try {
                        // The filter uses the syssupplier ids gathered for the rolled-back rows of
                        // this section.
                        QFilter[] sysQFilters = new QFilter[]{new QFilter("id", "in", sysPkids)};
                        DeleteServiceHelper.delete("bd_supplier", sysQFilters);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        h.markRollback();
                    }
                } catch (Throwable t) {
                    h.close();
                    throw t;
                }
                h.close();
            }
        }
        // One save of the whole bill after all sections, carrying the reverted supplier rows.
        SaveServiceHelper.update(new DynamicObject[]{bidProject});
    }

    /**
     * 判断供应商是是否引用了战略协议和框架协议
     */
    public boolean isStragement(DynamicObject offSupplier) {
        // True when any rebm_strategicagreement holds this supplier in supplierid; one match is
        // enough.
        QFilter qFilter = new QFilter("supplierid.id", "in", offSupplier.getPkValue());
        DynamicObject[] strategicagreement = BusinessDataServiceHelper.load("rebm_strategicagreement", "id", new QFilter[]{qFilter});
        if (null != strategicagreement && strategicagreement.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断供应商是否被其它招标单据引用
     */
    public boolean isBid(DynamicObject offSupplier, DynamicObject bidProject) {

        // Checks other bid projects first, then five follow-on bill types tied to other projects,
        // and returns at the first hit, in the order shown.
        QFilter qFilter = new QFilter("bidrollsection.supplierentry.supplier", "=", offSupplier.getPkValue());
        QFilter qFilter1 = new QFilter("id", "!=", bidProject.getPkValue());
        // try-with-resources closes each DataSet, including on the early return.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("npbm_project", "npbm_project", "id", new QFilter[]{qFilter, qFilter1}, null)) {
            if (dataSet.hasNext())
                return true;
        }

        // In the follow-on bills the supplier sits under bidsection.supplierentry and the bill
        // links to its project through bidproject; rows of this project are left out.
        QFilter qFilter2 = new QFilter("bidproject.id", "!=", bidProject.getPkValue());
        qFilter = new QFilter("bidsection.supplierentry.supplier", "=", offSupplier.getPkValue());
        //邀请供应商
        try (DataSet rebm_supplierinvitation = QueryServiceHelper.queryDataSet("npbm_supplierinvitation", "npbm_supplierinvitation", "id", new QFilter[]{qFilter.and(qFilter2)}, null)) {
            if (rebm_supplierinvitation.hasNext())
                return true;
        }

        //发标
        try (DataSet rebm_bidpublish = QueryServiceHelper.queryDataSet("npbm_bidpublish", "npbm_bidpublish", "id", new QFilter[]{qFilter.and(qFilter2)}, null)) {
            if (rebm_bidpublish.hasNext())
                return true;
        }

        //开评标记录
        try (DataSet rebm_bidopen = QueryServiceHelper.queryDataSet("npbm_bidopen", "npbm_bidopen", "id", new QFilter[]{qFilter.and(qFilter2)}, null)) {
            if (rebm_bidopen.hasNext())
                return true;
        }

        //商务会谈
        try (DataSet rebm_bustalk = QueryServiceHelper.queryDataSet("npbm_bustalk", "npbm_bustalk", "id", new QFilter[]{qFilter.and(qFilter2)}, null)) {
            if (rebm_bustalk.hasNext())
                return true;
        }

        //决策流程
        try (DataSet rebm_decision = QueryServiceHelper.queryDataSet("npbm_decision", "npbm_decision", "id", new QFilter[]{qFilter.and(qFilter2)}, null)) {
            if (rebm_decision.hasNext())
                return true;
        }

        return false;
    }

    /**
     * 判断供应商是否存在于采购订单中
     */
    public boolean isOrder(DynamicObject offSupplier) {
        // Any repe_orderform that carries this supplier blocks the rollback.
        QFilter qFilter = new QFilter("supplier.id", "in", offSupplier.getPkValue());
        DynamicObject[] orderFormColl = BusinessDataServiceHelper.load("repe_orderform", "supplier.id", new QFilter[]{qFilter});
        if (null != orderFormColl && orderFormColl.length > 0)
            return true;
        return false;
    }

    /**
     * 判断供应商是否存在于组织分等供应商集合中
     */
    public boolean isOrgGrade(DynamicObject offSupplier) {
        // Matches org-grade bills whose multi-select gradesuppliers contains the supplier.
        QFilter qFilter = new QFilter("gradesuppliers.fbasedataid.id", "in", offSupplier.getPkValue());
        DynamicObject[] orgGrades = BusinessDataServiceHelper.load("resm_orggrade", "gradesuppliers.fbasedataid.id", new QFilter[]{qFilter});
        if (null != orgGrades && orgGrades.length > 0)
            return true;
        return false;
    }

    /**
     * 判断供应商是是否引用了供应商评审任务
     */
    public boolean isEvelTask(DynamicObject offSupplier) {
        // The supplier may sit in the single evalsupplier field or in the multi-select
        // multievalsupplier.
        QFilter qFilter = new QFilter("evalsupplier.id", "=", offSupplier.getPkValue());
        qFilter.or(new QFilter("multievalsupplier.fbasedataid.id", "in", offSupplier.getPkValue()));
        DynamicObject[] evalTasks = BusinessDataServiceHelper.load("resm_evaltask", "evalsupplier.id, multievalsupplier.fbasedataid.id", new QFilter[]{qFilter});
        if (null != evalTasks && evalTasks.length > 0)
            return true;
        return false;
    }

    /**
     * 判断供应商是否存在于黑名单
     */
    public boolean isBlack(DynamicObject offSupplier) {
        // Any blacklist row for the supplier counts, whatever its billstatus.
        QFilter qFilter_officialSupplier = new QFilter("officialsupplier", "=", offSupplier.getPkValue());
        DynamicObject[] blackListArr = BusinessDataServiceHelper.load("resm_blacklist", "billstatus,officialsupplier", new QFilter[]{qFilter_officialSupplier});
        if (null != blackListArr && blackListArr.length > 0)
            return true;
        return false;
    }

    /**
     * 判断供应商是否存在于变动记录中
     */
    public boolean isRecord(DynamicObject offSupplier) {
        // Any resm_changemanage row on the supplier counts.
        QFilter filter = new QFilter("official_supplier_f7", "=", offSupplier.getPkValue());
        DynamicObject[] changeManages = BusinessDataServiceHelper.load("resm_changemanage", "id", new QFilter[]{filter});
        if (null != changeManages && changeManages.length > 0)
            return true;
        return false;
    }

    /**
     * 判断供应商是否发生调拨
     */
    public boolean assignOrg(DynamicObject offSupplier) {
        // Example: two org entries and no regsupplier → true; two entries with a regsupplier, or a
        // single entry → false.
        DynamicObjectCollection orgEntry = offSupplier.getDynamicObjectCollection("entry_org");
        if (null != orgEntry && orgEntry.size() > 1) {
            //存在多条组织分录说明发生调拨，关联了注册供应商时不算
            DynamicObject regSupplier = offSupplier.getDynamicObject("regsupplier");
            if (null != regSupplier) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 创建准正式供应商,并将数据流转到供应商档案中
     */
    public void createOffSupplier(DynamicObject data, long id, DynamicObject sup, Map<Long, String> phoneMap, DynamicObject org) {
        // Promotes the registered supplier with the given id to official for one supplier row,
        // sup. A stock bill is generated and saved first. The registered supplier then gets stock
        // fields and OFFICIAL_SUPPLIER status, and a base supplier is built from it. In a new
        // transaction the base supplier is synced or saved, the registered supplier updated and
        // the row repointed.
        DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("resm_regsupplier"));
        // Single-element arrays because the sync utility takes arrays.
        DynamicObject[] suppliers = new DynamicObject[1];
        DynamicObject[] regSuppliers = new DynamicObject[1];
        regSuppliers[0] = regSupplier;
        if (null != regSupplier) {
            // Runs before the new transaction, so a failed stock check throws a KDBizException
            // straight out of this method.
            Object[] regSupplierStockResult = generateRegSupplierStock(data, new DynamicObject[]{regSupplier});
            Set<Long> supplierIdSet = new HashSet<>();

            regSupplier.set("stockorg", data.getDynamicObject("org"));
            regSupplier.set("stockhandler", data.getDynamicObject("creator"));
            regSupplier.set("stockdate", data.get("auditdate"));
            regSupplier.set("stockdesc", "通过招标立项推荐供应商确认该供应商符合要求，成为正式供应商。");
            regSupplier.set("status", "OFFICIAL_SUPPLIER");
            // 同步正式供应商到基础供应商
            DynamicObject supplier = RegSupplierUtil.createSupplier(regSupplier);
            supplier.set("regsupplier", regSupplier);
            supplierIdSet.add(supplier.getLong("id"));
            suppliers[0] = supplier;
            TXHandle h = TX.requiresNew();
            try {
                try {
                    //更新主供应商
                    DynamicObject officeSupplier = regSupplier.getDynamicObject("officesupplier");
                    // With no officesupplier yet, the registered supplier is synced into the built
                    // supplier via SupplierSyncUtil; otherwise the built supplier is just saved.
                    if (officeSupplier == null) {
                        SupplierSyncUtil.regSupSyncToSupplier(regSuppliers, suppliers, supplierIdSet);
                    } else {
                        SaveServiceHelper.save(new DynamicObject[]{supplier});
                    }
                    SaveServiceHelper.update(new DynamicObject[]{regSupplier});

                    //把数据放到准正式供应商中去
                    sup.set("suppliersource", "resm_official_supplier");
                    sup.set("suppliername", supplier);
                    sup.set("supplier", supplier);
                    sup.set("isauditfromproj", true);//标记来源于招标立项审核,据此做反审核
                    // Stores the first value returned by the stock save on the row as
                    // reqsupplierstock.
                    sup.set("reqsupplierstock", regSupplierStockResult[0]);
                    //获取供应商统计信息
                    ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
                    DynamicObject supplierStatistic = suppStatService.getSupplierStatistic((Long) supplier.getPkValue(), "npbm_supplierstatistic");
                    sup.set("supplierstatistic", supplierStatistic.get("id"));
                    // Keyed by registered-supplier id, which is the key sendOffSupplierMessage
                    // uses to load contacts.
                    phoneMap.put((Long) regSupplier.getPkValue(), org.getString("name"));
                } catch (Exception ex) {
                    // The exception is printed and the transaction rolled back, but nothing is
                    // rethrown, so the caller goes on without this supplier being promoted.
                    ex.printStackTrace();
                    h.markRollback();
                }
            } finally {
                h.close();
            }
        }
    }

    /**
     * 创建准正式供应商及入库单,并将数据流转到供应商档案中
     */
    public void createOffSupplierAndStock(DynamicObject data, Map<Long, String> phoneMap) {
        // Makes two passes over the stored bill's bidrollsection rows. The first updates service
        // orgs and collects registered-supplier ids; the second, inside a new transaction,
        // repoints those rows at the new official suppliers. State between the passes is held in
        // local maps keyed by registered-supplier id.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPkValue(), "npbm_project");
        DynamicObject org = bidProject.getDynamicObject("org");
        DynamicObjectCollection sectionColl = bidProject.getDynamicObjectCollection("bidrollsection");
        List<Object> regSupplierIds = new ArrayList<>();
        if (null != sectionColl && sectionColl.size() > 0) {
            for (int i = 0; i < sectionColl.size(); i++) {
                DynamicObject section = sectionColl.get(i);
                DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierColl) {
                    Object resource = supplier.get("suppliersource");
                    DynamicObject sup = supplier.getDynamicObject("suppliername");
                    //只有来源于注册供应商才处理
                    if ("resm_regsupplier".equals(resource)) {
                        regSupplierIds.add(sup.getPkValue());
                        //更新供应商服务组织
                        SupplierServiceOrgUtil.updateServiceOrg(bidProject.getDynamicObject("org").getPkValue(), sup.getPkValue(), null, "resm_regsupplier");
                    } else {
                        SupplierServiceOrgUtil.updateServiceOrg(bidProject.getDynamicObject("org").getPkValue(), sup.getPkValue(), null, "resm_official_supplier");
                    }
                }
            }
        }

        if (!CollectionUtils.isEmpty(regSupplierIds)) {
            // Loads all collected registered suppliers at once; the arrays below are sized to that
            // count and filled from the front.
            DynamicObject[] regSuppliers = BusinessDataServiceHelper.load(regSupplierIds.toArray(), EntityMetadataCache.getDataEntityType("resm_regsupplier"));
            DynamicObject[] syncSuppliers = new DynamicObject[regSuppliers.length];
            DynamicObject[] updateSuppliers = new DynamicObject[regSuppliers.length];
            Set<Long> syncSupplierIdSet = new HashSet<>();
            //注册供应商id到供应商档案的映射
            Map<Object, DynamicObject> supplierMap = new HashMap<>();
            Map<Object, Integer> stockIndexMap = new HashMap<>();
            int syncIndex = 0;
            int updateIndex = 0;
            for (int i = 0; i < regSuppliers.length; i++) {
                DynamicObject regSupplier = regSuppliers[i];
                Set<Long> supplierIdSet = new HashSet<>();

                regSupplier.set("stockorg", data.getDynamicObject("org"));
                regSupplier.set("stockhandler", data.getDynamicObject("creator"));
                regSupplier.set("stockdate", data.get("auditdate"));
                regSupplier.set("stockdesc", "通过招标立项推荐供应商确认该供应商符合要求，成为正式供应商。");

                //将供应商分类状态更新为正式供应商
                DynamicObjectCollection regSupplierGroupEntryList = regSupplier.getDynamicObjectCollection("group_entry");
                for (DynamicObject regSupplierGroupEntry : regSupplierGroupEntryList) {
                    DynamicObject toUpdateRegSupplierGroup = regSupplierGroupEntry.getDynamicObject("sgroup");
                    String groupStatus = regSupplierGroupEntry.getString("groupstatus");
                    if (toUpdateRegSupplierGroup != null && RegSupplierStatusEnum.PASS_EXAM.getValue().equals(groupStatus)) {
                        regSupplierGroupEntry.set("groupstatus", RegSupplierStatusEnum.OFFICIAL_SUPPLIER.getValue());
                    }
                }

                // 同步正式供应商到基础供应商
                DynamicObject supplier = RegSupplierUtil.createSupplier(regSupplier);
                supplier.set("regsupplier", regSupplier);
                supplierIdSet.add(supplier.getLong("id"));
                //更新主供应商
                DynamicObject officeSupplier = regSupplier.getDynamicObject("officesupplier");
                // Suppliers without officesupplier go into the sync array, with their ids in
                // syncSupplierIdSet; the rest go into the update array. syncIndex and updateIndex
                // count the filled slots.
                if (officeSupplier == null) {
                    syncSuppliers[syncIndex] = supplier;
                    syncSupplierIdSet.add(supplier.getLong("id"));
                    syncIndex++;
                } else {
                    updateSuppliers[updateIndex] = supplier;
                    updateIndex++;
                }
                // One entry per supplier with this bill's org name; a later bill with the same
                // supplier overwrites it.
                phoneMap.put((Long) regSupplier.getPkValue(), org.getString("name"));
                supplierMap.put(regSupplier.getPkValue(), supplier);
                // Position i in regSuppliers is also the position of its stock bill in the array
                // returned by generateRegSupplierStock, which builds the bills in the same order.
                stockIndexMap.put(regSupplier.getPkValue(), i);
            }
            // Stock bills, supplier sync and the bill update run in one new transaction; any
            // exception marks it for rollback and is rethrown as a KDBizException with the same
            // message, which fails the audit.
            TXHandle h = TX.requiresNew();
            try {
                try {
                    Object[] regSupplierStocks = generateRegSupplierStock(data, regSuppliers);
                    if (syncSuppliers != null && syncSuppliers.length > 0) {
                        // Arrays.copyOf trims the sync array to its filled slots, so no null
                        // entries reach the sync utility.
                        SupplierSyncUtil.regSupSyncToSupplier(regSuppliers, Arrays.copyOf(syncSuppliers, syncIndex), syncSupplierIdSet);
                    } else {
                        SaveServiceHelper.save(updateSuppliers);
                    }

                    for (int i = 0; i < sectionColl.size(); i++) {
                        DynamicObject section = sectionColl.get(i);
                        DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplier : supplierColl) {
                            Object resource = supplier.get("suppliersource");
                            //只有来源于注册供应商才处理
                            if (!"resm_official_supplier".equals(resource)) {
                                DynamicObject regSupplier = supplier.getDynamicObject("suppliername");
                                if (regSupplier != null) {
                                    DynamicObject officeSupplier = supplierMap.get(regSupplier.getPkValue());
                                    //把数据放到准正式供应商中去
                                    supplier.set("suppliersource", "resm_official_supplier");
                                    supplier.set("suppliername", officeSupplier);
                                    supplier.set("supplier", officeSupplier);
                                    supplier.set("isauditfromproj", true);//标记来源于招标立项审核,据此做反审核
                                    // Picks the saved stock bill by the supplier's position; only
                                    // its id, as text, is stored on the row.
                                    DynamicObject regSupplierStock = (DynamicObject) regSupplierStocks[stockIndexMap.get(regSupplier.getPkValue())];
                                    if (null != regSupplierStock) {
                                        supplier.set("reqsupplierstock", regSupplierStock.getPkValue().toString());
                                    }
                                    //获取供应商统计信息
                                    ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
                                    // Fetches the statistic record of the new official supplier
                                    // from npbm_supplierstatistic; only its id goes on the row.
                                    DynamicObject supplierStatistic = suppStatService.getSupplierStatistic((Long) officeSupplier.getPkValue(), "npbm_supplierstatistic");
                                    supplier.set("supplierstatistic", supplierStatistic.get("id"));
                                }
                            }
                        }
                    }
                    // Saves the bill with the repointed rows inside the same transaction.
                    SaveServiceHelper.update(new DynamicObject[]{bidProject});
                } catch (Exception ex) {
                    h.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            } finally {
                h.close();
            }
        }
    }

    /**
     * 生成注册供应商入库单的通用方法
     */
    public static Object[] generateRegSupplierStock(DynamicObject data, DynamicObject[] regSuppliers) {
        // Builds one resm_reqsupplier_stock bill per registered supplier, in input order, then
        // checks all of them, then saves all of them. Returns what SaveServiceHelper.save returns,
        // or null for a null or empty array; a failed check throws before anything is saved.
        if (null != regSuppliers && regSuppliers.length > 0) {
            DynamicObject[] regSupplierStocks = new DynamicObject[regSuppliers.length];
            for (int k = 0; k < regSuppliers.length; k++) {
                DynamicObject regSupplier = regSuppliers[k];
                //创建注册供应商入库单
                DynamicObject regSupplierStock = new DynamicObject(EntityMetadataCache.getDataEntityType("resm_reqsupplier_stock"));
                regSupplierStock.set("stockhandler", data.getDynamicObject("creator"));
                regSupplierStock.set("serviceorg", data.getDynamicObject("org"));
                regSupplierStock.set("stockdate", data.get("auditdate"));
                regSupplierStock.set("stockdesc", "通过招标立项推荐供应商确认该供应商符合要求，成为正式供应商。");
                // billstatus "C" and fromsource "B" are fixed codes; every date field takes the
                // bill's audit date.
                regSupplierStock.set("billstatus", "C");
                regSupplierStock.set("fromsource", "B");
                regSupplierStock.set("creator", data.getDynamicObject("creator"));
                regSupplierStock.set("createtime", data.get("auditdate"));
                regSupplierStock.set("modifytime", data.get("auditdate"));
                //编码规则不存在或未生成编号时，用时间作为单据编号
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // The code rule is looked up with the bill's org id as text; if no rule exists, or
                // it yields an empty number, the timestamp format is used instead.
                Boolean isExit = CodeRuleServiceHelper.isExist("resm_reqsupplier_stock", regSupplierStock, data.getDynamicObject("org").getPkValue().toString());
                if (isExit) {
                    String codeRuleNumber = CodeRuleServiceHelper.getNumber("resm_reqsupplier_stock", regSupplierStock, data.getDynamicObject("org").getPkValue().toString());
                    if (!StringUtils.isEmpty(codeRuleNumber)) {
                        regSupplierStock.set("billno", codeRuleNumber);
                    } else {
                        // Adding k milliseconds spreads the fallback numbers within one batch: for
                        // the same current time, k = 0 and k = 1 give numbers that differ by one
                        // in the last three digits.
                        regSupplierStock.set("billno", sdf.format(new Date(System.currentTimeMillis() + k)));
                    }
                } else {
                    regSupplierStock.set("billno", sdf.format(new Date(System.currentTimeMillis() + k)));
                }
                DynamicObjectCollection regSupplierEntryList = regSupplierStock.getDynamicObjectCollection("regsupplierentry");
                // Each stock bill holds exactly one supplier entry, named after its registered
                // supplier.
                DynamicObject regSupplierEntry = regSupplierEntryList.addNew();
                regSupplierEntry.set("name", regSupplier.getString("name"));
                DynamicObjectCollection groupColl = regSupplierEntry.getDynamicObjectCollection("group");

                // 入库供应商时, 只填充状态为正式供应商的供应商分类
                DynamicObjectCollection regSupGroupColl = regSupplier.getDynamicObjectCollection("group_entry");
                for (DynamicObject regSupGroup : regSupGroupColl) {
                    DynamicObject group = groupColl.addNew();
                    DynamicObject sGroup = regSupGroup.getDynamicObject("sgroup");
                    String groupStatus = regSupGroup.getString("groupstatus");
                    if (null != regSupGroup && RegSupplierStatusEnum.OFFICIAL_SUPPLIER.getValue().equals(groupStatus)) {
                        group.setParent(regSupplierEntry);
                        group.set("fbasedataid", sGroup.getPkValue());
                    }
                }
                regSupplierEntry.setParent(regSupplierStock);
                regSupplierEntry.set("group", groupColl);
                regSupplierEntry.set("stockorg", data.getDynamicObject("org"));
                regSupplierEntry.set("regsupplier", regSupplier);
                regSupplierStocks[k] = regSupplierStock;
            }

            //注册供应商入库校验: 供应商分类不能已存在于已核准入库的注册供应商中
            Map<String, Map<String, List<DynamicObject>>> checkResultMap = StockUtils.checkRegSupplierStock(regSupplierStocks);
            if (!CollectionUtils.isEmpty(checkResultMap)) {
                StringBuilder message = new StringBuilder();
                message.append("以下供应商分类已核准入库或者已存在核准入库单中:\r\n");
                for (Iterator iterator = checkResultMap.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    Map<String, List<DynamicObject>> supplierEntryAndGroupMap = checkResultMap.get(key);
                    if (!CollectionUtils.isEmpty(supplierEntryAndGroupMap)) {
                        List<DynamicObject> regSupplierStockEntryList = supplierEntryAndGroupMap.get(key + "supplierEntry");
                        List<DynamicObject> regSupplierGroupList = supplierEntryAndGroupMap.get(key + "supplierGroup");
                        for (DynamicObject regSupplierStockEntry : regSupplierStockEntryList) {
                            message.append(regSupplierStockEntry.getString("name"));
                            for (int i = 0; i < regSupplierGroupList.size(); i++) {
                                String name = regSupplierGroupList.get(i).getString("name");
                                if (i == regSupplierGroupList.size() - 1) {
                                    message.append("【").append(name).append("】");
                                } else {
                                    message.append("【").append(name).append("】").append("、");
                                }
                            }
                            message.append("\r\n");
                        }
                    }
                    //只提示第一组校验结果
                    throw new KDBizException(message.toString());
                }
            }
            // Saves all stock bills in one call, after the check has passed.
            Object[] regSupplierResult = SaveServiceHelper.save(regSupplierStocks);
            return regSupplierResult;
        }
        return null;
    }

    protected String getIntegrateTactics() {
        // Reads the integratetactics parameter of the npbm app, with no org given, on every call;
        // String.valueOf turns a missing value into "null", which matches none of the codes 1, 2
        // or 3.
        Object integrateTactics = SystemParamHelper.getSystemParameterValue("npbm", null, "integratetactics");
        //3-保留模式 1-委托框架 2-委托直签
        return String.valueOf(integrateTactics);
    }

    /*
     * 委托框架模式下，判断合约规划是否已被其它招标立项使用
     */
    protected boolean isCqProgConUsed(Object bidProjectId, Object proConId) {
        // Queries the scm route directly. It joins project entries to sections on FENTRYID and
        // looks for rows with this cqprogcon whose section fid differs from bidProjectId. The fids
        // found are collected but only emptiness is used, so a single row makes the contract count
        // as used.
        String sql = "select b.fid from t_bid_projectentry a join t_bid_projectsection b on a.FENTRYID = b.FENTRYID where fcqprogconId = ? and b.fid <> ?";
        Set<Long> conIdSet = new HashSet<>();
        DB.query(DBRoute.of("scm"), sql, new Object[]{proConId, bidProjectId}, rs -> {
            while (rs.next()) {
                conIdSet.add(rs.getLong(1));
            }
            return 0;
        });
        return !conIdSet.isEmpty();
    }
}
