/*
 * Purchase plan report plugin. getHasPermOrgs limits the organization filter to organizations the
 * user has permission for. preOpenForm cancels opening when the user lacks a license for
 * rebm_purplanrpt under the rebm app. processRowData adds two computed columns to each row:
 * planned days and actual days. Each is an inclusive day count from the project date to the
 * decision date.
 */
package kd.repc.npbm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.report.BaseListRptOrgFilterEdit;

public class PurPlanRptEdit extends BaseListRptOrgFilterEdit {

    /**
     * Each constant pairs a code value with a display alias.
     */
    public static enum PlanStatus {

        ONTIME_COMPLETION("onTimeCompletion", "按时完成"), DELAY_COMPLETION("delayCompletion", "延期完成"), INPROGRESS(
                "inProgress", "进行中"), DELAY_INPROGRESS("delayInProgress", "延期进行中"), NOTSTART("notStart",
                        "未开始"), DELAY_NOTSTART("delayNotStart", "延期未开始");

        private String value;
        private String alias;

        private PlanStatus(String value, String alias) {
            this.value = value;
            this.alias = alias;
        }

        public String getValue() {
            return this.value;
        }

        public String getAlias() {
            return this.alias;
        }
    }

    /**
     * These are column keys for report rows; processRowData reads the four date keys and writes
     * PLAN_TIME and COMPLETION_TIME.
     */
    public static String PLAN_PROJECTDATE = "planprojectdate";
    public static String PROJECTDATE = "projectdate";
    public static String PLAN_DECISIONDATE = "plandecisiondate";
    public static String DECISIONDATE = "decisiondate";
    public static String PLAN_TIME = "plantime";
    public static String COMPLETION_TIME = "completiontime";
    public static String PLANSTATUS = "planstatus";
    // 计划状态过滤字段
    public static String PLANSTATUS_FILTER = "planstatusfilter";

    @Override
    public List<Long> getHasPermOrgs() {
        String appId = this.getModel().getDataEntityType().getAppId();
        final long userId = Long.parseLong(RequestContext.get().getUserId());
        // Queries this user's permitted organizations for the report entity and a fixed permission
        // item.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appId, "rebm_purplanrpt",
                "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = new ArrayList<>();
        // 如果拥有全部组织权限
        if (hasAllOrgPerm) {
            // 则取视图02下的所有组织
            List<Long> allPurOrgs = OrgUnitServiceHelper.getAllOrgByViewNumber("02", false);
            hasPermOrgs = allPurOrgs;
        } else {
            // 具备的组织就是查询到的组织
            hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        }
        return hasPermOrgs;
    }

    /**
     * 判断license
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 判断是否有地产项目云专业分组许可,若无许可,取消打开
        String bizAppID = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("rebm");
        // bizAppID stays empty when no app info for rebm is found.
        if (null != appInfo) {
            bizAppID = appInfo.getId();
        }
        Long userID = Long.parseLong(RequestContext.get().getUserId());
        LicenseCheckResult checkByAppAndBizObj = LicenseServiceHelper.checkByAppAndBizObj(bizAppID, "rebm_purplanrpt",
                userID);
        // Without a license, the form is cancelled with the message and nothing further runs.
        if (!checkByAppAndBizObj.getHasLicense()) {
            e.setCancelMessage("没有地产项目云专业分组许可，请联系管理员");
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // The base processing runs first, then the computed day columns are set on the same rows.
        super.processRowData(gridPK, rowData, queryParam);
        for (DynamicObject row : rowData) {
            // 计算计划用时和实际完成用时(天)
            Date planprojectdate = row.getDate(PLAN_PROJECTDATE);
            Date plandecisiondate = row.getDate(PLAN_DECISIONDATE);

            Date projectdate = row.getDate(PROJECTDATE);
            Date decisiondate = row.getDate(DECISIONDATE);

            // A column is set only when both of its dates are present; otherwise it is left as it
            // was.
            if (planprojectdate != null && plandecisiondate != null) {
                row.set(PLAN_TIME, getDateRangDay(planprojectdate, plandecisiondate));
            }
            if (projectdate != null && decisiondate != null) {
                row.set(COMPLETION_TIME, getDateRangDay(projectdate, decisiondate));
            }

        }
    }

    private int getDateRangDay(Date startDate, Date endDate) {
        // Divides the millisecond gap by 86,400,000, which truncates toward zero, then adds 1 so
        // both end days count. For example, equal dates give 0 + 1 = 1; a 36-hour gap gives 1 + 1
        // = 2; an end 12 hours before the start gives 0 + 1 = 1.
        int days = (int) ((endDate.getTime() - startDate.getTime()) / (60 * 60 * 24 * 1000));
        return days + 1;
    }

}
