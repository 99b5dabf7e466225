/*
 * Supplies a Qing table data source that lists recommended suppliers from decision bills audited
 * this year. getTableStructure declares four columns. getData loads one page of rebm_decision
 * bills matching getDecisionQFilters, loads their bid projects in one batch, and emits one row for
 * each recommended supplier entry in each section. It fills each row column by name, following the
 * order given in selectFields. getRowCount counts decision bills through generalQuery using the
 * same filters, so it counts bills, not emitted rows.
 */
package kd.repc.npbm.formplugin.bill.qing;

import com.kingdee.bos.qing.data.domain.source.api.ITableDataProvider;
import com.kingdee.bos.qing.data.model.runtime.api.APIField;
import com.kingdee.bos.qing.data.model.runtime.api.APIFieldType;
import com.kingdee.bos.qing.data.model.runtime.api.APITable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * --------------------------------------------------------------------
 * 云苍穹中间表自定义数据源插件
 * 地产本年采购十大供应商 目录中的本年采购十大供应商表
 * --------------------------------------------------------------------
 */
public class Top10SupPurchasedThisYear implements ITableDataProvider {

    @Override
    public List<Object[]> getData(Integer pageNo, Integer pageSize, String selectFields) {
        List<Object[]> data = new ArrayList<Object[]>();

        String decision_selectFields = "billno,bidproject,org,auditdate,bidsection,bidsection.sectionname,supplierentry,"
                + "supplierentry.supplier,supplierentry.finalexceptvat,supplierentry.isrecommended";

        // pageNo is 1-based and the offset is (pageNo - 1) * pageSize; for example, page 3 with
        // size 20 starts at 40 and loads up to 20 decisions. The paging applies to decisions, so
        // one page can yield more or fewer rows than pageSize.
        DynamicObject[] result_decision = BusinessDataServiceHelper.load("rebm_decision", decision_selectFields,
                getDecisionQFilters(), null, (pageNo - 1) * pageSize, pageSize);
        // When no decisions match, the method returns an empty list.
        if (result_decision != null && result_decision.length > 0) {
            String project_selectFields = "billno,name,totalcontrol,bidsection,bidsection.sectionname,projectentry,purtype";

            // Collects the project IDs so all projects load in one query rather than one per
            // decision.
            ArrayList<Object> bidProjectIds = new ArrayList<>();
            for (DynamicObject ds : result_decision) {
                bidProjectIds.add(ds.getDynamicObject("bidproject").getPkValue());
            }
            QFilter bidFilter = new QFilter("id", "in", bidProjectIds);//基础查询条件
            QFilter[] qFilters = new QFilter[] { bidFilter };
            DynamicObject[] result_project = BusinessDataServiceHelper.load("rebm_project", project_selectFields,
                    qFilters);
            // Indexes the projects by primary key so each decision can find its project; decisions
            // that share a project look up the same object.
            Map<Object, DynamicObject> id_bid_map = new HashMap<Object, DynamicObject>();
            for (DynamicObject project : result_project) {
                id_bid_map.put(project.getPkValue(), project);
            }

            // Each row array is positioned by the order of the requested field names, not by the
            // order in getTableStructure.
            String[] selects = selectFields.split(",");
            int selectCount = selects.length;
            for (DynamicObject decision : result_decision) {
                DynamicObject bidProject = id_bid_map.get(decision.getDynamicObject("bidproject").getPkValue());
                // The project's purchase type is shared by every supplier row that comes from this
                // decision.
                DynamicObject purType = bidProject.getDynamicObject("purtype");
                DynamicObjectCollection decisionSections = decision.getDynamicObjectCollection("bidsection");
                for (DynamicObject decisionSection : decisionSections) {
                    DynamicObjectCollection supplierentrys = decisionSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierentry : supplierentrys) {
                        // 遍历投标供应商实体 获取各个标段的中标供应商 金额 和 采购类型
                        Object[] objArr = new Object[selectCount];
                        DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                        BigDecimal finalExceptvat = supplierentry.getBigDecimal("finalexceptvat");
                        boolean isrecommended = supplierentry.getBoolean("isrecommended");
                        // Only recommended entries produce a row; for any other entry the
                        // allocated array is dropped.
                        if (isrecommended) {
                            for (int i = 0; i < selectCount; i++) {
                                String currentField = selects[i];
                                // Only billno, supplier, purtype and amount are filled; any other
                                // requested name stays null in the row.
                                if (StringUtils.equals(currentField, "billno")) {
                                    objArr[i] = decision.getString("billno");
                                }
                                else if (StringUtils.equals(currentField, "supplier")) {
                                    objArr[i] = supplier.getString("name");
                                }
                                else if (StringUtils.equals(currentField, "purtype")) {
                                    objArr[i] = purType.getString("name");
                                }
                                else if (StringUtils.equals(currentField, "amount")) {
                                    objArr[i] = finalExceptvat;
                                }
                            }
                            data.add(objArr);
                        }
                    }
                }
            }
        }
        return data;
    }

    @Override
    public Long getRowCount() {
        // Loads every matching decision with only billno and returns the number of bills.
        DynamicObject[] result = generalQuery(null);
        return (long) result.length;
    }

    public DynamicObject[] generalQuery(String selectFields) {
        // A null or empty selectFields falls back to billno alone.
        if (StringUtils.isEmpty(selectFields)) {
            selectFields = "billno";//全查出来太多了，只取一个字段就可以
        }

        DynamicObject[] result = BusinessDataServiceHelper.load("rebm_decision", selectFields, getDecisionQFilters());
        return result;
    }

    /**
     * 获取基础查询过滤条件
     */
    public QFilter[] getDecisionQFilters() {
        // 只取一级采购类型
        List<Long> idList = new ArrayList<>();
        // Top-level purchase types are those whose parent.id equals 0.
        DynamicObject[] purType = BusinessDataServiceHelper.load("rebm_purtype", "id",
                new QFilter[] { new QFilter("parent.id", "=", 0) });
        // If no top-level types exist, idList stays empty and is still passed to the "in" filter.
        if (purType != null && purType.length > 0) {
            for (int i = 0; i < purType.length; i++) {
                idList.add((Long) purType[i].getPkValue());
            }
        }
        QFilter entitytypefilter = new QFilter("EntityTypeId", "=", "rebm_decision");
        // Accepts any of three status codes, joined with or.
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C").or("billstatus", "=", "S").or("billstatus", "=",
                "R");
        QFilter purmodelFilter = new QFilter("bidproject.purmodel", "=", "01");
        QFilter purTypeFilter = new QFilter("bidproject.purtype", "in", idList);
        // 只取本年审核的定标
        Calendar cal = Calendar.getInstance();
        // Sets the calendar to midnight on the first day of the current year, in the default time
        // zone.
        cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        // The six-argument set leaves milliseconds untouched, so without this line the boundary
        // would carry the current millisecond value.
        cal.set(Calendar.MILLISECOND, 0);
        Date yearStart = cal.getTime();
        QFilter auditdateFilter = new QFilter("auditdate", ">=", yearStart);
        // The five filters are passed together to each query that uses this method.
        QFilter[] qFilters = new QFilter[] { billstatusFilter, purmodelFilter, entitytypefilter, purTypeFilter,
                auditdateFilter };
        return qFilters;
    }

    // 表结构:本年地产采购十大供应商
    @Override
    public APITable getTableStructure() {
        // The field names declared here are the names getData matches against when filling
        // columns.
        APITable table = new APITable();// 实例化APITable对象
        table.setAlias("本年采购十大供应商表");
        table.setName("t_rebm_top10supplier");

        List<APIField> APIFields = new ArrayList<APIField>();
        APIField billno = new APIField("billno", "招标编号", APIFieldType.STRING);
        APIField supplier = new APIField("supplier", "供应商", APIFieldType.STRING);
        APIField purtype = new APIField("purtype", "采购类型", APIFieldType.STRING);
        // amount is the only numeric column; it receives finalexceptvat from the supplier entry.
        APIField amount = new APIField("amount", "采购金额", APIFieldType.NUMBER);
        APIFields.add(billno);
        APIFields.add(purtype);
        APIFields.add(supplier);
        APIFields.add(amount);

        table.setAPIFields(APIFields);
        return table;
    }

}
