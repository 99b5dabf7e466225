/*
 * Drives the purchase plan list. It checks list operations before they run, opens forms
 * afterwards, and chooses which form opens a plan. The "toguide" operation checks the org and
 * permission in beforeDoOperation; afterDoOperation then opens a modal guide; closedCallBack opens
 * a new plan from the guide's answers. Revision works in two steps. beforeRevisePurPlan validates
 * the plan and stores a REVISE flag in the page cache. The next beforeShowBill reads that flag,
 * switches the form to "rebm_purplanrevise" and removes the flag. Plans with a nonzero
 * baseversionid are revisions, and several checks treat them differently from originals.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.repc.common.entity.DefaultOrgReg;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.common.util.DefaultOrgUtil;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 *@description 采购计划单列表插件
 */
public class BidPurPlanListUI extends AbstractListPlugin {
    /**
     * Serves two roles: it is the operation key compared in beforeDoOperation, and both key and
     * value of the page-cache flag that beforeShowBill consumes.
     */
    protected final static String REVISE = "revise";
    /**
     * The org dimension passed to PermissionServiceHelper.checkPermission.
     */
    private static final String DIM_ORG = "DIM_ORG";
    /**
     * The map key that FormShowParameter.createFormShowParameter reads to pick the form to open.
     */
    private static final String PAGEFORMID = "formId";
    /**
     * Vets the list operations by key; any failed check sets cancel and stops the operation. Audit
     * and unaudit are run here directly against the revision entity, and the list's own operation
     * is then cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // "new" only needs a default purchase org to resolve from the selected main orgs; no
        // permission item is checked.
        if(key.equals("new")){
            String appId = this.getView().getFormShowParameter().getAppId();
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", "npbm_purplan", getSelectedMainOrgIds());
            Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
            if(orgId == null){
                this.getView().showTipNotification("请先选择一个采购组织。");
                args.setCancel(true);
                return ;
            }
        }
        // "toguide" also needs a resolved org, because the permission check below is scoped to
        // that org. If the checks pass, afterDoOperation opens the guide.
        if(key.equals("toguide")){
            String appId = this.getView().getFormShowParameter().getAppId();
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", "npbm_purplan", getSelectedMainOrgIds());
            Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
            if(orgId == null){
                this.getView().showTipNotification("请先选择一个采购组织。");
                args.setCancel(true);
                return ;
            }
            // checkPermission returns false when the permission item cannot be found, so the
            // operation is cancelled in that case too.
            boolean hasPermission = checkPermission("QXX0002", orgId, appId, "npbm_purplan");
            if (!hasPermission) {
                this.getView().showErrorNotification("没有操作权限。");
                args.setCancel(true);
                return ;
            }
        } else if("submit".equals(key)) {
            ListSelectedRowCollection listSelectedDatas = args.getListSelectedData();
            // For each selected plan, the same-cycle check runs before the change check. The first
            // plan that fails cancels the submit for the whole selection.
            for (ListSelectedRow selectRow : listSelectedDatas) {
                Object primaryKeyValue = selectRow.getPrimaryKeyValue();
                if(checkProgConSameCycle(primaryKeyValue)) {
                    args.setCancel(true);
                    return ;
                }
                if(!checkHasChgSubmit(primaryKeyValue)){
                    this.getView().showTipNotification("计划明细没有发生变化，不允许提交。");
                    args.setCancel(true);
                    return ;
                }
            }
        } else if ("revise".equals(key)) {
            // 采购计划修订
            beforeRevisePurPlan(args);
        } else if ("audit".equals((key)) || "unaudit".equals(key)) {
            // 采购计划修订单的 审核、反审核 操作
            //1. 收集所选单据ID
            List<Object> planIdList = new ArrayList<>();
            // With nothing selected, the method returns without cancelling, and the standard
            // operation proceeds.
            for (ListSelectedRow seletData : args.getListSelectedData()) {
                planIdList.add(seletData.getPrimaryKeyValue());
            }
            if (planIdList.size() == 0) {
                return;
            }
            //2. 加载数据
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("rebm_purplanrevise");
            // Rows are loaded as "rebm_purplanrevise", so the audit or unaudit runs with that
            // entity's rules rather than the list's.
            DynamicObject[] planArr = BusinessDataServiceHelper.load(planIdList.toArray(new Object[planIdList.size()]), dataEntityType);
            //3. 执行 审核、反审核 操作
            OperationResult result = OperationServiceHelper.executeOperate(key, "rebm_purplanrevise", planArr, OperateOption.create());

            // Only one message surfaces: the first validation error if any exist, otherwise the
            // first operation error. A failure carrying neither produces no message at all.
            if (!result.isSuccess()) {
                if (result.getValidateResult().getValidateErrors().size() > 0){
                    throw new KDBizException(((OperateErrorInfo) ((ValidateResult) result.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo().get(0)).getMessage());
                } else if (result.getAllErrorInfo().size() > 0) {
                    throw new KDBizException(((OperateErrorInfo) result.getAllErrorInfo().get(0)).getMessage());
                }
            } else {
                // The list is refreshed only on success, so the changed bill statuses show.
                String operationName = "audit".equals(key) ? "审核" : "反审核";
                this.getView().showSuccessNotification(operationName + "成功。");
                // 刷新页面
                this.getView().invokeOperation("refresh");
            }
            // Cancelled in every outcome that reaches this point, so the list does not run the
            // same key again after it was already executed above.
            args.setCancel(true);
        }
    }

    /**
     * Runs after "toguide" passed the checks in beforeDoOperation. It opens the guide form modally
     * and registers a callback under the same id that closedCallBack matches on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if(StringUtils.equals(key, "toguide")){
            CloseCallBack back = new CloseCallBack(this, "npbm_purplan_guide");
            List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            Map<String, Object> newMap = new HashMap<>();
            newMap.put(PAGEFORMID, getOpenFormId("purplan_guide"));
            FormShowParameter newPara = FormShowParameter.createFormShowParameter(newMap);
            OpenStyle openStyle = newPara.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            // Only the first selected main org is passed to the guide, as a string.
            newPara.setCustomParam("orgparam", orgIds.get(0).toString());
            newPara.setCloseCallBack(back);
            this.getView().showForm(newPara);
        }
    }

    /**
     * Handles the guide closing. A new plan opens only when the guide returned data with "confirm"
     * true. The guide's org, purchase type, year, season and month are copied into custom
     * parameters of a new "npbm_purplan" form in ADDNEW status, in a main-window tab.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String id = closedCallBackEvent.getActionId();
        if(StringUtils.equals(id, "npbm_purplan_guide")){
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (data != null && (Boolean)data.get("confirm")) {
                Map<String, Object> newMap = new HashMap<>();
                newMap.put(PAGEFORMID, getOpenFormId("purplan"));
                OperationStatus newStatus = OperationStatus.ADDNEW;
                FormShowParameter newPara = FormShowParameter.createFormShowParameter(newMap);
                OpenStyle openStyle = newPara.getOpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                newPara.setStatus(newStatus);
                newPara.setCustomParam("org", data.get("org"));
                newPara.setCustomParam("enumpurtype", data.get("enumpurtype"));
                newPara.setCustomParam("year", data.get("year"));
                newPara.setCustomParam("season", data.get("season"));
                newPara.setCustomParam("month", data.get("month"));
                this.getView().showForm(newPara);
            }
        }
    }

    /**
     * Installs a data provider whose getData returns the parent's rows as they come, so the list
     * shows the default data.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                //重写父类的getData方法
                DynamicObjectCollection rows = super.getData(start, limit);
                return rows;
            }
        });
    }
    /**
     * Maps the short names used here to form ids; any other name gives null.
     */
    public String getOpenFormId(String formType) {
        switch (formType){
            case "purplan_guide":
                return "npbm_purplan_guide";
            case "purplan":
                return "npbm_purplan";
            default:
                return null;
        }
    }

