/*
 * Edits a revised version of a purchase plan and keeps a revision log in the reviseentry
 * collection. A copy of a source plan gets a higher version number, new entry ids linked to the
 * source rows, and the source's revise history. Added rows, deleted rows and changed entry fields
 * are logged under a rev_chgkey of the form "add_<rowId>", "del_<rowId>" or "<field>@<rowId>".
 * These keys link the handlers: beforeDeleteRow and compareDataChg look for a row's add_ key, and
 * signChgEntryAfterLoad splits the field keys to paint changed cells red. Only log rows whose
 * rev_version equals the bill's versionnum count as changes of this revision, and submit is
 * cancelled when there are none.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.repc.npbm.common.constant.enums.VerStatusEnum;
import kd.scm.bid.formplugin.bill.util.DynamicObjectUtil;

public class ReBidPurPlanReviseEdit extends BidPurPlanEditUI {

    /**
     * Rows whose plan status is not unused are locked first, then the current version's changed
     * cells are coloured, before the view binds data.
     */
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        setPagePropEnable();
        //数据加载标色
        signChgEntryAfterLoad();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //数据加载关联源单采购计划数据的名称,编号,战略月度,年度
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The source plan id comes in as a custom show parameter; when it is present and the plan
        // loads, the header name, number, month and year are taken from it.
        Object sourceBillId = formShowParameter.getCustomParam("sourcebillid");
        if(null != sourceBillId){
            DynamicObject purPlan = BusinessDataServiceHelper.loadSingle(Long.parseLong(sourceBillId.toString()), "npbm_purplan");
            if(null != purPlan){
                this.getModel().setValue("name", purPlan.get("name"));
                this.getModel().setValue("billno", purPlan.get("billno"));
                this.getModel().setValue("month", purPlan.get("month"));
                this.getModel().setValue("year", purPlan.get("year"));
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String versionNum = dataEntity.getString("versionnum");
        // Version strings have the form "V<number>", and a blank version counts as 1, giving
        // "V2.0". Example: "V3.0" gives substring "3.0", parsed as 3, so the copy becomes "V4.0";
        // the fraction is dropped, so "V3.5" also gives "V4.0".
        int versionNo = 1;
        if (StringUtils.isNotBlank(versionNum)) {
            versionNo = Double.valueOf(versionNum.substring(1, versionNum.length())).intValue();
        }
        String curVerNum = "V" + (versionNo + 1) + ".0";
        dataEntity.set("versionnum", curVerNum);
        //复制版本 源单为复制的版本对应的源单
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object sourceBillId = formShowParameter.getCustomParam("sourcebillid");
        dataEntity.set("sourcebillid", sourceBillId);
        //设置独有字段
        dataEntity.set("verstatus", VerStatusEnum.NOVALID.getValue());
        dataEntity.set("islatestversion", false);
        Object baseVersionId = dataEntity.get("baseversionid");
        // baseversionid is only filled when empty or zero, so a copy of a copy keeps the base it
        // already carries.
        if(null == baseVersionId || Long.parseLong(baseVersionId.toString()) == 0L){
            dataEntity.set("baseversionid", sourceBillId);
        }

        //明细重新生成ID
        this.handlerPlanEntryAfterCopyData(sourceBillId, dataEntity);
        //修订履历对应上版本
        this.handlerReviseEntryAfterCopyData(sourceBillId, dataEntity);
        //分季度或者分月度时提示是否带出新增数据
        this.handlerImportAfterCopyData(dataEntity);
    }

    protected void handlerPlanEntryAfterCopyData(Object sourceBillId, DynamicObject dataEntity){
        // Rows are paired by position with the reloaded source bill, so the copied entry
        // collection must hold the source rows in the same order and at least as many of them.
        // Each copied row records the source row's pk in sourceentryid.
        DynamicObjectCollection purPlanEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject sourcePurPlan = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId.toString()), dataEntity.getDynamicObjectType());
        DynamicObjectCollection sourceEntryColl = sourcePurPlan.getDynamicObjectCollection("entryentity");
        for(int i = 0; i < sourceEntryColl.size(); i++){
            DynamicObject sourceEntry = (DynamicObject) sourceEntryColl.get(i);
            DynamicObject purPlanEntry = (DynamicObject) purPlanEntryColl.get(i);
            purPlanEntry.set("sourceentryid", sourceEntry.getPkValue());
            // A new non-zero id makes the row count as an existing row in compareDataChg, which
            // ignores rows with an empty or zero pk, so field edits on copied rows are logged.
            purPlanEntry.set("id", ORM.create().genLongId(purPlanEntry.getDataEntityType()));
        }
    }

    protected void handlerReviseEntryAfterCopyData(Object sourceBillId, DynamicObject dataEntity){
        if(null != sourceBillId){
            // The source bill is reloaded, and the auditor, reviser and revise date of each log
            // row are copied onto the log row at the same position in the copy. Earlier entries of
            // the history thus keep their people and dates.
            DynamicObject lastVerData = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId.toString()), dataEntity.getDynamicObjectType());
            DynamicObjectCollection reviseEntryColl = lastVerData.getDynamicObjectCollection("reviseentry");
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("reviseentry");
            for(int i = 0; i < entryColl.size(); i++){
                DynamicObject entry = (DynamicObject) entryColl.get(i);
                DynamicObject reviseEntry = (DynamicObject) reviseEntryColl.get(i);
                entry.set("rev_auditor", reviseEntry.get("rev_auditor"));
                entry.set("rev_revisetor", reviseEntry.get("rev_revisetor"));
                entry.set("rev_revisedate", reviseEntry.get("rev_revisedate"));
            }
        }
    }

    protected void handlerImportAfterCopyData(DynamicObject dataEntity){
        String purType = dataEntity.getString("enumpurtype");
        // Only seasonal or monthly plans can prompt; any other plan type returns without asking.
        if("season".equals(purType) || "month".equals(purType)){
            DynamicObject org = dataEntity.getDynamicObject("org");
            String year = dataEntity.getString("year");
            //校验是否有可影响数据
            if(this.checkCanImport(year, "month".equals(purType), org)){
                // The callback id "importPlan" is the one confirmCallBack checks before importing.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("importPlan", this);
                this.getView().showConfirm("是否要带出新增数据？", MessageBoxOptions.YesNo, callBackListener);
                return;
            }
        } else{
            return;
        }
    }

    /**
     * Returns true when a latest-version plan of a broader period, for the same org and year, has
     * at least one entry whose plan status is unused. Example: a monthly revision searches year
     * and season plans, and a seasonal one searches only year plans.
     */
    protected boolean checkCanImport(String year, boolean isMonth, DynamicObject org){
        QFilter purTypeFilter = new QFilter("enumpurtype", "=", "year");
        if(isMonth){
            purTypeFilter = new QFilter("enumpurtype", "in", new String[]{"year", "season" });
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(purTypeFilter);
        filters.add(new QFilter("islatestversion", "=", Boolean.TRUE));
        filters.add(new QFilter("org", "=", org.getPkValue()));
        filters.add(new QFilter("year", "=", year));
        filters.add(new QFilter("entryentity.planstatus", "=", PurPlanConstant.PlanStatus.UNUSED.value()));
        return QueryServiceHelper.exists("npbm_purplan", filters.toArray(new QFilter[filters.size()]));
    }

    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);

        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        Object oldVal = changeData.getOldValue();
        // Two early returns skip non-changes: raw values that are equal, then values whose text
        // form for this property is equal. A change that renders the same text is therefore never
        // logged.
        if(null != newVal && newVal.equals(oldVal)){
            return;
        }
        String newValStr = DynamicObjectUtil.valueToString(e.getProperty(), newVal);
        if(newValStr.equals(DynamicObjectUtil.valueToString(e.getProperty(), oldVal))){
            return;
        }

        this.compareDataChg(e.getProperty(), changeData.getRowIndex(), newVal, oldVal);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        //记录修订履历
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection reviseEntryColl = dataEntity.getDynamicObjectCollection("reviseentry");
        String curVersionNum = dataEntity.getString("versionnum");
        // The current user is loaded once and set as reviser on every log row this event writes.
        DynamicObject revisetor = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
            DynamicObject purPlanEntry = rowDataEntity.getDataEntity();
            IDataEntityType dataEntityType = purPlanEntry.getDataEntityType();
            long entryId = ORM.create().genLongId(dataEntityType);
            // The id is assigned at once so that the "add_" key below matches the row's key when
            // beforeDeleteRow looks it up. Every added row is recorded.
            purPlanEntry.set("id", entryId);
            DynamicObject newEntry = new DynamicObject(reviseEntryColl.getDynamicObjectType());
            // Inserting at index 0 keeps the newest log rows at the top of the revise grid.
            reviseEntryColl.add(0, newEntry);
            newEntry.set("rev_version", curVersionNum);
            newEntry.set("rev_revisetor", revisetor);
            newEntry.set("rev_revisedate", new Date());
            newEntry.set("rev_content", "计划明细新增一条记录。");
            // beforeDeleteRow uses this key to drop the log row instead of writing a delete
            // record, and compareDataChg uses it to skip field edits on this row.
            newEntry.set("rev_chgkey", "add_" + entryId);
        }
        this.getView().updateView("reviseentry");
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        int[] rowIndexs = e.getRowIndexs();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //记录当前删除行PK
        DynamicObjectCollection purPlanEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection reviseEntryColl = dataEntity.getDynamicObjectCollection("reviseentry");
        String curVersionNum = dataEntity.getString("versionnum");
        // One user load serves all deleted rows.
        DynamicObject revisetor = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        // Each selected row is recorded.
        rows:
        for (int rowIndex : rowIndexs) {
            DynamicObject purPlanEntry = (DynamicObject) purPlanEntryColl.get(rowIndex);
            // The event fires before deletion, so the row is still in the collection and its pk
            // can be read by index.
            String entryId = purPlanEntry.getPkValue().toString();
            //查找该行是否有新增记录,如果有,移除该记录,如果没有新增一条删除记录
            for(int i = 0; i < reviseEntryColl.size(); i++){
                DynamicObject reviseEntry = (DynamicObject) reviseEntryColl.get(i);
                String chgKey = reviseEntry.getString("rev_chgkey");
                if(("add_" + entryId).equals(chgKey)){
                    reviseEntryColl.remove(i);
                    continue rows;
                }
            }
            //记录修订履历
            DynamicObject newEntry = new DynamicObject(reviseEntryColl.getDynamicObjectType());
            reviseEntryColl.add(0, newEntry);
            newEntry.set("rev_version", curVersionNum);
            newEntry.set("rev_revisetor", revisetor);
            newEntry.set("rev_revisedate", new Date());
            newEntry.set("rev_content", "计划明细删除一条记录。");
            newEntry.set("rev_chgkey", "del_" + entryId);
        }
        this.getView().updateView("reviseentry");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Only submit is guarded; save goes ahead even with no changes.
        if("submit".equals(key)){
            //验证是否有数据更改
            if(!this.checkHasChgSubmit()){
                this.getView().showTipNotification("计划明细没有发生变化，不允许提交。");
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("submit".equals(operateKey) || "save".equals(operateKey)){
            // Colours are applied again only when the operation succeeded.
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                // 提交或保存成功后重新标色
                this.signChgEntryAfterLoad();
            }
        }
    }

    protected void setCellChangedColor(int rowIndex, String fieldKey, String color){
        // One foreground colour is set for one cell of the entryentity grid. compareDataChg uses
        // red for a change and black to reset a cell whose value went back to its first value.
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey(fieldKey);
        style.setForeColor(color);
        List<CellStyle> cellStyleList = new ArrayList<>();
        cellStyleList.add(style);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.setCellStyle(cellStyleList);
    }

    protected void compareDataChg(IDataEntityProperty property, int rowIndex, Object newVal, Object oldVal){
        IDataModel model = this.getModel();
        String filedKey = property.getName();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection purPlanEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
        //校验是否为采购计划字段
        if(!this.isEntryPorp(filedKey, purPlanEntryColl)){
            return;
        }
        //获取当前行
        DynamicObject purEntry = (DynamicObject) purPlanEntryColl.get(rowIndex);
        //新增行不做处理
        if(null == purEntry.getPkValue() || Long.parseLong(purEntry.getPkValue().toString()) == 0L){
            return;
        }
        //字段上绑定PK
        filedKey = filedKey + "@" + purEntry.getPkValue().toString();

        DynamicObjectCollection reviseEntryColl = dataEntity.getDynamicObjectCollection("reviseentry");
        String curVersionNum = dataEntity.getString("versionnum");
        String newValStr = DynamicObjectUtil.valueToString(property, newVal);
        DynamicObject entry = null;
        // Only log rows of the current version are searched. If an add_ record for this row is met
        // first, the row is new in this version and field edits on it are not logged separately.
        for(int i = 0; i < reviseEntryColl.size(); i++){
            DynamicObject reviseEntry = (DynamicObject) reviseEntryColl.get(i);
            String versionNum = reviseEntry.getString("rev_version");
            if(null != curVersionNum && curVersionNum.equals(versionNum)){
                String chgKey = reviseEntry.getString("rev_chgkey");
                if(null != chgKey && chgKey.equals("add_" + purEntry.getPkValue().toString())){
                    //若对新增的一行修改不需要记录
                    return;
                }
                if(null != chgKey && filedKey.equals(chgKey)){
                    //与最原始值一致
                    if(newValStr.equals(reviseEntry.getString("rev_oldvalue"))){
                        reviseEntryColl.remove(i);
                        this.getView().updateView("reviseentry");
                        this.setCellChangedColor(rowIndex, property.getName(), "#000000");
                        return;
                    }
                    entry = reviseEntry;
                    break;
                }
            }
        }
        // No log row matched this field and row, so a new one is added at the top.
        if(null == entry){
            entry = new DynamicObject(reviseEntryColl.getDynamicObjectType());
            reviseEntryColl.add(0, entry);
        }

        String oldValueStr = entry.getString("rev_oldvalue");
        //记录最初值
        if(StringUtils.isBlank(entry.getString("rev_chgkey"))){
            entry.set("rev_version", curVersionNum);
            oldValueStr = DynamicObjectUtil.valueToString(property, oldVal);
            entry.set("rev_oldvalue", oldValueStr);
            entry.set("rev_chgkey", filedKey);
        }
        long currUserId = RequestContext.get().getCurrUserId();
        entry.set("rev_revisetor", BusinessDataServiceHelper.loadSingle(currUserId, "bos_user"));
        entry.set("rev_revisedate", new Date());
        //记录变化值
        entry.set("rev_newvalue", newValStr);
        // The text shows a 1-based row number, so rowIndex 0 appears as row 1, and the first value
        // is quoted alongside the latest one.
        entry.set("rev_content", "计划明细第" + (rowIndex + 1) + "行的" + property.getDisplayName().getLocaleValue() + "从“" + oldValueStr + "”修改为“" + newValStr + "”");
        this.setCellChangedColor(rowIndex, property.getName(), "#ff0000");
        this.getView().updateView("reviseentry");
    }

    //锁定计划状态不是未使用的明细行
    protected void setPagePropEnable(){
        // The collection read here holds the plan entry rows. Indexes are gathered first so the
        // grid gets one setRowLock call, and no call is made when every row is unused.
        DynamicObjectCollection reviseEntryColl = this.getModel().getEntryEntity("entryentity");
        List<Integer> lockRowList = new ArrayList<>();
        for(int i = 0; i < reviseEntryColl.size(); i++){
            DynamicObject reviseEntry = (DynamicObject) reviseEntryColl.get(i);
            String planStatus = reviseEntry.getString("planstatus");
            if(!PurPlanConstant.PlanStatus.UNUSED.value().equals(planStatus)){
               lockRowList.add(i);
            }
        }
        if(lockRowList.size() > 0){
            int[] rowIndexs = lockRowList.stream().mapToInt(Integer::valueOf).toArray();
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            entryGrid.setRowLock(true, rowIndexs);
        }
    }

    protected boolean isEntryPorp(String filedKey, DynamicObjectCollection purPlanEntryColl){
        // Matching is by exact property name against the entry type, so any name not defined on
        // the plan entry returns false.
        DataEntityPropertyCollection properties = purPlanEntryColl.getDynamicObjectType().getProperties();
        for(IDataEntityProperty prop : properties){
            if(prop.getName().equals(filedKey)){
                return true;
            }
        }
        return false;
    }

    protected void signChgEntryAfterLoad(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String curVerNum = dataEntity.getString("versionnum");
        // A bill with no version number has no current-version log rows to match, so nothing is
        // coloured.
        if(StringUtils.isBlank(curVerNum)){
            return;
        }
        DynamicObjectCollection reviseEntryColl = dataEntity.getDynamicObjectCollection("reviseentry");
        Map<String, List<String>> chgDataMap = new HashMap<>();
        // Builds a map from entry pk to changed field names out of current-version field-change
        // keys. add_ and del_ keys are skipped, and a key that does not split into exactly two
        // parts on "@" is ignored. Example: "qty@1001" adds qty to the list for 1001.
        for(DynamicObject reviseEntry : reviseEntryColl){
            String versionNum = reviseEntry.getString("rev_version");
            if(curVerNum.equals(versionNum)){
               String chgKey = reviseEntry.getString("rev_chgkey");
               if(!chgKey.startsWith("add_") && !chgKey.startsWith("del_")){
                   String[] chgKeyArr = chgKey.split("@");
                   if(chgKeyArr.length == 2){
                       String entryId = chgKeyArr[1];
                       List<String> list = chgDataMap.get(entryId);
                       if(null == list){
                           list = new ArrayList<>();
                           chgDataMap.put(entryId, list);
                       }
                       list.add(chgKeyArr[0]);
                   }
               }
            }
        }
        if(chgDataMap.isEmpty()){
            return;
        }
        //定位到采购计划
        DynamicObjectCollection purPlanEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
        // Rows are located by pk rather than by index, because log keys store the pk. Every listed
        // field of a matching row is painted red.
        for(int i = 0; i < purPlanEntryColl.size(); i++){
            DynamicObject purPlanEntry = (DynamicObject) purPlanEntryColl.get(i);
            List<String> fieldKeyList = chgDataMap.get(purPlanEntry.getPkValue().toString());
            if(null != fieldKeyList){
                for(String fieldKey : fieldKeyList){
                    this.setCellChangedColor(i, fieldKey, "#ff0000");
                }
            }
        }
    }

    /**
     * 检查当前版本是否有修订记录
     * @return boolean
     */
    protected boolean checkHasChgSubmit(){
        DynamicObject purPlan = this.getModel().getDataEntity(true);
        // A null version number matches no log row, so the method returns false.
        String curVerNum = purPlan.getString("versionnum");
        DynamicObjectCollection reviseEntryColl = purPlan.getDynamicObjectCollection("reviseentry");
        for(DynamicObject reviseEntry : reviseEntryColl){
            String versionNum = reviseEntry.getString("rev_version");
            if(null != curVerNum && curVerNum.equals(versionNum)){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handlePropertyByEASProCon(List<DynamicObject> insertPcs) {
        // After the parent has inserted rows, their count is passed on so that each inserted row
        // gets an add_ log record.
        super.handlePropertyByEASProCon(insertPcs);

        this.recordEntryChange(insertPcs.size());
    }

    @Override
    protected void handlePropertyByCQProCon(List<DynamicObject> insertPcs) {
        super.handlePropertyByCQProCon(insertPcs);

        // Same logging as the EAS variant, for rows inserted by the CQ handler.
        this.recordEntryChange(insertPcs.size());
    }

    protected void recordEntryChange(int entryRows){
        // With no inserted rows nothing is logged and the revise grid is not refreshed.
        if(entryRows == 0){
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
        int entrySize = entryColl.size();
        String curVersionNum = dataEntity.getString("versionnum");
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject currUser = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
        DynamicObjectCollection reviseEntryColl = dataEntity.getDynamicObjectCollection("reviseentry");
        DynamicObjectType reviseEntryType = reviseEntryColl.getDynamicObjectType();
        DynamicObject purPlanEntry;
        DynamicObject newEntry;
        // Inserted rows are taken to be the last entryRows rows of the entry. Example: 10 rows
        // with 3 inserted logs rows 7, 8 and 9. Unlike afterAddRow, no id is generated here, so
        // the key uses whatever pk the row already holds.
        for(int i = (entrySize - entryRows); i < entrySize; i++){
            purPlanEntry = (DynamicObject) entryColl.get(i);

            newEntry = new DynamicObject(reviseEntryType);
            reviseEntryColl.add(0, newEntry);
            newEntry.set("rev_version", curVersionNum);
            newEntry.set("rev_revisetor", currUser);
            newEntry.set("rev_revisedate", new Date());
            newEntry.set("rev_content", "计划明细新增一条记录。");
            newEntry.set("rev_chgkey", "add_" + purPlanEntry.getPkValue());
        }
        this.getView().updateView("reviseentry");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "importPlan" prompt from handlerImportAfterCopyData is handled, and only a Yes
        // answer imports.
        if (StringUtils.equals("importPlan", messageBoxClosedEvent.getCallBackId())){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                // The page cache gets isClearEntry set to "false" before the parent's
                // autoImportLastCyclData runs with "modify". The revise grid is then refreshed to
                // show any log rows the import added.
                this.getPageCache().put("isClearEntry", "false");
                this.autoImportLastCyclData("modify");
                this.getView().updateView("reviseentry");
            }
        }
    }
}
