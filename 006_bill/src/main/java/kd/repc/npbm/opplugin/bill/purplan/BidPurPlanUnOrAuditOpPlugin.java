/*
 * Keeps version flags consistent when a purchase plan bill is audited or unaudited. A validator
 * stops an unaudit unless the bill is the latest version and has no unaudited revision. Inside the
 * transaction, the bill's own version status and latest-version flag are set first, and for
 * revision bills the current user is recorded as auditor on the matching revision row. At the end
 * of the transaction, the previous version named by sourcebillid is loaded and given the opposite
 * flags, then saved, so only one version is marked latest.
 */
package kd.repc.npbm.opplugin.bill.purplan;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.npbm.common.constant.enums.VerStatusEnum;

public class BidPurPlanUnOrAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the version and revision fields that the validator and the transaction handlers
        // read and write.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("verstatus");
        fieldKeys.add("versionnum");
        fieldKeys.add("islatestversion");
        fieldKeys.add("baseversionid");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("reviseentry");
        fieldKeys.add("rev_version");
        fieldKeys.add("rev_auditor");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ValidatorPurPlan());
    }

    protected class ValidatorPurPlan extends AbstractValidator {

        @Override
        public void validate() {
            String operateKey = getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject model = dataEntity.getDataEntity();
                // Only unaudit is checked; audit passes this validator with no checks.
                if ("unaudit".equals(operateKey)) {
                    checkBeforeUnAudited(model, this, dataEntity);
                }
            }
        }

        protected void checkBeforeUnAudited(DynamicObject model, ValidatorPurPlan validator, ExtendedDataEntity dataEntity) {
            Object baseVerId = model.get("baseversionid");
            // A base version ID that is null or 0 marks the bill as its own base version, so its
            // own primary key is used for the revision lookup.
            if (null == baseVerId || Long.valueOf(baseVerId.toString()) == 0) {
                baseVerId = model.getPkValue();
            }
            /**
             非当前版本反审批控制
             */
            boolean isLatestVer = model.getBoolean("islatestversion");
            if (!isLatestVer) {
                validator.addErrorMessage(dataEntity, "当前不是最新版本，不允许反审批！");
                // Returning here reports only the version error and skips the revision query.
                return;
            }
            /**
             存在单据状态不为已审核的变更单,不允许反审批
             */
            if (QueryServiceHelper.exists("rebm_purplanrevise", new QFilter[]{
                    new QFilter("baseversionid", "=", baseVerId),
                    new QFilter("billstatus", "!=", BillStatusEnum.AUDITED.getVal())
            })) {
                validator.addErrorMessage(dataEntity, "存在修订中的采购计划单，不允许反审批。");
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any operation key other than "audit" is handled as an unaudit.
        boolean isAudit = "audit".equals(e.getOperationKey());
        for (DynamicObject model : dataEntities) {
            handleCurVerSion(model, isAudit);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        boolean isAudit = "audit".equals(e.getOperationKey());
        for (DynamicObject model : dataEntities) {
            handleLatestVerSion(model, isAudit);
        }
    }

    /**
     * 当前单据状态变更
     *
     * @param model
     * @param isAudit
     */
    protected void handleCurVerSion(DynamicObject model, boolean isAudit) {
        // Audit makes this bill the valid, latest version, and unaudit makes it not valid and not
        // latest.
        if (isAudit) {
            model.set("verstatus", VerStatusEnum.VALIDING.getValue());
            model.set("islatestversion", true);
        } else {
            model.set("verstatus", VerStatusEnum.NOVALID.getValue());
            model.set("islatestversion", false);
        }
        String entityName = model.getDataEntityType().getName();
        // An npbm_purplan bill has no revision rows to stamp, so it stops after the status change.
        if ("npbm_purplan".equals(entityName)) return;
        Object sourceBillId = model.get("sourcebillid");
        if (null != sourceBillId && Long.parseLong(sourceBillId.toString()) != 0) {
            String versionNum = model.getString("versionnum");
            DynamicObject currUser = null;
            if (isAudit) {
                long currUserId = RequestContext.get().getCurrUserId();
                // On unaudit currUser stays null, so the matching revision row's auditor is
                // cleared.
                currUser = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            }
            DynamicObjectCollection reviseEntryColl = model.getDynamicObjectCollection("reviseentry");
            for (DynamicObject reviseEntry : reviseEntryColl) {
                String entryVerNum = reviseEntry.getString("rev_version");
                // Only the revision row whose version equals the bill's own version number is
                // stamped.
                if (null != entryVerNum && entryVerNum.equals(versionNum)) {
                    reviseEntry.set("rev_auditor", currUser);
                }
            }
        }
    }

    /**
     * 获取上一版本采购计划单,并更改版本状态
     *
     * @param model
     * @param isAudit
     */
    protected void handleLatestVerSion(DynamicObject model, boolean isAudit) {
        // A sourcebillid of null or 0 means the bill has no previous version, so nothing else
        // changes.
        Object sourceBillId = model.get("sourcebillid");
        if (null != sourceBillId && Long.parseLong(sourceBillId.toString()) != 0) {
            DynamicObject lastVerPurPlan = BusinessDataServiceHelper
                    .loadSingle(sourceBillId, this.billEntityType);
            if (isAudit) {
                // After an audit the previous version is marked invalid and not latest, and an
                // unaudit restores it to valid and latest.
                lastVerPurPlan.set("verstatus", VerStatusEnum.INVALID.getValue());
                lastVerPurPlan.set("islatestversion", false);
            } else {
                lastVerPurPlan.set("verstatus", VerStatusEnum.VALIDING.getValue());
                lastVerPurPlan.set("islatestversion", true);
            }
            SaveServiceHelper.save(new DynamicObject[]{lastVerPurPlan});
        }
    }
}
