/*
 * Builds a purchase-plan progress report as a DataSet. It loads plan entries whose billstatus is C
 * and verstatus is validing, and drops entries that other entries name as their parent. It
 * left-joins bid projects and award decisions onto what remains, derives a status code, then
 * applies the user's filters and sorts. query drives every step, and the helper methods only
 * return filter lists or expression strings that query passes to DataSet.filter and addField.
 */
package kd.repc.npbm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.report.RptFilterUtil;

public class PurPlanRptList extends AbstractReportListDataPlugin {
    // 采购方式
    private String ROW_BIDMODE = "bidmode";
    // 采购类型
    private String ROW_PURTYPE = "purtype";
    // 采购计划时间
    private String ROW_PLANPROJECTDATE = "planprojectdate";
    // 采购事项
    private String ROW_PURENTRYPROJECT = "purentryproject";
    // 状态
    private String ROW_STATUS = "status";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        // 正式状态
        QFilter statusQFilter = new QFilter("billstatus", "=", "C");
        // 当前有效
        QFilter verStatusQFilter = new QFilter("verstatus", "=", "validing");
        // 查询采购计划
        String selectField = "org,entryentity.planstatus as planstatus,entryentity.id as id,entryentity.planname as planname,entryentity.bidmode as bidmode,entryentity.purtype as purtype,entryentity.purentryproject as purentryproject,entryentity.planprojectdate as planprojectdate,entryentity.decisiondate as plandecisiondate";
        // One row per plan entry; "id" is the entry id, which both later joins match against
        // purplanentryid.
        DataSet planDataSet = QueryServiceHelper.queryDataSet(
                "rebm_purplan_flag", "rebm_purplan", selectField,
                new QFilter[] { statusQFilter, verStatusQFilter }, null);
        // 去除含下级的计划
        DynamicObjectCollection parentIdsColl =QueryServiceHelper.query("rebm_purplan","entryentity.parent as parent",
                new QFilter[] {new QFilter("entryentity.parent", "!=",0L),statusQFilter,verStatusQFilter});
        // Only runs when some entry has a nonzero parent, so an empty not-in list is never built.
        // Entries whose id appears as another entry's parent are removed, keeping only entries
        // without children.
        if(parentIdsColl.size()>0){
            Long[] parentIds = new Long[parentIdsColl.size()];
            for(int i=0;i<parentIdsColl.size();i++){
                parentIds[i] = ((DynamicObject)parentIdsColl.get(i)).getLong("parent");
            }
            QFilter sonQFilter = new QFilter("id","not in",parentIds);
            // The QFilter is turned into its string form so it can be applied to the already
            // loaded DataSet.
            planDataSet = planDataSet.filter(sonQFilter.toString());
        }
        // 查询招标公告
        QFilter filter = new QFilter("entitytypeid", "=", "rebm_project");
        String selectFieldInBid = "id as bidid,name as bidprojectname,setupdate as projectdate,bidsection.projectentry.purplanentry as purplanentryid";
        // The bidsection.projectentry.purplanentry path gives one row per linked plan entry, so a
        // project tied to several entries appears once for each.
        DataSet bidDataSet = QueryServiceHelper.queryDataSet("rebm_project",  "rebm_project",
                selectFieldInBid,
                new QFilter[] { statusQFilter, filter }, null);
        // 查询中标决策
        QFilter statusQFilterInDecision = new QFilter("billstatus", "=", "C")
                .or(new QFilter("billstatus", "=", "S"))
                .or(new QFilter("billstatus", "=", "R"));
        String selectFieldInDecision = "auditdate,bidproject";
        // Decisions with billstatus C, S or R are kept; auditdate is later reduced to a day for
        // the status rules.
        DataSet disionDataSet = QueryServiceHelper.queryDataSet("rebm_decision",  "rebm_decision",
                selectFieldInDecision,
                new QFilter[] { statusQFilterInDecision }, null);
        // 关联公告和决策
        String[] bidSelectFields = {"purplanentryid","bidprojectname","projectdate"};
        String[] decisionSelectFields = { "auditdate" };
        // A left join, so projects without a decision stay with a null auditdate, which the status
        // expression reads as not yet decided.
        DataSet bidDeciDataSet = bidDataSet.leftJoin(disionDataSet)
                .on("bidid", "bidproject").select(bidSelectFields,decisionSelectFields).finish();
        // 采购计划表和招标公告和中标决策关联
        String[] planDataSelectFields = { "org", "planstatus", "id", "planname", "bidmode", "purtype",
                "purentryproject", "planprojectdate", "plandecisiondate" };
        String[] bidDeciSelectFields = { "projectdate", "auditdate" };
        // Plans without a bid project keep null projectdate and auditdate; a plan entry referenced
        // by several projects yields several rows.
        DataSet result = planDataSet
                .leftJoin(bidDeciDataSet).on("id", "purplanentryid")
                .select(planDataSelectFields, bidDeciSelectFields).finish();
        // 关联招标公告获取名称
        String selectFieldInBidName = "name as bidprojectname,bidsection.projectentry.purplanentry as purplanentryid";
        // Queried again with no filter at all, so names come from projects of any status or type,
        // joined on the same entry id.
        DataSet bidDataSetName = QueryServiceHelper.queryDataSet("rebm_project",  "rebm_project",
                selectFieldInBidName,
                new QFilter[] { }, null);
        // 关联表的字段
        String[] planDataSelectFieldsName = { "org", "planstatus", "id", "planname", "bidmode", "purtype",
                "purentryproject", "planprojectdate", "plandecisiondate" ,"projectdate","auditdate"};
        String[] bidDataSetNameSelectField = { "bidprojectname","purplanentryid"};
        result = result.leftJoin(bidDataSetName)
        .on("id", "purplanentryid")
        .select(planDataSelectFieldsName,bidDataSetNameSelectField).finish();
        // 添加字段当前时间、招标公告/决策标识日期（去时分秒）、计划状态
        result = result.addField(getCurrentDateExpr(), "now")
                .addField(getConvertDateExpr("auditdate"), "decisiondate").addField(
                        getBidPlanStatusExpr("now", "planprojectdate", "plandecisiondate", "projectdate", "decisiondate"),
                        "status");
        // 过滤
        FilterInfo filterInfo = queryParam.getFilter();
        // The list can hold a filter on the derived status column, so this filtering has to come
        // after the addField calls above.
        List<QFilter> purPlanFilter = getPurPlanFilter(filterInfo);
        if (purPlanFilter.size() > 0) {
            // Every collected filter is chained onto the first with and, then applied as one
            // string expression.
            QFilter allQFilter = purPlanFilter.get(0);
            int size = purPlanFilter.size();
            for (int i = 1; i < size; i++) {
                allQFilter.and(purPlanFilter.get(i));
            }
            result = result.filter(allQFilter.toString());
        }
        // 时间过滤
        Map<String, Object> params = new HashMap<String, Object>();
        String expr = "";
        // Date bounds are read with the key planprojectdate plus the filter and start/end flags,
        // and passed as named parameters rather than inlined.
        Date startdate = filterInfo.getDate(ROW_PLANPROJECTDATE + RptFilterUtil.FLAG_FILTER
                + RptFilterUtil.FLAG_STARTDATE);
        if (startdate != null) {
            expr = ROW_PLANPROJECTDATE + ">=" + "startdate";
            params.put("startdate", startdate);
        }
        Date enddate = filterInfo.getDate(ROW_PLANPROJECTDATE + RptFilterUtil.FLAG_FILTER
                + RptFilterUtil.FLAG_ENDDATE);
        if (enddate != null) {
            // " and " is inserted only when a start bound already exists; with both bounds set the
            // expression is planprojectdate>=startdate and planprojectdate<=enddate.
            if (!expr.isEmpty()) {
                expr = expr + " and ";
            }
            expr = expr + ROW_PLANPROJECTDATE + "<=" + "enddate";
            params.put("enddate", enddate);
        }
        if (!expr.isEmpty()) {
            result = result.filter(expr, params);
        }
        // 排序
        result = result.orderBy(new String[] { "planprojectdate desc" });
        return result;
    }

    /**
     * 获取采购计划的过滤条件
     */
    public List<QFilter> getPurPlanFilter(FilterInfo filterInfo) {
        // Each RptFilterUtil call may append to this list under the key field name plus
        // FLAG_FILTER; with no filters set the list stays empty and query skips filtering.
        List<QFilter> purPlanFilter = new ArrayList<QFilter>();
        // 采购方式
        RptFilterUtil.addMultipleBasicDataEqualsFilter(filterInfo, ROW_BIDMODE + RptFilterUtil.FLAG_FILTER,
                ROW_BIDMODE, purPlanFilter);
        // 采购类型
        RptFilterUtil.addMultipleBasicDataEqualsFilter(filterInfo, ROW_PURTYPE + RptFilterUtil.FLAG_FILTER,
                ROW_PURTYPE, purPlanFilter);
        // 采购事项
        RptFilterUtil.addMultipleBasicDataEqualsFilter(filterInfo, ROW_PURENTRYPROJECT
                + RptFilterUtil.FLAG_FILTER, ROW_PURENTRYPROJECT, purPlanFilter);
        // 状态
        RptFilterUtil.addComboEqualsFilter(filterInfo, ROW_STATUS + RptFilterUtil.FLAG_FILTER, ROW_STATUS,
                purPlanFilter);
        // 组织——支持多项
        RptFilterUtil.addOrgMultipleFilter(filterInfo, RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_MULTIPLE
                        + RptFilterUtil.FLAG_FILTER,
                RptFilterUtil.ROW_ORG, purPlanFilter);
        return purPlanFilter;
    }

    /**
     * Today with the time removed, so comparisons against plan dates are made by day.
     */
    public String getCurrentDateExpr() {
        return "Date(Year(Now()),Month(Now()),Day(Now()))";
    }

    /**
     * Returns an expression that truncates the column to a date, or a null date when the column is
     * null.
     */
    public String getConvertDateExpr(String dateStr) {
        return "case when " + dateStr + "<>null then " + "Date(Year(" + dateStr + "),Month(" + dateStr
                + "),Day(" + dateStr + "))" + "else Cast(null as Date) end";
    }

    /**
     * Arguments are column names placed directly into the expression, so now and decisiondate must
     * already be added; query adds them earlier in the same addField chain.
     */
    public String getBidPlanStatusExpr(String now, String planprojectdate, String plandecisiondate, String projectdate,
            String decisiondate) {
        // Cases are tested in order. Without a bid project the result is notStart if today is on
        // or before planprojectdate, else delayNotStart. With a project but no decision it is
        // inProgress when there is no plandecisiondate or today is on or before it, else
        // delayInProgress. With both it is onTimeCompletion when there is no plandecisiondate or
        // the decision day is on or before it, else delayCompletion; a decision on day 10 against
        // a plan of day 5 gives delayCompletion. Any other row gets the text 'null'.
        return "case when " + projectdate + "=null and " + now + " <= " + planprojectdate + " then 'notStart' "
                + "when " + projectdate + "=null and " + now + " > " + planprojectdate + " then 'delayNotStart' "
                + "when " + decisiondate + "=null and " + plandecisiondate + "=null then 'inProgress' "
                + "when " + decisiondate + "=null and " + now + " <= " + plandecisiondate + " then 'inProgress' "
                + "when " + decisiondate + "=null and " + now + " > " + plandecisiondate + " then 'delayInProgress' "
                + "when " + projectdate + "<>null and "
                + decisiondate + "<>null and " + plandecisiondate + "=null then 'onTimeCompletion' "
                + "when " + projectdate + "<>null and "
                + decisiondate + "<>null and " + decisiondate + " <= " + plandecisiondate + " then 'onTimeCompletion' "
                + "when " + projectdate + "<>null and "
                + decisiondate + "<>null and " + decisiondate + " > " + plandecisiondate + " then 'delayCompletion' "
                + "else 'null' end";

    }
}
