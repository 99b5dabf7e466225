/*
 * Keeps the usage chain of purchase plan rows in step. Year, season and month plan rows point to a
 * higher-level row through parent, and project entries point to a plan row through purplanentry,
 * while planstatus on each plan row records how far down it has been taken. Queries find audited
 * higher-level rows whose completion date falls in a requested season or month and whose status
 * still lets them be split further. add and delete compare a bill's rows and push a new status up
 * the parent chain or, for removed rows, re-link followers and roll statuses back, while the
 * version update spreads a status across parents, source rows and later copies.
 */
package kd.repc.npbm.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.npbm.business.bill.IPurPlanService;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Carries no state between calls; every method reads or writes through the platform service
 * helpers, so each call works on what is currently stored.
 */
public class PurPlanServiceImpl implements IPurPlanService {

    /**
     * 根据ID获取对象
     *
     * @param id  对象Id
     * @param selectedField 查询字段
     * @return
     */
    @Override
    public DynamicObject getPurPlanById(Long id , String selectedField) {
        // Returns a flat query row holding only selectedField, not a full bill with its entries;
        // loadPurPlanById is the one that gives the rows.
        QFilter qFilter = new QFilter("id" , "=" , id);
        return QueryServiceHelper.queryOne("npbm_purplan" , selectedField , new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject loadPurPlanById(Long id){
        // Loads the complete bill including its entryentity rows, which add and delete need in
        // order to read each row's id and parent.
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan");
        return BusinessDataServiceHelper.loadSingle(id,type);
    }

    /**
     * 根据组织和日期查询采购计划
     * @param orgId
     * @param purType
     * @param date
     * @return
     */
    @Override
    public DynamicObjectCollection queryPurPlanByOrgAndDate(Long orgId, String purType, String... date) {
        QFilter qFilterOne = new QFilter("org.id", "=", orgId);
        // date[0] is the year and is read for every plan type, so the array must never be empty.
        QFilter qFilterDate = new QFilter("year", "=", date[0]);
        QFilter qFilterType = new QFilter("enumpurtype", "=", PurPlanConstant.PurType.YEAR.value());
        // Season and month plans also read date[1], so those types need two values; for example a
        // month request with {y, "5"} finds the org's month plans for year y, month 5. Any other
        // purType stays a year plan query.
        if(StringUtils.equals(purType , PurPlanConstant.PurType.SEASON.value())) {
            qFilterType = new QFilter("enumpurtype", "=", PurPlanConstant.PurType.SEASON.value());
            qFilterDate.and(new QFilter("season", "=", date[1]));
        }else if(StringUtils.equals(purType , PurPlanConstant.PurType.MONTH.value())){
            qFilterType = new QFilter("enumpurtype", "=", PurPlanConstant.PurType.MONTH.value());
            qFilterDate.and(new QFilter("month", "=", date[1]));
        }
        // Only ids are returned.
        return QueryServiceHelper.query("npbm_purplan","id", new QFilter[]{qFilterOne, qFilterDate, qFilterType});
    }

    /**
     * 根据设定的值类型筛选处高一级类型的可用值
     * @param orgId
     * @param type
     * @param values
     * @return
     */
    @Override
    public DynamicObjectCollection getSuperUnusedPlan(Long orgId, String type, String... values) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("npbm_purplan");
        DynamicObjectCollection data = new DynamicObjectCollection();
        QFilter qFilterOrg = new QFilter("org.id" , "=" , orgId);
        QFilter qFilterStatus = new QFilter("billstatus" , "=" , BillStatusEnum.AUDITED.getVal());
        QFilter qFilterDate = new QFilter("year" , "=" , values[0]);
        QFilter qFilterType = new QFilter("enumpurtype" , "=" , PurPlanConstant.PurType.YEAR.value());
        // A season request accepts only unused rows, a month request unused or season rows; a year
        // or unknown type yields an empty list and the method returns the empty collection created
        // above.
        List<String> types = getSuperTypeStatus(type);
        if(types.size() > 0){
            //年计划
            DynamicObjectCollection colls = QueryServiceHelper.query("npbm_purplan" , "id" , new QFilter[]{qFilterOrg , qFilterStatus , qFilterDate ,qFilterType});
            if(colls == null) colls = new DynamicObjectCollection();

            //根据其他规则查询
            Collection<? extends DynamicObject> notYearColls = getTypeDataByValues(type , orgId , values);
            if(notYearColls != null){
                colls.addAll(notYearColls);
            }

            // The queries return only ids, so the bills are reloaded in full to reach their
            // entryentity rows and planstatus values.
            Long[] ids = new Long[colls.size()];
            //按查询到的id重新加载完整的采购计划
            for(int i = 0 ; i < colls.size() ; i++){
                DynamicObject obj = colls.get(i);
                Long id = obj.getLong("id");
                ids[i] = id;
            }
            DynamicObject[] planColls = BusinessDataServiceHelper.load(ids, mainType);
            DynamicObjectCollection getEntryColls = new DynamicObjectCollection();
            getEntryColls.addAll(Arrays.asList(planColls));
            // Filtering of the rows by period and status happens there; values is passed on
            // unchanged.
            data = getUsefulPlanEntryByPlan(getEntryColls, type,types,values);
        }
        return data;
    }

    /**
     * 根据采购计划获取符合条件的行
     * @param colls
     * @param type
     * @param types
     * @param values
     * @return
     */
    @Override
    public DynamicObjectCollection getUsefulPlanEntryByPlan(DynamicObjectCollection colls,String type,List<String> types, String... values) {
        DynamicObjectCollection data = new DynamicObjectCollection();
        for(DynamicObject coll : colls){
            String billType = coll.getString("enumpurtype");
            DynamicObjectCollection plans = coll.getDynamicObjectCollection("entryentity");
            for(DynamicObject plan : plans){
                // A row qualifies only if its completion date lies in the requested period, for
                // example a month request {y, "8"} needs a date in month 8 of year y.
                if(judgeDateByType(plan , type , values)){
                    for(String toQueryType : types){
                        // types holds distinct statuses, so the inner loop ends at the single
                        // match.
                        if(StringUtils.equals(toQueryType , plan.getString("planstatus"))){
                            // Rows of a year bill are taken only while still unused: for a month
                            // request a year row whose status is season matches types but is
                            // skipped, because a season row already sits below it.
                            if(StringUtils.equals(billType , PurPlanConstant.PurType.YEAR.value())){
                                if(StringUtils.equals(plan.getString("planstatus") , PurPlanConstant.PlanStatus.UNUSED.value())){//如果是年计划必须是未使用
                                    plan.set("parent" , plan.get("parent"));
                                    data.add(plan);
                                }
                                break;
                            }else{
                                plan.set("parent" , plan.get("parent"));
                                data.add(plan);
                                break;
                            }
                        }
                    }
                }


            }
        }
        return data;
    }

    @Override
    public Collection<? extends DynamicObject> getTypeDataByValues(String type, Long orgId, String... values) {
        // Only month requests with a month in values[1] produce a second query; every other case
        // returns null, which getSuperUnusedPlan skips.
        if(values.length > 1){
            QFilter qFilterOrg = new QFilter("org.id" , "=" , orgId);
            QFilter qFilterStatus = new QFilter("billstatus" , "=" , BillStatusEnum.AUDITED.getVal());
            QFilter qFilterDate = new QFilter("year" , "=" , values[0]);
            if(StringUtils.equals(type , PurPlanConstant.PurType.MONTH.value())){
                QFilter qFilterType = new QFilter("enumpurtype" , "=" , PurPlanConstant.PurType.SEASON.value());
                //根据月份获取季度映射
                String season = getSeasonByMonth(values[1]);
                qFilterDate.and(new QFilter("season",  "=" , season));
                return QueryServiceHelper.query("npbm_purplan" , "id" , new QFilter[]{qFilterOrg , qFilterStatus , qFilterType , qFilterDate});
            }
        }
        return null;
    }

    /**
     * 根据月份获取季度
     * @param month 月份
     * @return
     */
    @Override
    public String getSeasonByMonth(String month){
        // Throws NumberFormatException for a non-numeric month. The outer bounds are open: 0 or a
        // negative value counts as the first season and anything above 9, such as 13, as the
        // fourth; 8 gives the third.
        Integer intMonth = Integer.parseInt(month);
        if(intMonth <= 3){
            return PurPlanConstant.SeasonEnum.FIRST.value();
        }else if(intMonth > 3 && intMonth <= 6){
            return PurPlanConstant.SeasonEnum.SECOND.value();
        }else if(intMonth > 6 && intMonth <= 9){
            return PurPlanConstant.SeasonEnum.THIRD.value();
        }else if(intMonth > 9){
            return PurPlanConstant.SeasonEnum.FORTH.value();
        }
        return null;
    }

    @Override
    public boolean judgeDateByType(DynamicObject plan, String type, String... values) {
        // The row is placed in a period by its planprojectdate; setTime needs this date to be
        // present.
        Date date = plan.getDate("planprojectdate");//获取计划项目完成日期，根据日期所属月份查看
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months start at zero, hence the +1. The month is compared as an unpadded
        // string, so values[1] must be "5", not "05", to match month five.
        Integer month = cal.get(Calendar.MONTH) + 1;
        Integer year = cal.get(Calendar.YEAR);
        // Month requests need both year and month to match; season requests map the row's month
        // through getSeasonByMonth and compare it with values[1]; a year or other type returns
        // false.
        if(StringUtils.equals(type , PurPlanConstant.PurType.MONTH.value())){
            if(StringUtils.equals(values[1] , month.toString()) && StringUtils.equals(values[0] , year.toString())){
                return true;
            }
        }else if(StringUtils.equals(type , PurPlanConstant.PurType.SEASON.value())){
            if(StringUtils.equals(getSeasonByMonth(month.toString()) , values[1]) && StringUtils.equals(values[0] , year.toString())){
                return true;
            }
        }
        return false;
    }


    /**
     * 根据集合中的行复制生成新行，新行的parent指向原行
     * @param colls
     * @return
     */
    @Override
    public DynamicObjectCollection createRowsByDynamicObjects(DynamicObjectCollection colls) {
        // Each copy is built from the collection's own row type and carries the listed planning
        // fields. The copies are returned unsaved and get no id here; fields not copied keep the
        // values a new object starts with.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObjectType type = colls.getDynamicObjectType();
        for(DynamicObject row : colls){
            DynamicObject obj = new DynamicObject(type);
            obj.set("planstatus" , row.get("planstatus"));
            obj.set("purentryproject" , row.get("purentryproject"));
            obj.set("planname" , row.get("planname"));
            obj.set("contract" , row.get("contract"));
            obj.set("bidmode" , row.get("bidmode"));
            obj.set("purtype" , row.get("purtype"));
            obj.set("planprojectdate" , row.get("planprojectdate"));
            obj.set("drawingdate" , row.get("drawingdate"));
            obj.set("technicaldate" , row.get("technicaldate"));
            obj.set("commercialdate" , row.get("commercialdate"));
            obj.set("inventiondate" , row.get("inventiondate"));
            obj.set("publishdate" , row.get("publishdate"));
            obj.set("opendate" , row.get("opendate"));
            obj.set("decisiondate" , row.get("decisiondate"));
            obj.set("comeindate" , row.get("comeindate"));
            // The link back to the source row's id is what makes the copy a lower-level row of it,
            // which addEntry and the delete methods later follow upward.
            obj.set("parent" , row.get("id"));
            obj.set("answerdate" , row.get("answerdate"));
            obj.set("evalbiddingdate" , row.get("evalbiddingdate"));
            obj.set("bustalkdate" , row.get("bustalkdate"));
            rows.add(obj);
        }
        return rows;
    }

    /**
     * 获取上一级状态
     * @param type
     * @return
     */
    @Override
    public List<String> getSuperTypeStatus(String type) {
        // Lists the statuses a higher-level row may have to be offered for splitting at the
        // requested level.
        List<String> strs = new ArrayList<String>();
        if(StringUtils.equals(type , PurPlanConstant.PurType.SEASON.value())) {
            strs.add(PurPlanConstant.PlanStatus.UNUSED.value());
        }else if(StringUtils.equals(type , PurPlanConstant.PurType.MONTH.value())){
            strs.add(PurPlanConstant.PlanStatus.UNUSED.value());
            strs.add(PurPlanConstant.PlanStatus.SEASON.value());
        }
        return strs;
    }

    /**
     * 根据上层行获取下一层行
     * @param now 当前id
     * @return
     */
    @Override
    public DynamicObject getSon(Long now){
        // If several rows share this parent, queryOne returns just one of them, as a query row
        // with the four listed fields.
        QFilter qFilter = new QFilter("parent" , "=" , now);
        return QueryServiceHelper.queryOne("npbm_purplan_plandetail" , "id,parent,billid,planstatus" , new QFilter[]{qFilter});
    }

    /**
     * 新增行
     *
     * @param id 行ID
     * @param type 采购计划类型
     * @param parent 上级ID
     */
    @Override
    public void addEntry(Long id , String type , Long parent){
        // id plays no part; only the chain above the row changes, and a row without a parent (null
        // or 0) changes nothing.
        String status = null;
        // A project entry marks its plan row and every ancestor as project.
        if(StringUtils.equals(type,PurPlanConstant.PlanStatus.PROJECT.value()) ){
            status = PurPlanConstant.PlanStatus.PROJECT.value();
            if(parent != null && parent != 0L) changeAllEntryStatusUp(parent,status);
            return;
        }
        // A month row marks its ancestors month and a season row season, e.g. a new month row
        // under season row S whose parent is year row Y sets both S and Y to month.
        if(StringUtils.equals(type,PurPlanConstant.PurType.MONTH.value())){
            status = PurPlanConstant.PlanStatus.MONTH.value();
        }else if(StringUtils.equals(type,PurPlanConstant.PurType.SEASON.value())){
            status = PurPlanConstant.PlanStatus.SEASON.value();
        }
        if (parent != null && parent != 0L) changeAllEntryStatusUp(parent,status);
    }

    @Override
    public void deleteEntry(Long id , String type , Long parent){
        // Project entries are matched by the plan status constant, plan rows by the plan type; any
        // other type does nothing.
        if(StringUtils.equals(type, PurPlanConstant.PlanStatus.PROJECT.value())){
            deleteProjectEntry(id,parent);
        }else if(StringUtils.equals(type, PurPlanConstant.PurType.MONTH.value())){
            deleteMonthEntry(id,parent);
        }else if(StringUtils.equals(type, PurPlanConstant.PurType.SEASON.value())){
            deleteSeasonEntry(id,parent);
        }else if(StringUtils.equals(type, PurPlanConstant.PurType.YEAR.value())){
            deleteYearEntry(id);
        }
    }

    private void deleteYearEntry(Long id) {
        // A year row has no parent, so its follower is detached instead: first a plan row that
        // points to it, else a project entry. Only one follower is handled.
        DynamicObject son = getSonEntryByEntryId(id);
        if(son != null){
            son.set("parent" , null);
            BusinessDataServiceHelper.save(getPurPlanEntryType () , new Object[]{son});
        }else{
            son = getProjectPlanEntryByParent(id);
            if(son != null){
                son.set("purplanentry" , null);
                BusinessDataServiceHelper.save(getProjectEntryType() , new Object[]{son});
            }
        }
    }

    private void deleteMonthEntry(Long id, Long parent) {
        DynamicObject parentObj = null;
        String billType = null;
        DynamicObject sonObj = null;
        // A parent that fails to load is treated as missing, so the row is then handled as having
        // no parent.
        if(parent != null && parent != 0L) {
            try {
                parentObj = getEntryByEntryId(parent);//父级
            } catch (Exception e) {
            }
        }
        if(parent == null || parentObj == null){//没有父级
            // Without a parent the only follow-up is to detach a project entry that pointed at the
            // deleted month row.
            sonObj = getProjectPlanEntryByParent(id);//获取下级，有则改，无则改当前
            if(sonObj != null){
                sonObj.set("purplanentry" , null);
                BusinessDataServiceHelper.save(getProjectEntryType() , new Object[]{sonObj});
            }
            return;//调过其他，返回
        }
        //存在父级
        DynamicObject parentBill = getBillByEntryId(parent);//父级表头
        if(parentBill == null) return;
        billType = parentBill.getString("enumpurtype");
        // A project entry that followed the month row is moved up to the month row's parent,
        // keeping the project linked to a plan row; statuses are left as they were.
        sonObj = getProjectPlanEntryByParent(id);//子级如果是项目计划，改为上级
        if(sonObj != null){
            MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
            sonObj.set("purplanentry" , BusinessDataServiceHelper.loadSingle(parent, type));
            BusinessDataServiceHelper.save(getProjectEntryType() , new Object[]{sonObj});
        }else{//子级如果是常规计划
            // With no project below, the parent row is released; when that parent is a season row,
            // its year row is still claimed by the season plan, so the chain from the year row
            // upward goes back to season.
            if(StringUtils.equals(PurPlanConstant.PurType.SEASON.value() ,billType)){//第二级是季度，获取第一级，
                Long parentParentId = parentObj.getLong("parent");//第一级的上级
                if(parentParentId != null && parentParentId != 0L){
                    DynamicObject parentParentObj = getEntryByEntryId(parentParentId);//第一级的上级对象
                    if(parentParentObj != null){//如果对象不为空则变为季度
                        changeAllEntryStatusUp(parentParentId , PurPlanConstant.PlanStatus.SEASON.value());
                    }else{//如果为空则变为未使用
                        // If the year row cannot be loaded, changeAllEntryStatusUp finds nothing
                        // at that id and saves nothing.
                        changeAllEntryStatusUp(parentParentId , PurPlanConstant.PlanStatus.UNUSED.value());
                    }
                }

            }
            // The direct parent goes back to unused so getSuperUnusedPlan can offer it again.
            parentObj.set("planstatus" , PurPlanConstant.PlanStatus.UNUSED.value());
            BusinessDataServiceHelper.save(getPurPlanEntryType() ,  new Object[]{parentObj});
        }

    }

    private void deleteSeasonEntry(Long id, Long parent) {
        DynamicObject parentObj = null;
        String billType = null;
        DynamicObject sonObj = null;
        if(parent != null && parent != 0L) {
            try {
                parentObj = getEntryByEntryId(parent);//父级
            } catch (Exception e) {}
        }
        // With a loadable parent (a year row) the deleted season row is cut out of the chain: a
        // month row below is re-attached to the year row, else a project entry below is moved to
        // it, and only when nothing follows is the year row set back to unused.
        if(parent != null && parentObj != null){
            //有父则看子
            sonObj = getSonEntryByEntryId(id);//子级

            if(sonObj == null){//没有则获取项目单据
                sonObj = getProjectPlanEntryByParent(id);
                if(sonObj != null){//存在项目单据则改为parent
                    MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
                    sonObj.set("purplanentry" , BusinessDataServiceHelper.loadSingle(parent, type));
                    BusinessDataServiceHelper.save(getProjectEntryType() , new Object[]{sonObj});
                }else{//无后续直接将父级变为未使用
                    parentObj.set("planstatus" , PurPlanConstant.PlanStatus.UNUSED.value());
                    BusinessDataServiceHelper.save(getPurPlanEntryType() , new Object[]{parentObj});
                }
            }else{//有则改为当前平级
                // The month row now sits directly under the year row, so the year row keeps its
                // status.
                sonObj.set("parent", parent);
                BusinessDataServiceHelper.save(getPurPlanEntryType() , new Object[]{sonObj});
            }

        }else{//没有父级
            sonObj = getSonEntryByEntryId(id);//计划
            if(sonObj == null){
                sonObj = getProjectPlanEntryByParent(id);//项目计划
                if(sonObj != null){//存在项目计划则变为null
                    sonObj.set("purplanentry" , null);
                    BusinessDataServiceHelper.save(getProjectEntryType() , new Object[]{sonObj});
                }
            }else{
                sonObj.set("parent" , null);
                BusinessDataServiceHelper.save(getPurPlanEntryType(),new Object[]{sonObj});
            }
        }
    }

    /**
     * Row type of the plan bill's entryentity; saves of plan rows go through it, while some loads
     * in this class use the npbm_purplan_plandetail type for the same row ids.
     */
    private EntityType getPurPlanEntryType(){
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan");
        return (EntityType)type.getAllEntities().get("entryentity");
    }

    @Override
    public DynamicObject getEntryByEntryId(Long id){
        // Loads one plan row by its own id; exceptions reach the caller, and the delete methods
        // wrap this call.
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan");
        EntityType entryType = (EntityType)type.getAllEntities().get("entryentity");
        return BusinessDataServiceHelper.loadSingle(id, entryType);
    }

    private EntityType getProjectEntryType(){
        // Row type of the project bill's projectentry, used to load and save project entries that
        // link to plan rows through purplanentry.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("npbm_project");
        EntityType entryType = (EntityType)mainType.getAllEntities().get("projectentry");
        return entryType;
    }

    private void deleteProjectEntry(Long id, Long parent) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
        // parent is the plan row the removed project entry pointed to; with none (null or 0) there
        // is nothing to release.
        if(parent == null || parent == 0) return;//父级为空直接返回
        DynamicObject parentObj = null;//父级
        try {
            // A load failure is printed and then treated like a missing row.
            parentObj = BusinessDataServiceHelper.loadSingle(parent, type);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(parentObj == null) return;
        String status = null;
        DynamicObject bill = getBillByEntryId(parent);//父级
        // The grandparent id is read before anything changes, since the status walk starts there.
        Long parentParentId = parentObj.getLong("parent");//父级的父级
        // The plan row the project used is released to unused.
        parentObj.set("planstatus" , PurPlanConstant.PlanStatus.UNUSED.value());
        BusinessDataServiceHelper.save(type , new Object[]{parentObj});
        if(bill != null){
            // Ancestors keep the claim of the level below: for a season or month bill its own plan
            // type value becomes the status of the grandparent and every row above, e.g. a
            // released month row under season row S and year row Y sets S and Y to month. For a
            // year bill the status is unused, and with no grandparent the walk does nothing.
            String purType = bill.getString("enumpurtype");
            if(StringUtils.equals(purType , PurPlanConstant.PurType.YEAR.value())){
                status = PurPlanConstant.PlanStatus.UNUSED.value();
            }else{
                status = purType;
            }
            changeAllEntryStatusUp(parentParentId,status);
        }
    }

    private DynamicObject getProjectPlanEntryByParent(Long parent) {
        EntityType entryType = getProjectEntryType();
        // Searches project entries by the linked plan row id; the query returns only the id of one
        // match, so the entry is reloaded in full to be changed and saved.
        QFilter qFilter = new QFilter("purplanentry.id" , "=" , parent);
        DynamicObject obj = QueryServiceHelper.queryOne("npbm_projectentry" , "id" , new QFilter[]{qFilter});
        if(obj != null){
            Long id = obj.getLong("id");
            return BusinessDataServiceHelper.loadSingle(id , entryType);
        }
        return null;
    }


    private DynamicObject getProjectPlanEntryById(Long id){
        EntityType entryType = getProjectEntryType();
        return BusinessDataServiceHelper.loadSingle(id , entryType);
    }

    private DynamicObject getSonEntryByEntryId(Long id) {
        EntityType entryType = getPurPlanEntryType();
        // Finds one plan row whose parent is id and reloads it in full; a failed load yields null,
        // so callers treat the row as having no follower.
        QFilter qFilter = new QFilter("parent" , "=" , id);
        DynamicObject son = QueryServiceHelper.queryOne("npbm_purplan_plandetail" , "id" , new QFilter[]{qFilter});
        if(son != null){
            Long sonId = son.getLong("id");
            try{
                return BusinessDataServiceHelper.loadSingle(sonId , entryType);
            }catch (Exception e){
                return null;
            }
        }
        return null;
    }

    @Override
    public DynamicObject getBillByEntryId(Long entryId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
        // Two steps: load the row to read billid, then load the bill that owns it. A missing row
        // gives null and a failed bill load also gives null, while a failing row load is not
        // caught here.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(entryId , type);
        if(entry != null){
            MainEntityType billType = EntityMetadataCache.getDataEntityType("npbm_purplan");
            Long billId = entry.getLong("billid");
            try{
                return BusinessDataServiceHelper.loadSingle(billId , billType);
            }catch (Exception e){
                return null;
            }

        }
        return null;
    }

    /**
     * 将所产生的所有下级为toStatus
     * @param now 当前行
     * @param toStatus 待变为的状态
     */
    private void changeAllEntryStatusDown(Long now, String toStatus){
        Long id = null;
        List<Long> ids = new ArrayList<Long>();
        EntityType entryType = getPurPlanEntryType();
        DynamicObject son = getSonEntryByEntryId(now);
        while(son != null){
            id = son.getLong("id");
            ids.add(id);
            son = getSonEntryByEntryId(id);
        }
        DynamicObject[] datas = null;
        try{
            datas = BusinessDataServiceHelper.load(ids.toArray() , entryType);
        }catch (Exception e){
        }
        for(DynamicObject data : datas){
            data.set("planstatus" , toStatus);
        }
        BusinessDataServiceHelper.save(entryType, datas);

    }

    /**
     * 将该行及其所有上级行的状态设为toStatus
     * @param parent
     * @param toStatus
     */
    private void changeAllEntryStatusUp(Long parent,String toStatus){
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan");
        EntityType entryType = (EntityType)type.getAllEntities().get("entryentity");
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        // Walks from the given row through parent links until it reaches null or 0, setting
        // toStatus on each row, e.g. season row S with year parent Y (whose parent is 0) collects
        // S and Y. If any row on the way cannot be loaded the method returns and nothing is saved.
        while (parent != null && parent != 0L){
            DynamicObject temp = null;
            try {
                temp = BusinessDataServiceHelper.loadSingle(parent, entryType);
            }catch (Exception e) {}
            if (temp == null) return;
            temp.set("planstatus", toStatus);
            parent = temp.getLong("parent");
            list.add(temp);
        }
        if(list.size() > 0){
            // All collected rows are saved together in one call.
            BusinessDataServiceHelper.save(entryType,list.toArray());
        }

    }

    /**
     * 新增单据
     * @param datas
     */
    @Override
    public void add(DynamicObject[] datas) {
        for(DynamicObject data : datas){
            Long id = data.getLong("id");
            // The bill is reloaded from storage, so add must run after the bill is saved; the
            // objects passed in are used only for their id.
            DynamicObject billObj = loadPurPlanById(id);
            String type = billObj.getString("enumpurtype");

            DynamicObjectCollection nowColls = billObj.getDynamicObjectCollection("entryentity");
            for(DynamicObject now : nowColls){
                Long nowId = now.getLong("id");
                Long parent = now.getLong("parent");
                // Every row pushes its own status up its parent chain, derived from the bill's
                // plan type.
                addEntry(nowId , type , parent);
            }
        }
    }

    /**
     * 删除单据
     * @param datas
     */
    @Override
    public void delete(DynamicObject[] datas) {
        // Compares the incoming bill with the stored one: a stored row whose id is absent from the
        // incoming entryentity counts as deleted, e.g. stored rows 11, 12, 13 against incoming 11,
        // 13 removes 12. This finds differences only while storage still holds the old rows, so it
        // must run before the new state is saved.
        for(DynamicObject data : datas){
            Long id = data.getLong("id");//删除行
            if(id != null && id != 0L){
                // Bills never saved have no stored rows to compare and are skipped.
                if(QueryServiceHelper.exists("npbm_purplan", id)){
                    DynamicObjectCollection nowColls = data.getDynamicObjectCollection("entryentity");//当前行
                    DynamicObject billObj = loadPurPlanById(id);
                    if(billObj != null){
                        DynamicObjectCollection beforeColls = billObj.getDynamicObjectCollection("entryentity");
                        String type = billObj.getString("enumpurtype");
                        for(DynamicObject before : beforeColls){
                            boolean isDelete = true;
                            Long beforeId = before.getLong("id");
                            for(DynamicObject now : nowColls){
                                Long nowId = now.getLong("id");
                                if(beforeId.longValue() == nowId.longValue()){
                                    isDelete = false;
                                }
                            }
                            if(isDelete){
                                // The removed row's stored parent and the bill's plan type pick
                                // the delete path that unlinks its followers.
                                Long parent = before.getLong("parent");
                                deleteEntry(beforeId , type , parent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 批量更新采购计划行状态
     * @param purPlanEntryIdSet 采购计划行Id集合
     * @param planStatus 计划状态
     */
    @Override
    public void updateEntryPlanStatus(Set<Long> purPlanEntryIdSet, String planStatus){
        // Loads every given row, sets the status and saves them in one call; no parent or version
        // links are followed.
        Object[] pkArray = purPlanEntryIdSet.toArray();
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
        DynamicObject[] purPlanEntryArr = BusinessDataServiceHelper.load(pkArray, type);
        for(int i = 0; i < purPlanEntryArr.length; i++){
            DynamicObject purPlanEntry =  purPlanEntryArr[i];
            purPlanEntry.set("planstatus", planStatus);
        }
        BusinessDataServiceHelper.save(type, purPlanEntryArr);
    }

    @Override
    public void updateAllVerPurDetailEntryColl(Set<Long> entryIdSet, String planStatus) {
        // An empty set ends the recursion.
        if (entryIdSet.size() == 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail");
        DynamicObject[] entryColl = BusinessDataServiceHelper.load(entryIdSet.toArray(new Object[entryIdSet.size()]), type);
        Set<Long> sourceIdSet = new HashSet<>();
        for (DynamicObject entry : entryColl) {
            entry.set("planstatus", planStatus);
            // Each updated row queues its parent plan row and the row it was copied from, skipping
            // self-references, so the status spreads upward and back to earlier versions; e.g. row
            // 7 with parent 4 and source 3 queues 4 and 3.
            Long parentId = entry.getLong("parent");
            if (null != parentId && parentId != 0L && !parentId.equals((Long) entry.getPkValue())) {
                sourceIdSet.add(parentId);
            }
            Long sourceEntryId = entry.getLong("sourceentryid");
            if (null != sourceEntryId && sourceEntryId != 0L && !sourceEntryId.equals((Long) entry.getPkValue())) {
                sourceIdSet.add(sourceEntryId);
            }
        }
        // Saving before the next-version query means rows just updated already carry the new
        // status when later copies are checked, which keeps them from being queued again.
        SaveServiceHelper.save(entryColl);

        // Later versions, for example a row 7 that was copied from row 3 when 3 is in the set. A row that
        // already has the status is not queued again, so going back to the source and forward ends.
        DynamicObject[] nextVerEntryColl = BusinessDataServiceHelper.load("npbm_purplan_plandetail", String.join(",", "id", "planstatus"),
                new QFilter[]{new QFilter("sourceentryid", "in", entryIdSet)});
        if (nextVerEntryColl.length > 0) {
            for (DynamicObject nextVerEntry : nextVerEntryColl) {
                if (!planStatus.equals(nextVerEntry.getString("planstatus"))) {
                    sourceIdSet.add((Long) nextVerEntry.getPkValue());
                }
            }
        }
        // Parents and sources are queued whatever their status, so the recursion ends only where
        // rows have no parent, no source and no later copy still at another status.
        if (sourceIdSet.size() > 0) {
            updateAllVerPurDetailEntryColl(sourceIdSet, planStatus);
        }
    }
}
