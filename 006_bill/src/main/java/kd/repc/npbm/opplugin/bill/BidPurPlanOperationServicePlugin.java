/*
 * Checks and maintains purchase plan bills and their entry rows around the save, submit, delete,
 * unaudit and doaudit operations. onPreparePropertys asks for extra fields, and onAddValidators
 * registers an inner validator. The validator branches on the operate key and checks entry rows
 * for duplicate names, for a project that differs from the header on full-cycle plans, and for
 * links to entries of other plans. The two transaction hooks call the shared planService in a
 * fixed order: delete(dataEntities) runs before the transaction on save and submit, and
 * add(dataEntities) runs after it for the same keys. On delete, each stored entry is removed
 * through deleteEntry, and doaudit marks bills as auditing.
 */
package kd.repc.npbm.opplugin.bill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.npbm.business.bill.IPurPlanService;
import kd.repc.npbm.business.bill.serviceImpl.PurPlanServiceImpl;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidPurPlanOperationServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * One service instance per plugin object, shared by the inner validator and both transaction
     * hooks.
     */
    private IPurPlanService planService = new PurPlanServiceImpl();
    private static final String errorPurType = "当前组织的当前";
    private static final String errorExist = "已存在。";
    /**
     * Prefix of every row error message this plugin builds, so all its messages start with the
     * purchase plan wording.
     */
    private static final String purplanString = "采购计划";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //加载校验和操作需要的字段
        List<String> list = e.getFieldKeys();
        list.add("entryentity");
        list.add("billstatus");
        list.add("enumpurtype");
        list.add("baseversionid");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered for every operation this plugin handles, and validate() picks its checks from
        // the operate key; keys other than save, submit, delete and unaudit add no errors.
        e.addValidator(new ValidatorForBidPurPlan());
    }

    /**
     * A non-static inner class, so it can use the outer planService and message constants.
     */
    private class ValidatorForBidPurPlan extends AbstractValidator {
    
        @Override
        public void validate() {
            //做服务端校验
            String key = this.getOperateKey();
            //获取单据对象
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            //新建分录实体类
            MainEntityType entryType = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
            //保存
            if (StringUtils.equals(key, "save")) {
                // On save, a bill with no entry rows is skipped with no error, which differs from
                // submit.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    //从页面获取字段
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                    Long id = (Long) dataEntity.getValue("id");
                    @SuppressWarnings("unused")
                    Long orgId = org.getLong("id");
                    String purType = (String) dataEntity.getValue("enumpurtype");
                    String year = (String) dataEntity.getValue("year");
                    String season = (String) dataEntity.getValue("season");
                    String month = (String) dataEntity.getValue("month");
                    // Header project, compared with each row's purentryproject when the plan type
                    // is full cycle.
                    DynamicObject purProject = (DynamicObject) dataEntity.getValue("purproject");
                    //分录字段
                    DynamicObjectCollection colls = (DynamicObjectCollection) dataEntity.getValue("entryentity");
                    // 当分录行为空校验
                    if ((colls == null) || (colls.size() == 0)) {
                        continue;
                    }
                    // 同一张采购计划分录采购名称不能重复
                    checkSameName(dataEntity, colls);
                    for (int i = 0; i < colls.size(); i++) {
                        DynamicObject temp = (DynamicObject) colls.get(i);
                        Long parent = null;
                        // If reading parent throws, the row is reloaded by its id as an
                        // npbm_purplan_plandetail object and parent is read from that copy; the
                        // later reads in this iteration use the reloaded row.
                        try {
                            parent = temp.getLong("parent");
                        } catch (Exception e) {
                            temp = BusinessDataServiceHelper.loadSingle(temp.get("id"), entryType);
                            parent = temp.getLong("parent");
                        }
                        DynamicObject planProject = temp.getDynamicObject("purentryproject");
                        if (planProject != null) {
                            // Only full-cycle plans need each project-bearing row to match the
                            // header by primary key, and a missing header project also fails. For
                            // example, header pk 100 against pk 200 on the third row reports row
                            // 3, since i + 1 gives a 1-based row.
                            if (PurPlanConstant.PurType.FULLCYCLE.value().equals(purType)) {
                                if (purProject == null || !planProject.getPkValue().equals(purProject.getPkValue())) {
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行采购项目与基本信息的采购项目不一致。");
                                }
                            }
                        }
                        // 父级ID不为空且不为0时，校验引用关系
                        if ((parent != null) && (parent != 0)) {
                            // 根据父级ID id查找采购计划分录id
                            QFilter qFilter = new QFilter("parent", "=", parent);
                            // Loads only the id of every entry whose parent equals this row's
                            // parent, which finds the single entry that holds that link.
                            DynamicObject[] parents = BusinessDataServiceHelper.load("npbm_purplan_plandetail", "id",
                                    new QFilter[] { qFilter });
                            // The check goes on only when exactly one entry matches; with zero or
                            // several matches the row passes unchecked.
                            if ((parents.length != 0) && (parents.length == 1)) {
                                // 本级分录id
                                Long idOne = temp.getLong("id");
                                // 根据采购计划分录id，查找更高一级的采购计划分录id
                                Long idTwo = parents[0].getLong("id");
                                // 根据采购计划分录查找到分录的采购计划，判断是否状态是否是"项目采购计划"
                                DynamicObject entry = planService.getEntryByEntryId(idTwo);
                                // 判断更高一级分录的父本id是否等于本级分录
                                // 判断上一级的状态是否一致
                                if ((idOne.longValue() == idTwo.longValue())
                                        && StringUtils.equals(entry.getString("planstatus"),
                                                PurPlanConstant.PlanStatus.PROJECT.value())) {
                                    // The one matching entry is this row itself, and the entry
                                    // that planService returns for it has the PROJECT status, so
                                    // the row counts as taken by a project.
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行已被立项引用。");
                                } else {
                                    // 判断本级采购是否被其他采购计划引用。
                                    if (idOne.longValue() != idTwo.longValue()) {
                                        // The matching entry belongs to a different row, so the
                                        // plan that owns that entry is loaded in order to name it
                                        // in the message.
                                        DynamicObject bill = planService.getBillByEntryId(idTwo);
                                        long baseVerId = dataEntity.getDataEntity().getLong("baseversionid");
                                        long newBaseVerId = bill.getLong("baseversionid");

                                        // The check is skipped when this bill has a nonzero base
                                        // version that equals the other bill's base version or the
                                        // other bill's pk. For example, base version 500 against
                                        // another bill with pk 500 treats both as one plan.
                                        if (baseVerId !=  0 && (baseVerId == newBaseVerId
                                                || baseVerId == Long.parseLong(bill.getPkValue().toString()))) {
                                            // Moves on to the next entry row, not to the next
                                            // bill.
                                            continue;
                                        }
                                        // 判断是哪个采购计划引用
                                        String type = bill.getString("enumpurtype");
                                        // Stays null for any plan type other than month, season,
                                        // year or full cycle.
                                        String typeStr = null;
                                        // Builds the plan name from the other bill's type. A month
                                        // plan with month "3" gives "3月" followed by the month
                                        // alias.
                                        if (StringUtils.equals(type, PurPlanConstant.PurType.MONTH.value())) {
                                            typeStr = bill.getString("month") + "月"
                                                    + PurPlanConstant.PurType.valueOf(type.toUpperCase()).alias();
                                        } else if (StringUtils.equals(type, PurPlanConstant.PurType.SEASON.value())) {
                                            // Enum valueOf on the upper-cased stored season throws
                                            // if no SeasonEnum constant has that name.
                                            typeStr = PurPlanConstant.SeasonEnum.valueOf(bill.getString("season").toUpperCase()).alias();
                                        } else if (StringUtils.equals(type, PurPlanConstant.PurType.YEAR.value())) {
                                            // A year plan gives the stored year, then "年", then
                                            // the year alias.
                                            typeStr = bill.getString("year") + "年"
                                                    + PurPlanConstant.PurType.valueOf(type.toUpperCase()).alias();
                                        } else if (StringUtils.equals(type, PurPlanConstant.PurType.FULLCYCLE.value())) {
                                            typeStr = PurPlanConstant.PurType.FULLCYCLE.alias();
                                        }
                                        this.addErrorMessage(dataEntity, purplanString + "分录中第" + (i + 1) + "行已被"
                                                + typeStr + purplanString + "引用。");
                                    }
                                }
                            }
                        }
                    }
                }
            //提交
            } else if (StringUtils.equals(key, "submit")) {
                // On submit the checks match save, with three changes: an empty entry list is
                // reported as an error, the header project may come from the stored bill, and the
                // source entry id can clear a link.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                  //从页面获取字段
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                    Long id = (Long) dataEntity.getValue("id");
                    @SuppressWarnings("unused")
                    Long orgId = org.getLong("id");
                    String purType = (String) dataEntity.getValue("enumpurtype");
                    String year = (String) dataEntity.getValue("year");
                    String season = (String) dataEntity.getValue("season");
                    String month = (String) dataEntity.getValue("month");
                    DynamicObject purProject = (DynamicObject) dataEntity.getValue("purproject");
                    if (PurPlanConstant.PurType.FULLCYCLE.value().equals(purType) && purProject == null) {
                        // On a full-cycle plan whose header project is not on the page, the
                        // project is read from the stored npbm_purplan bill with this id. It stays
                        // null if no such bill exists.
                        DynamicObject purplan = BusinessDataServiceHelper.loadSingle(id,
                                "npbm_purplan");
                        purProject = purplan == null ? null : purplan.getDynamicObject("purproject");
                    }
                  //分录字段
                    DynamicObjectCollection colls = (DynamicObjectCollection) dataEntity.getValue("entryentity");
                    // 当分录行为空校验
                    if ((colls == null) || (colls.size() == 0)) {
                        this.addErrorMessage(dataEntity,
                                purplanString + "分录为空，不允许提交。");
                    }
                    // 同一张采购计划分录采购名称不能重复
                    checkSameName(dataEntity, colls);
                    for (int i = 0; i < colls.size(); i++) {
                        DynamicObject temp = (DynamicObject) colls.get(i);
                        Long parent = null;
                        // Same reload fallback as on save: if parent cannot be read, the row is
                        // reloaded by id as a plan-detail object.
                        try {
                            parent = temp.getLong("parent");
                        } catch (Exception e) {
                            temp = BusinessDataServiceHelper.loadSingle(temp.get("id"), entryType);
                            parent = temp.getLong("parent");
                        }
                        DynamicObject planProject = temp.getDynamicObject("purentryproject");
                        if (planProject != null) {
                            if (purType.equals(PurPlanConstant.PurType.FULLCYCLE.value())) {
                                if (purProject == null || !planProject.getPkValue().equals(purProject.getPkValue())) {
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行采购项目与基本信息的采购项目不一致。");
                                }
                            }
                        }
                        // A null or zero parent means the row has no upward link to check.
                        if ((parent != null) && (parent != 0)) {
                            // 根据父级ID id查找采购计划分录id
                            QFilter qFilter = new QFilter("parent", "=", parent);
                            DynamicObject[] parents = BusinessDataServiceHelper.load("npbm_purplan_plandetail", "id",
                                    new QFilter[] { qFilter });
                            if ((parents.length != 0) && (parents.length == 1)) {
                                // 本级分录id
                                Long idOne = temp.getLong("id");
                                // 根据采购计划分录id，查找更高一级的采购计划分录id
                                Long idTwo = parents[0].getLong("id");
                                // 根据采购计划分录查找到分录的采购计划，判断是否状态是否是"项目采购计划"
                                Long sourId = 0L;
                                // sourceentryid stays 0 when reading it throws, so only a real
                                // source id can clear the link error below.
                                try {
                                    sourId = temp.getLong("sourceentryid");
                                }catch (Exception e) {
                                    //sourceentryid为null或者非负整数类型，忽略该异常
                                }
                                // The returned entry's planstatus decides whether the row is
                                // already used by a project.
                                DynamicObject entry = planService.getEntryByEntryId(idTwo);
                                // 判断更高一级分录的父本id是否等于本级分录
                                // 判断上一级的状态是否一致
                                if ((idOne.longValue() == idTwo.longValue())
                                        && StringUtils.equals(entry.getString("planstatus"),
                                                PurPlanConstant.PlanStatus.PROJECT.value())) {
                                    // Same condition as on save: the single matching entry is this
                                    // row and has the PROJECT status.
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行已被立项引用。");
                                } else {
                                    // 判断本级采购是否被其他采购计划引用。
                                    if ((idOne.longValue() != idTwo.longValue())
                                            && (sourId.longValue() != idTwo.longValue())) {
                                        // A link is an error only when it points to an entry that
                                        // is neither this row nor the row's source entry. Unlike
                                        // save, no base-version check applies here.
                                        DynamicObject bill = planService.getBillByEntryId(idTwo);
                                        String type = bill.getString("enumpurtype");
                                        // Uses the raw type string with fixed labels instead of
                                        // the enum aliases. Any unknown type leaves "other" in the
                                        // message; a season type gives "...已被季度采购计划引用。".
                                        String alias = "other";
                                        if ("month".equals(type)) {
                                            alias = "月度";
                                        } else if ("year".equals(type)) {
                                            alias = "年度";
                                        } else if ("season".equals(type)) {
                                            alias = "季度";
                                        } else if ("fullcycle".equals(type)) {
                                            alias = "项目全周期";
                                        }
                                        this.addErrorMessage(dataEntity,
                                                purplanString + "分录中第" + (i + 1) + "行已被" + alias + purplanString + "引用。");
                                    }
                                }
                            }
                        }
                    }
                }
            //删除采购计划
            }else if (StringUtils.equals(key, "delete")) {//删除按钮
                 // Only bills whose baseversionid is null or 0 are checked before delete; bills
                 // with a base version pass without checks.
                 for (ExtendedDataEntity dataEntity : dataEntities) {
                     DynamicObject model = dataEntity.getDataEntity();
                     Object baseVerId = model.get("baseversionid");
                    // The value is parsed through toString, so a stored value that is not numeric
                    // makes parseLong throw.
                    if (null == baseVerId || Long.parseLong(baseVerId.toString()) == 0) {
                        //分录字段
                        DynamicObjectCollection colls = (DynamicObjectCollection) dataEntity.getValue("entryentity");
                        // 当分录行为空校验
                        if ((colls == null) || (colls.size() == 0)) {
                            continue;
                        }
                        if (colls.size() > 0) {
                            for (int i = 0; i < colls.size(); i++) {
                                DynamicObject row = (DynamicObject) colls.get(i);
                                String status = null;
                                // Same reload fallback: if planstatus cannot be read, the row is
                                // reloaded by its id.
                                try {
                                    status = row.getString("planstatus");
                                } catch (Exception e) {
                                    row = BusinessDataServiceHelper.loadSingle(row.get("id"), entryType);
                                    status = row.getString("planstatus");
                                }
                                // The PROJECT, MONTH and SEASON statuses each block deletion with
                                // their own message; any other status, including null, lets the
                                // row through.
                                if (StringUtils.equals(status,
                                        PurPlanConstant.PlanStatus.PROJECT.value())) {
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行被立项引用，不允许删除。");
                                } else if (StringUtils.equals(status,
                                        PurPlanConstant.PlanStatus.MONTH.value())) {
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行被月度引用，不允许删除。");
                                } else if (StringUtils.equals(status,
                                        PurPlanConstant.PlanStatus.SEASON.value())) {
                                    this.addErrorMessage(dataEntity,
                                            purplanString + "分录中第" + (i + 1) + "行被季度引用，不允许删除。");
                                }
                            }
                        }
                    }
                 }
               //反审核采购计划     
            }else if (StringUtils.equals(key, "unaudit")) {//反审核
                // Unaudit uses the same status checks as delete, but they apply to every bill,
                // whatever its base version.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    //分录字段
                    DynamicObjectCollection colls = (DynamicObjectCollection) dataEntity.getValue("entryentity");
                    // 当分录行为空校验
                    if ((colls == null) || (colls.size() == 0)) {
                        continue;
                    }
                    if (colls.size() > 0) {
                        for (int i = 0; i < colls.size(); i++) {
                            DynamicObject row = (DynamicObject) colls.get(i);
                            String status = null;
                            try {
                                status = row.getString("planstatus");
                            } catch (Exception e) {
                                row = BusinessDataServiceHelper.loadSingle(row.get("id"), entryType);
                                status = row.getString("planstatus");
                            }
                            if (StringUtils.equals(status,
                                    PurPlanConstant.PlanStatus.PROJECT.value())) {
                                this.addErrorMessage(dataEntity,
                                        purplanString + "分录中第" + (i + 1) + "行被立项引用，不允许反审核。");
                            } else if (StringUtils.equals(status,
                                    PurPlanConstant.PlanStatus.MONTH.value())) {
                                this.addErrorMessage(dataEntity,
                                        purplanString + "分录中第" + (i + 1) + "行被月度引用，不允许反审核。");
                            } else if (StringUtils.equals(status,
                                    PurPlanConstant.PlanStatus.SEASON.value())) {
                                this.addErrorMessage(dataEntity,
                                        purplanString + "分录中第" + (i + 1) + "行被季度引用，不允许反审核。");
                            }
                        }
                    }
                }
            }
        }
        /**
         * 同一张采购计划分录采购名称不能重复
         */
        private void checkSameName(ExtendedDataEntity dataEntity, DynamicObjectCollection purPlanEntryColl) {
            // Keeps the first row with each name; each later row with that name is reported by its
            // 1-based position. For example, names A, B, A report row 3. Names are compared with
            // String equality, so case matters.
            Set<String> planNameSet = new HashSet<>();
            for (int i = 0; i < purPlanEntryColl.size(); i++) {
                DynamicObject purPlanEntry = purPlanEntryColl.get(i);
                String planName = purPlanEntry.getString("planname");
                //判断采购计划分录是否采购名称重复
                if (planNameSet.contains(planName)) {
                    this.addErrorMessage(dataEntity, purplanString + "分录中第" + (i + 1) + "行采购名称重复。");
                } else {
                    planNameSet.add(planName);
                }
            }

        }

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs after validation and before the transaction that saves the data.
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //保存
        if (StringUtils.equals(key, "save")) {
            // On save and submit, planService.delete runs on the incoming bills here and
            // planService.add runs on them in endOperationTransaction; these two calls belong
            // together.
            this.planService.delete(dataEntities);
        }
        //提交
        else if (StringUtils.equals(key, "submit")) {
            this.planService.delete(dataEntities);
        //删除采购计划
        }else if (StringUtils.equals(key, "delete")) {//删除按钮
            // Reads the stored bill through planService instead of the incoming object, so the
            // entries removed are the saved ones. A bill that is not found is skipped.
            for (DynamicObject data : dataEntities) {
                Long id = data.getLong("id");
                DynamicObject billObj = this.planService.loadPurPlanById(id);
                if (billObj == null) {
                    continue;
                }
                String type = billObj.getString("enumpurtype");
                DynamicObjectCollection beforeColls = billObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject before : beforeColls) {
                    Long beforeId = before.getLong("id");
                    Long parent = before.getLong("parent");
                    // Each stored entry is passed with the bill's plan type and its own parent id,
                    // so the service can act on the entry's link.
                    this.planService.deleteEntry(beforeId, type, parent);
                }
            }
        }
        //审核
        else if (StringUtils.equals(key, "doaudit")) {
            // The status is set on the in-memory bills before the audit transaction runs.
            for (DynamicObject now : dataEntities) {
                //单据状态置为审核中
                now.set("billstatus", BillStatusEnum.AUDITING.getVal());
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the transaction and completes the delete-then-add pair started in
        // beforeExecuteOperationTransaction for save and submit.
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //保存
        if (StringUtils.equals(key, "save")) {
            this.planService.add(dataEntities);
        }
        //提交
        else if (StringUtils.equals(key, "submit")) {
            this.planService.add(dataEntities);
        }
    }

}