    /**
     * Looks up the permission item by its number and checks the current user against it, scoped to
     * the org dimension, the app and the entity.
     */
    public static boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
        QFilter[] filter = {new QFilter("number", "=", number)};
        DynamicObject permissionObj= BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        int hasPermission = 0;
        if(permissionObj != null){
            Long userId =Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            hasPermission = PermissionServiceHelper.checkPermission(userId,DIM_ORG,orgId,appId,entityNum,permItemId);
        }
        // True only when the service returns 1; a missing permission item leaves the value at 0.
        return hasPermission == 1;
    }

    /**采购计划不允许同一个周期使用同一个合约规划*/
    protected boolean checkProgConSameCycle(Object primaryKeyValue){
        // Returns true, after showing a tip, when another plan of the same "enumpurtype" cycle
        // already uses a program contract from this plan's entry rows. Rows without one are
        // skipped.
        DynamicObject purPlanObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "npbm_purplan");
        DynamicObjectCollection purPlanEntryColl = purPlanObj.getDynamicObjectCollection("entryentity");
        String progConKey = "cqprogcon";
        // The entry field holding the program contract depends on the "integratetactics" system
        // parameter.
        if(isEASControl()){
            progConKey = "contract";
        }
        String purCycle = purPlanObj.getString("enumpurtype");
        Set<Object> progConIdSet = new HashSet<Object>();
        for(int index = 0; index < purPlanEntryColl.size(); index++){
            DynamicObject purPlanEntry = purPlanEntryColl.get(index);
            DynamicObject progCon = purPlanEntry.getDynamicObject(progConKey);
            if(progCon == null){
                continue;
            }
            progConIdSet.add(progCon.getPkValue());
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("enumpurtype", "=", purCycle));
            // The id set grows row by row, so the query at row n covers every contract from rows 0
            // to n. This plan itself is excluded by id.
            filters.add(new QFilter("entryentity." + progConKey, "in", progConIdSet));
            filters.add(new QFilter("id", "!=", purPlanObj.getPkValue()));
            Object baseVerId = purPlanObj.get("baseversionid");
            // For a revision, other versions of the same plan share its base version id or are the
            // base itself. Excluding them keeps a plan from clashing with its own history.
            if (null != baseVerId && Long.parseLong(baseVerId.toString()) != 0) {
                filters.add(new QFilter("baseversionid", "!=", baseVerId));
                filters.add(new QFilter("id", "!=", baseVerId));
            }

            boolean exist = QueryServiceHelper.exists("npbm_purplan", filters.toArray(new QFilter[filters.size()]));
            if(exist){
                // The index is shown 1-based; a clash found at index 2 reports row 3.
                this.getView().showTipNotification("在第" + (index + 1) + "行，存在合约规划已被相同周期的采购计划使用，请重新选择");
                return exist;
            }
        }
        return false;
    }

    /**
     * True only when the "npbm" parameter "integratetactics" is present and its string form is
     * "2".
     */
    protected boolean isEASControl(){
        Object integratetactics = SystemParamHelper.getSystemParameterValue("npbm", null, "integratetactics");
        if (null != integratetactics && "2".equals(integratetactics.toString())) {
            return true;
        }
        return false;
    }
    /**
     * Picks which form opens an existing plan. New bills (null pkId) are left alone, and they also
     * leave any REVISE flag in place.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        if ( null == parameter.getPkId()) {
            return;
        }
        ListSelectedRow selectRow = ((IListView)getView()).getCurrentSelectedRowInfo();
        if (null != selectRow) {
            Object id = selectRow.getPrimaryKeyValue();
            // The flag is set only by beforeRevisePurPlan after its checks pass. The revision form
            // is then opened with the selected plan as "sourcebillid".
            if (null != this.getPageCache().get(REVISE)) {
                parameter.setFormId("rebm_purplanrevise");
                parameter.setCustomParam("sourcebillid", id);
                // Removing the flag makes it affect only one opening; the next plan opens
                // normally.
                this.getPageCache().remove(REVISE);
            } else {
                DynamicObject purPlan = BusinessDataServiceHelper.loadSingle(id, "npbm_purplan");
                Object baseVersionId = purPlan.get("baseversionid");
                // A plan that is itself a revision (nonzero baseversionid) is opened in the
                // revision form too, without a source bill.
                if (null != baseVersionId && Long.parseLong(baseVersionId.toString()) != 0) {
                    parameter.setFormId("rebm_purplanrevise");
                }
            }
        }
    }

    /**
     * 校验修订单的计划明细是否发生变化，未发生变化返回false
     */
    protected boolean checkHasChgSubmit(Object planId){
        // Original plans (baseversionid null or 0) always pass. A revision passes only if some
        // "reviseentry" row carries the plan's current version number. For example, with
        // versionnum "3", a row whose rev_version is "3" passes, while rows holding only "1" and
        // "2" fail.
        DynamicObject purPlan = BusinessDataServiceHelper.loadSingle(planId, "rebm_purplanrevise");
        Object baseVerId = purPlan.get("baseversionid");
        if (null != baseVerId && Long.parseLong(baseVerId.toString()) != 0) {
            String curVerNum = purPlan.getString("versionnum");
            DynamicObjectCollection reviseEntryColl = purPlan.getDynamicObjectCollection("reviseentry");
            for(DynamicObject reviseEntry:reviseEntryColl){
                String versionNum = reviseEntry.getString("rev_version");
                if(null != curVerNum && curVerNum.equals(versionNum)){
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    //只允许对单张已审核的最新版本执行修订，且不能存在修订中的单据；
    //校验通过后在页面缓存中标记修订，打开单据时切换为修订单
    protected void beforeRevisePurPlan(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        // With an empty selection it returns without cancelling and without setting the flag.
        if (selectedData.size() == 0) {
            return;
        }
        if (selectedData.size() > 1) {
            this.getView().showTipNotification("不支持批量修订，请重新选择数据。");
            args.setCancel(true);
            return ;
        }
        // The plan is loaded as "rebm_purplanrevise" so the status, latest-version and
        // base-version fields can be read.
        DynamicObject purPlan = BusinessDataServiceHelper.loadSingle(selectedData.get(0).getPrimaryKeyValue(), "rebm_purplanrevise");
        String billStatus = purPlan.getString("billstatus");
        if (!BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
            this.getView().showTipNotification("只能修订已审批的采购计划。");
            args.setCancel(true);
            return ;
        }
        boolean isLatestVer = purPlan.getBoolean("islatestversion");
        if (!isLatestVer) {
            this.getView().showTipNotification("只能修订最新版本。");
            args.setCancel(true);
            return ;
        }
        Object baseVerId = purPlan.get("baseversionid");
        // An original plan stores baseversionid 0, so its own id serves as the base. For example,
        // plan 100 with base 0 becomes base 100, and the query below then looks for unaudited
        // revisions with baseversionid 100. The extra "!= 0" filter keeps original plans out of
        // that match.
        if (null == baseVerId || Long.valueOf(baseVerId.toString()) == 0) {
            baseVerId = purPlan.getPkValue();
        }
        //查询是否存在非"审批通过"的修订单
        if (QueryServiceHelper.exists("rebm_purplanrevise", new QFilter[]{new QFilter("baseversionid", "=", baseVerId),
                new QFilter("baseversionid", "!=", Long.valueOf(0l)),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDITED.getVal())})) {
            this.getView().showTipNotification("存在修订中的采购计划单，不允许再次修订。");
            args.setCancel(true);
            return;
        }
        //标记修订，打开单据时切换为修订单
        this.getPageCache().put(REVISE, REVISE);
    }
}
