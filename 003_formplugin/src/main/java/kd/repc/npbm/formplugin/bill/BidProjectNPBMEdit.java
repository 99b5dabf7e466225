/*
 * Extends the bid project edit form so that it reshapes itself by purchase mode and by the
 * `integratetactics` system parameter, imports program contracts and purchase-plan entries into
 * the `projectentry` rows of a bid section, and blocks mixing top-level projects within one
 * section. `beforeDoOperation` opens the F7 lists with custom params, filters and a
 * `CloseCallBack` id. `closedCallBack` routes each returned selection to `handleProgContractData`
 * or `handlePurPlanData`; these validate, append rows and recompute `totalcontrol`.
 * `propertyChanged` and `beforeF7Select` apply the same project and supplier rules to single-field
 * edits. The page-cache key `importpurplan` is state shared by `getPurPlanMap` and
 * `fillProjectFields`, so header dates are taken from only the first imported plan.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.repc.common.entity.DefaultOrgReg;
import kd.repc.common.util.DefaultOrgUtil;
import kd.repc.common.util.NumberUtil;
import kd.repc.npbm.business.utils.ProgramContractUtils;
import kd.repc.npbm.common.constant.BidProjectDateNPBMEnum;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.repc.npbm.formplugin.basedata.ProgrammingContractPlugin;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.BidProjectEdit;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/**
 * @description 工程项目(招采项目)编辑页面插件
 */
public class BidProjectNPBMEdit extends BidProjectEdit {

    /**
     * Key of the boolean header field that switches between single-section and multi-section mode;
     * `beforeDoOperation` reads it for the `newrebmsupplierentry` operation.
     */
    private static final String FIELD_ENABLE_MULTI_SECTION = "enablemultisection";

    private final static Log logger = LogFactory.getLog(BidProjectNPBMEdit.class);

    /**
     * Returns a constant id string; there is no lookup and nothing varies per record.
     */
    public String getBidMethodId() {
        return "500436149982990336";
    }

    /**
     * Runs before binding and rewrites the display name of each row's purchase project to
     * "parent.child". For example, parent "A" and child "B" give "A.B"; only one parent level is
     * added. It then applies the registered default organization and hides `tiplabel`.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject project = getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionColl = project.getDynamicObjectCollection("bidsection");
        for(int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObject bidSection = (DynamicObject)bidSectionColl.get(i);
            DynamicObjectCollection projectentryColl = bidSection.getDynamicObjectCollection("projectentry");
            for(int j = 0; j < projectentryColl.size(); j++) {
                DynamicObject projectentry = (DynamicObject)projectentryColl.get(j);
                DynamicObject purentryProject = projectentry.getDynamicObject("purentryproject");
                if(purentryProject != null) {
                    // Reloads the full `npbm_purproject` record for every row, one query per row,
                    // because the row's reference may not carry `parent`. The new name is set on
                    // the row's reference object only.
                    DynamicObject tempPurentryProject = BusinessDataServiceHelper.loadSingle(purentryProject.getPkValue(), "npbm_purproject");
                    String name = tempPurentryProject.getString("name");
                    DynamicObject parentProject = tempPurentryProject.getDynamicObject("parent");
                    if(parentProject != null) {
                        String parentName = parentProject.getString("name");
                        name = parentName + "." + name;
                    }
                    purentryProject.set("name", name);
                    projectentry.set("purentryproject", purentryProject);
                }
            }
        }

        // Looks up the edit-UI default org registered for `npbm_project`. When it returns null,
        // the bill's `org` is left as it is.
        DefaultOrgReg defaultOrgReg = new DefaultOrgReg("npbm", "02", "npbm_project");
        Long orgId =  DefaultOrgUtil.getEditUIDefaultOrg(defaultOrgReg);
        if (orgId != null) {
            project.set("org.id", orgId);
        }
        getView().setVisible(Boolean.FALSE, new String[]{"tiplabel"});
    }

    /**
     * Makes `purentryproject` mandatory, then reshapes the form by `purmodel`. Strategy sourcing
     * shows the detail container, hides the import and contract controls, and makes the project
     * optional. Any other mode delegates contract-field visibility to `setProgConVisible`. Project
     * procurement additionally lets `findPurtype` decide whether `addprojectentry` is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BasedataEdit purPro = (BasedataEdit) this.getView().getControl("purentryproject");
        if (purPro != null) {
            purPro.setMustInput(true);
        }

        String purModel = (String) getModel().getValue("purmodel");

        // The strategy branch overrides the mandatory flag set just above, so under this mode the
        // purchase project ends up optional.
        if(PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
            this.getView().setVisible(true,  new String[]{"purdetailcontainer"}); //显示采购详情
            this.getView().setVisible(false,  new String[]{"enablemultisection"});
            this.getView().setVisible(false,  new String[]{"importpurplan"}); //采购计划
            this.getView().setVisible(false,  new String[]{"importprogramcontract", "programcontract", "cqprogcon"}); //导入合约规划(EAS、建筑ERP)
            FieldEdit purTypeControl = (FieldEdit) this.getView().getControl("purentryproject");
            Object pkValue = getModel().getDataEntity(true).getPkValue();
            // The `baritemap` bar item stays visible only for a saved bill that is currently in a
            // workflow. New bills (null pk) and bills outside a workflow hide it.
            if(null == pkValue || !WorkflowServiceHelper.inProcess(pkValue.toString())){
                this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap"});
            }
            purTypeControl.setMustInput(false); //采购项目非必录
        }else {
            setProgConVisible();
        }

        // 补充采购模式选项
        ComboEdit ce = (ComboEdit)this.getView().getControl("purmodel");
        // Replaces the `purmodel` combo items on every bind with the two options built by
        // `generatePurModelComboEdit`.
        if(ce != null) {
            List<ComboItem> items = this.generatePurModelComboEdit();
            ce.setComboItems(items);
        }
        // The `org` reference must be set by this point, because its pk is read without a null
        // check. With no `purtype` the add button is shown directly; otherwise the bid rule lookup
        // in `findPurtype` decides.
        if(PurchaseModel.ProjectProcurement.getVal().equals(purModel)) {
            DynamicObject bidProject = getModel().getDataEntity();
            DynamicObject purType = bidProject.getDynamicObject("purtype");
            Long orgId = (Long) bidProject.getDynamicObject("org").getPkValue();
            if(purType!=null){
                findPurtype(purType,orgId);
            }else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"addprojectentry"}); // 添加项目条目按钮
            }

        }
    }

    /**
     * Builds the two `purmodel` options, values "01" and "02", in that order. The result replaces
     * whatever options the form metadata declares.
     */
    public List<ComboItem> generatePurModelComboEdit() {
        List<ComboItem> items = new ArrayList<>();
        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString("项目采购"));
        item1.setValue("01");
        ComboItem item2 = new ComboItem();
        item2.setCaption(new LocaleString("战略采购"));
        item2.setValue("02");
        items.add(item1);
        items.add(item2);
        return items;
    }

    /**
     * Dispatches on the operation key after the superclass has run. Import keys open selection
     * lists and are finished later in `closedCallBack`. The supplier-entry key checks section
     * preconditions and may cancel. Save, submit and audit clean up and upgrade supplier rows
     * before the operation proceeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "importprogramcontract")) { //导入评审规划合约（EAS控规或建筑ERP合约）
            showProgramContractForm(args);
        } else if (StringUtils.equals(operateKey, "importpurplan")) {// 导入采购计划
            // Opens the multi-select list of purchase-plan entries whose form id comes from
            // `getOpenFormId`, passing the current org so that the list can scope itself.
            ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm(this.getOpenFormId("purplanentry_f7"), true);
            parameter.setShowUsed(true);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                parameter.setCustomParam("orgId", org.getPkValue());
            }
            //已经选中采购计划表体ID集合：字符串
            StringBuffer selePurPlanId = new StringBuffer();
            //已经选中采购计划表体ID集合：Set集合
            Set<Long> selePurPlanIdSet = new HashSet<>();
            // Collects the plan-entry ids already used by any row in any section, both as a set
            // and as a comma-joined string passed to the list.
            DynamicObjectCollection bidSectionColl = getModel().getEntryEntity("bidsection");
            for(int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObject bidSection = (DynamicObject)bidSectionColl.get(i);
                DynamicObjectCollection projectDetailColl = bidSection.getDynamicObjectCollection("projectentry");
                for(int j = 0; j < projectDetailColl.size(); j++) {
                    DynamicObject projectDetail = (DynamicObject)projectDetailColl.get(j);
                    DynamicObject purPlanEntry = projectDetail.getDynamicObject("purplanentry");
                    if (purPlanEntry != null) {
                        selePurPlanIdSet.add(purPlanEntry.getLong("id"));
                        selePurPlanId.append(purPlanEntry.getLong("id"));
                        selePurPlanId.append(",");
                    }
                }
            }
            // Drops the trailing comma. For example, ids 11 and 12 build "11,12," and send
            // "11,12".
            if (selePurPlanId.length() > 0) {
                String selePurPlanIdStr = selePurPlanId.substring(0, selePurPlanId.length() - 1);
                parameter.setCustomParam("selePurPlanIdStr",selePurPlanIdStr);
            }
            //已经保存过的标段的采购计划表体ID集合：Set集合
            Set<Long>  dataPurPlanIdSet = new HashSet<>();
            // A pk of null or 0 means the bill has never been saved, so there are no saved plan
            // entries to compare against.
            Long pk = (Long)getModel().getDataEntity().getPkValue();
            if (pk != null&&0L!=pk) {
                // A cheap id-only query first confirms that the record exists in the database
                // before the full bill is loaded.
                DynamicObject haveBidproject = BusinessDataServiceHelper.loadSingle("npbm_project", "id", new QFilter[]{new QFilter("id", "=", pk)});
                if (haveBidproject != null) {
                    DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(pk, "npbm_project");
                    DynamicObjectCollection dataBidSectionColl = bidproject.getDynamicObjectCollection("bidsection");
                    for(int i = 0; i < dataBidSectionColl.size(); i++) {
                        DynamicObject bidSection = (DynamicObject)dataBidSectionColl.get(i);
                        DynamicObjectCollection projectDetailColl = bidSection.getDynamicObjectCollection("projectentry");
                        for(int j = 0; j < projectDetailColl.size(); j++) {
                            DynamicObject projectDetail = (DynamicObject)projectDetailColl.get(j);
                            DynamicObject purPlanEntry = projectDetail.getDynamicObject("purplanentry");
                            if (purPlanEntry != null) {
                                dataPurPlanIdSet.add(purPlanEntry.getLong("id"));
                            }
                        }
                    }

                    // Computes the saved-but-no-longer-present plan entries as saved minus (saved
                    // ∩ current). For example, saved {1,2,3} and current {2,5} give {1,3}, sent as
                    // "1,3".
                    if (!dataPurPlanIdSet.isEmpty()) {
                        //如果当前已保存的表单标段中的采购计划被删除，则要求点击【导入】按钮传回参数中将其展示且不可勾选
                        Set<Long>  resultNoDetele = new HashSet<>();
                        resultNoDetele.clear();
                        resultNoDetele.addAll(dataPurPlanIdSet);
                        resultNoDetele.retainAll(selePurPlanIdSet);
                        Set<Long>  resultDetele = new HashSet<>();
                        resultDetele.clear();
                        resultDetele.addAll(dataPurPlanIdSet);
                        resultDetele.removeAll(resultNoDetele);
                        StringBuffer needShowDataPurPlanId = new StringBuffer();
                        for(Long id : resultDetele) {
                            needShowDataPurPlanId.append(id);
                            needShowDataPurPlanId.append(",");
                        }
                        if (needShowDataPurPlanId.length() > 0) {
                            String needShowDataPurPlanIdStr = needShowDataPurPlanId.substring(0, needShowDataPurPlanId.length() - 1);
                            parameter.setCustomParam("needShowDataPurPlanId",needShowDataPurPlanIdStr);
                        }
                    }
                }
            }
            // The action id "importpurplan" is what `closedCallBack` matches to route the returned
            // selection into `handlePurPlanData`.
            CloseCallBack callback = new CloseCallBack(this, "importpurplan");
            parameter.setCloseCallBack(callback);
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(operateKey, "newrebmsupplierentry")){  //新增：正式供应商
            // In single-section mode the superclass `setSingleSectionStatus` runs. In
            // multi-section mode the operation is cancelled unless at least one `bidrollsection`
            // row exists.
            boolean enableMultiSection = (Boolean)getModel().getValue(FIELD_ENABLE_MULTI_SECTION);
            if (!enableMultiSection) {
                setSingleSectionStatus();
            }else{
                //判断是否存在标段
                DynamicObjectCollection sectionCols = getModel().getEntryEntity("bidrollsection");
                if(sectionCols==null||sectionCols.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请先新增标段。","BidProjectEdit_0", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }else if (StringUtils.equals(operateKey, "save") || StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "audit")) {
            // Runs in two passes over every `bidrollsection`. The first pass strips supplier rows
            // with no `suppliername`. The second pass converts registered suppliers that have
            // become official suppliers for this org.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // 剔除旧标段中不存在供应商名称的供应商
            DynamicObjectCollection rollSection =  dataEntity.getDynamicObjectCollection("bidrollsection");

            boolean flag = false;

            // An iterator is used so that rows can be removed while walking. After this pass, the
            // indexes used in the second pass refer to the cleaned collection.
            for (DynamicObject section:rollSection) {
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                if(supplierEntry!=null&&supplierEntry.size()>0){
                    Iterator<DynamicObject> iterator = supplierEntry.iterator();
                    while (iterator.hasNext()){
                        DynamicObject supplier = iterator.next();
                        DynamicObject sup = supplier.getDynamicObject("suppliername");
                        if(sup==null){
                            iterator.remove();
                        }
                    }
                }
            }

            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String currentOrgPk = org.getPkValue().toString();
            // The header `org` must be set here, because its pk is converted to a string without a
            // null check.
            for (DynamicObject section:rollSection) {
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                if(supplierEntry!=null&&supplierEntry.size()>0){
                    for (int i = 0; i < supplierEntry.size(); i++) {
                        DynamicObject supplier = supplierEntry.get(i);
                        Object source = supplier.get("suppliersource");
                        DynamicObject sup = supplier.getDynamicObject("suppliername");
                        // Only rows whose source is not already the official-supplier entity are
                        // examined. For each, one query finds official suppliers whose
                        // `regsupplier` is this row's supplier.
                        if (!"resm_official_supplier".equals(source)&&(sup!=null)){
                            DynamicObject[] sups = BusinessDataServiceHelper.load(
                                    "resm_official_supplier",
                                    "id,createorg,entry_org,entry_org.belongorg",
                                    new QFilter[]{new QFilter("regsupplier.id", "=", sup.getPkValue())});
                            // Only the first official supplier returned is considered. It matches
                            // when its `createorg` equals the current org, or when any `entry_org`
                            // line has that org as `belongorg`.
                            if(sups!=null&&sups.length>0){
                                DynamicObject offSup = sups[0];
                                //判断当前组织和正式供应商的创建组织是否一致
                                String createOrgPk = offSup.getDynamicObject("createorg").getPkValue().toString();
                                //标识是否符合当前组织
                                boolean matched = false;
                                // The labelled block lets the inner loop leave at the first
                                // matching `entry_org`, skipping the remaining lines.
                                label:
                                if (createOrgPk.equals(currentOrgPk)) {
                                    matched = true;
                                }else{
                                    //判断分录是否包含当前组织
                                    DynamicObjectCollection entryOrgCollection = offSup.getDynamicObjectCollection("entry_org");
                                    if (!CollectionUtils.isEmpty(entryOrgCollection)) {
                                        Iterator iterator = entryOrgCollection.iterator();
                                        while (iterator.hasNext()) {
                                            DynamicObject entryOrg = (DynamicObject) iterator.next();
                                            String belongOrgPk = entryOrg.getDynamicObject("belongorg").getPkValue().toString();
                                            if (currentOrgPk.equals(belongOrgPk)) {
                                                matched = true;
                                                break label;
                                            }
                                        }
                                    }
                                }
                                // A matched row is switched to the official source. Both
                                // `suppliername` and `supplier` point to the official record, and
                                // `carryInfosBySupplier` receives the row's index within its own
                                // section.
                                if(matched){
                                    supplier.set("suppliersource", "resm_official_supplier");
                                    supplier.set("suppliername", offSup);
                                    supplier.set("supplier", offSup);
                                    this.carryInfosBySupplier(this.getModel(),
                                            (Long)offSup.getPkValue(), i,supplier);
                                    flag = true;
                                }
                            }
                        }
                    }
                }
            }

            // `flag` is set if any row in any section was upgraded, so the notice appears once per
            // operation rather than once per row.
            if (flag){
                this.getView().showTipNotification("该立项单中的潜在供应商已审查通过，成为正式供应商");
                this.getView().updateView("supplierentry");
            }

            this.getView().updateView("supplierentry");
        } else {
            // Every other key is ignored except `comparesupplier`, which opens the supplier
            // comparison tab.
            if("comparesupplier".equals(operateKey)){
                showSupplierCompareForm();
            }
        }
    }

    /**
     * Cancels the import when no section exists or when `integratetactics` is "3". Otherwise it
     * opens a multi-select list whose form id depends on whether the value is "2". The list is
     * restricted by `getProgrammingContractFilter`, and the selection returns under the
     * "rebm_programingcontractf7" callback id whichever form was opened.
     */
    public void showProgramContractForm(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection colls = this.getModel().getEntryEntity("bidsection");
        if (colls != null && colls.size() == 0) {
            // 当前标段不存在，需要先新建标段
            args.setCancel(true);
            this.getView().showTipNotification("请先新增标段。");
            return;
        }
        
        // `getIntegrateTactics` calls `toString()` on the parameter, so the `integratetactics`
        // parameter must be configured for this to work.
        String integrateTactics = getIntegrateTactics();
        if ("3".equals(integrateTactics)) {
            args.setCancel(true);
            this.getView().showTipNotification("与建筑集成不处理合约规划。");
            return;
        }
        boolean isEASControl = "2".equals(integrateTactics);
        String programmingContractFormId = getProgrammingContractFormId(isEASControl); // 根据参数，获取合约规划清单
        ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm(programmingContractFormId, true);
        parameter.setShowUsed(true);
        parameter.setShowQuickFilter(false);
        parameter.setShowFilter(false);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            parameter.setCustomParam("orgId", org.getPkValue());
        }

        QFilter programmingContractFilter = getProgrammingContractFilter(integrateTactics, parameter);
        
        // When `getProgrammingContractFilter` yields null (a tactic other than "1" or "2"), the
        // list gets a filter of `id` equal to 0 instead of being left unfiltered.
        if (null == programmingContractFilter) {
            parameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, 0L));
        } else {
            parameter.getListFilterParameter().setFilter(programmingContractFilter);
        }
        // The same action id is used for both contract forms; `closedCallBack` relies on it to
        // reach `handleProgContractData`.
        CloseCallBack callback = new CloseCallBack(this,
                "rebm_programingcontractf7");
        parameter.setCloseCallBack(callback);
        this.getView().showForm(parameter);
    }
    
    /**
     * Maps the mode flag to the list form: "rebm_programingcontractf7" when true,
     * "recos_conplan_tree_f7" otherwise. The same id also picks the entity type that
     * `handleProgContractData` loads.
     */
    public String getProgrammingContractFormId(boolean isEasControl) {
        return isEasControl ? "rebm_programingcontractf7" : "recos_conplan_tree_f7";
    }
    
    /**
     * Reads the `npbm` system parameter `integratetactics` as a string. Callers compare it with
     * "1", "2" and "3" to choose among the two contract paths and the path that disables
     * contracts.
     */
    protected String getIntegrateTactics() {
       Object integratetactics = SystemParamHelper.getSystemParameterValue("npbm", null, "integratetactics");
       return integratetactics.toString();
    }
    
    /**
     * Builds the list filter for contract selection per tactic and returns null for any other
     * value. The caller then falls back to an `id` = 0 filter.
     */
    protected QFilter getProgrammingContractFilter(String integrateTactics, ListShowParameter parameter) {
        QFilter commonFilter = null;
        
        // For "2", the filter is (common filter OR ids saved on this bill), AND not already on any
        // section, AND status "C", AND the org filter. For example, contract 7 saved on this bill
        // but since removed from the form passes the first part and is offered again.
        if ("2".equals(integrateTactics)) { 
            commonFilter = ProgramContractUtils.getCommonProgramContractFilter();
            Set<Object> oldNumbers = getThisProjectContractNumbers(); // 已选合约id
            QFilter oldNumberFilter = new QFilter("id", QCP.in, oldNumbers);
            QFilter qFilter = new QFilter("id", QCP.not_in, this.getExistProgContractNumber(true)); // 在其余的重复合约
            QFilter statusFilter = new QFilter("status", QCP.equals, "C"); // 工作流状态（已审核）
            QFilter orgFilter = new ProgrammingContractPlugin().genRefreshFilterByShowParam(parameter);
            return commonFilter.or(oldNumberFilter).and(qFilter).and(statusFilter).and(orgFilter);
        } else if ("1".equals(integrateTactics)) {
            commonFilter = new QFilter("refflag", QCP.equals, false);
            commonFilter.and(new QFilter("status", QCP.equals, "C"));
            commonFilter.and(new QFilter("isleaf", QCP.equals, true));
            commonFilter.and(new QFilter("notextflag", QCP.equals, false)); //合约规划非纯外部系统创建
            commonFilter.and(new QFilter("id", QCP.not_in, this.getExistProgContractNumber(false))); // 在其余的重复合约
            Set<Long> usedConIdSet = fitlerUsedConPlan();
            if(!usedConIdSet.isEmpty()) {
                commonFilter.and(new QFilter("id", QCP.not_in, usedConIdSet)); //已被其他立项单选中的合约规划
            }
           
            
            // The leaf project ids are both handed to the list as JSON in `projectIdSet` and
            // applied as a `group in` condition. An empty set leaves no contracts to select.
            Set<Object> cqProjectByOrgIdSet = getCQProjectByOrgId(parameter);
            parameter.setCustomParam("projectIdSet", SerializationUtils.toJsonString(cqProjectByOrgIdSet));
            commonFilter.and(new QFilter("group", QCP.in, cqProjectByOrgIdSet));
            
            return commonFilter;
        }
        return null;
    }

    /**
     * Resolves the leaf project ids used to scope contracts. With an `orgId` custom param, it
     * takes root projects whose `purchaseorg` is in the org subtree and then those roots' leaf
     * projects. Otherwise it takes the leaf projects linked to the `purprojectId` custom param.
     * With neither param it returns an empty set.
     */
    protected Set<Object> getCQProjectByOrgId(ListShowParameter parameter) {
        Set<Object> projectIdSet = new HashSet<Object>();
        Object orgId = parameter.getCustomParam("orgId"); //当前组织
        // `orgId` takes precedence; `purprojectId` is only consulted when no org was passed.
        if (null == orgId) {
            //利用采购项目过滤
            Object purprojectId = parameter.getCustomParam("purprojectId");
            if(purprojectId==null){
                return projectIdSet;
            }
            DynamicObject[] projectColl = BusinessDataServiceHelper.load("repmd_project_f7", "id",new QFilter[]{new QFilter("purprojectid", QCP.equals, purprojectId),new QFilter("isleaf",QCP.equals,true)});
            for (DynamicObject project : projectColl) {
                projectIdSet.add(project.getPkValue());
            }
        } else {
            // Example: org 100 with child 101 and root project R1 whose `purchaseorg` is 101. R1
            // is found in the first query, and its leaves L1 and L2 are what is returned.
            List<Long> orgList = this.getPurcharseSubOrgById(Long.parseLong(orgId.toString()));
            //查询根工程项目         
            DynamicObject[] projectColl =BusinessDataServiceHelper.load("repmd_project_f7", "id",new QFilter[]{new QFilter("purchaseorg", QCP.in, orgList),new QFilter("parent", QCP.equals, 0L)});
            for(int i= 0;i < projectColl.length; i++) {
                DynamicObject project = projectColl[i];
                projectIdSet.add(project.getPkValue());                
            }          
            //根据根工程获取工程下面所有的叶子节点工程
            projectColl = BusinessDataServiceHelper.load("repmd_project_f7", "id",new QFilter[]{new QFilter("mainprojectid", QCP.in, projectIdSet),new QFilter("isleaf",QCP.equals,true)});
            // The set is reused. It first holds root ids for the `mainprojectid in` query and is
            // then cleared, so that only leaf ids are returned.
            projectIdSet.clear();
            for(int i= 0;i < projectColl.length; i++) {
                DynamicObject project = projectColl[i];
                projectIdSet.add(project.getPkValue());                
            }
        }
        return projectIdSet;
    }

    /**
     * Returns the given filter unchanged.
     */
    public QFilter setShowFormFilters(QFilter filter) {
       return filter;
    }

    /**
     * After the superclass runs, this fills defaults into a newly added supplier row and refreshes
     * the form after audit, unaudit or invalid. For audit and unaudit it also runs the matching
     * "easaudit" or "easunaudit" operation on `npbm_project`, except when the tactic is "1".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // `String.valueOf` turns a missing parameter into "null". That value differs from "1", so
        // the follow-up operations still run.
        String systemParameterValue = String.valueOf(SystemParamHelper.getSystemParameterValue("npbm", null, "integratetactics"));
        DynamicObject bidProject = this.getModel().getDataEntity();
        // The new supplier row is expected to be the first selected row of the `supplierentry`
        // grid. It defaults to the official-supplier source with `isfromregsupplier` false.
        if(StringUtils.equals("newrebmsupplierentry", args.getOperateKey())){
            //添加默认值
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("supplierentry");
            int[] selectRows = entryEntityGrid.getSelectRows();
            this.getModel().setValue("suppliersource","resm_official_supplier",selectRows[0]);
            this.getModel().setValue("isfromregsupplier", Boolean.valueOf(false), selectRows[0]);
        }
        //点击“审核”、“反审核”、“作废”时，按钮刷新
        if (StringUtils.equals("audit", args.getOperateKey())
                || StringUtils.equals("unaudit", args.getOperateKey())
                || StringUtils.equals("invalid", args.getOperateKey()) ) {
            // The refresh is invoked first. The follow-up operation then receives the data entity
            // captured at the start of this method.
            this.getView().invokeOperation("refresh");
            //集成策略参数为1时，不执行EAS审核、反审核
            if(StringUtils.equals("audit", args.getOperateKey())) {
                if (!StringUtils.equals("1", systemParameterValue)) {
                    OperationServiceHelper.executeOperate("easaudit", "npbm_project",
                            new DynamicObject[]{bidProject}, OperateOption.create());
                }
            }else if(StringUtils.equals("unaudit", args.getOperateKey())) {
                if (!StringUtils.equals("1", systemParameterValue)) {
                    OperationServiceHelper.executeOperate("easunaudit", "npbm_project",
                            new DynamicObject[]{bidProject}, OperateOption.create());
                }
            }
        }
    }
    
    /**
     * Routes dialog results by action id. A null return (dialog closed without a selection) does
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        
        if ("rebm_programingcontractf7".equals(actionId)  && returnData != null) {
            handleProgContractData(returnData);
        } else if ("importpurplan".equals(actionId) && returnData != null) {
        	handlePurPlanData(returnData);
        } 
    }
    
    /**
     * Turns the returned list selection into rows of the current section. It stops for tactic "3"
     * or an empty selection, loads the contracts with the entity type of the list that was opened,
     * rejects cross-project picks, then appends only contracts not already in the section.
     */
    public void handleProgContractData(Object returnData) {
        ListSelectedRowCollection rds = (ListSelectedRowCollection) returnData;
        if(rds == null || rds.size() ==0) {
        	return;
        }
        Object[] pcids = rds.getPrimaryKeyValues();
        
        String integrateTactics = getIntegrateTactics();
        if ("3".equals(integrateTactics)) {
            return;
        }
        boolean easControl = "2".equals(integrateTactics);
        
        DynamicObject[] pcs  = BusinessDataServiceHelper.load(pcids, EntityMetadataCache.getDataEntityType(getProgrammingContractFormId(easControl)));
        
        // Rows are added to the section chosen by `getPurDeatilEntryColl`: the selected section in
        // multi-section mode, otherwise the first one.
        DynamicObjectCollection detailColl = getPurDeatilEntryColl();
        
        if (!checkAfterProgContractSelected(integrateTactics, detailColl, pcs)) {
            return;
        }
        
        //可批量导入合约，需要过滤已经dialog selected的编码
        Set<String> existPcids = getExistProgramContractId(integrateTactics); //检查重复导入
        // Duplicates are matched by pk string against the current section's `programcontract`
        // (tactic "2") or `cqprogcon` column. For example, selected {5,6} with 6 already present
        // inserts only 5.
        List<DynamicObject> insertPcs = Arrays.stream(pcs).filter(pc -> {
            String pcid = pc.getPkValue().toString();
            return !existPcids.contains(pcid);
        }).collect(Collectors.toList());
        
        if(insertPcs.size() > 0) {
            addProgContractColl(easControl, detailColl, insertPcs);
        }
    }
    
    /**
     * Returns false, after a purchase-mode specific tip, when the selection would put more than
     * one top-level project in the section. The "2" path compares root number strings; the other
     * path compares `mainprojectid` values.
     */
    protected boolean checkAfterProgContractSelected(String integrateTactics, DynamicObjectCollection detailColl, DynamicObject[] pcs) {
        boolean isCrossProject = false;
        
        // Root numbers of the selected contracts are unioned with those of the section's purchase
        // projects. For example, "P01.02" and "P01.05" both give {"P01"} and pass, while adding
        // "P02.01" makes {"P01","P02"} and fails.
        if ("2".equals(integrateTactics)) {
            Set<Object> programmingIds = Arrays.stream(pcs).map(pc -> pc.getString("billid")).collect(Collectors.toSet());
            
            Set<String> newRootNumbers = this.getRootNumber(programmingIds);
            Set<String> rootNumbers =this.getCurrentSectionEASProjectRootNumber(); // 当前已选项目
            rootNumbers.addAll(newRootNumbers);
            
            if (rootNumbers.size() > 1) {
                isCrossProject = true;
            }
        } else {
            // 跨一级工程
            Set<Object> projectIdSet = new HashSet<Object>();
            // Each selected contract must have a `group` project, whose `mainprojectid` is read
            // directly.
            for (int i = 0;i < pcs.length; i++) {
                DynamicObject programmingContract = pcs[i];
                DynamicObject project = programmingContract.getDynamicObject("group");
                projectIdSet.add(project.get("mainprojectid")); //一级工程id
            }
            //已选合约规划
            for (DynamicObject deatailEntry : detailColl) {
                DynamicObject cqProgCon = deatailEntry.getDynamicObject("cqprogcon");
                if (null != cqProgCon) {
                    DynamicObject group = cqProgCon.getDynamicObject("group");
                    // Existing rows need one extra query each, because the row's `group` reference
                    // is not assumed to carry `mainprojectid`.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle("repmd_project_f7", "mainprojectid", new QFilter[]{new QFilter("id", QCP.equals, group.getPkValue())});
                    projectIdSet.add(project.get("mainprojectid"));
                }
            }
            if (projectIdSet.size() > 1) {
                isCrossProject = true;
            }
        }
        
        // The method returns false for any cross-project case; a tip is shown only under the
        // project or consortium purchase modes.
        if (isCrossProject) {
            String purModel = (String)this.getModel().getValue("purmodel");
            if(PurchaseModel.ProjectProcurement.getVal().equals(purModel)) {
                this.getView().showTipNotification("您选择的是跨项目采购，请在不同标段中维护！");
            }else if(PurchaseModel.ConsortiumPurchasing.getVal().equals(purModel)) {
                this.getView().showTipNotification("同一标段内不允许跨项目采购。");
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns the live `projectentry` collection of the target section, so additions made to it
     * change the model directly. Multi-section mode needs a selected `bidsection` grid row;
     * single-section mode needs at least one section.
     */
    protected DynamicObjectCollection getPurDeatilEntryColl() {
        // 获取当前页面所选标段
        DynamicObject bidProject = this.getModel().getDataEntity(true);
        Boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        DynamicObjectCollection bidSectionColl = bidProject.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection detailColl = null;
        if(enablemultisection) {
            EntryGrid bidSection = (EntryGrid) this.getControl("bidsection");
            int[] selRows = bidSection.getSelectRows();
            detailColl =  ((DynamicObject)bidSectionColl.get(selRows[0])).getDynamicObjectCollection("projectentry");
        } else {
            detailColl = ((DynamicObject) bidSectionColl.get(0)).getDynamicObjectCollection("projectentry");
        }
        return detailColl;
    }
    
    /**
     * Delegates row creation by mode, refreshes the grid, then recomputes `totalcontrol` as the
     * superclass sum of `controlamount` over the rows.
     */
    protected void addProgContractColl(boolean easControl, DynamicObjectCollection detailColl, List<DynamicObject> insertPcs) {
        if(easControl) {
            addEASProgContract(detailColl, insertPcs);
        } else {
            addCqProgContract(detailColl, insertPcs);
        }
        this.getView().updateView("projectentry");
           //控制价
        double totalamount =  super.getAllAmountByEntryKey("controlamount");
        this.getModel().setValue("totalcontrol", totalamount);
    }
    
    /**
     * Adds one row per contract. It fills the purchase project by following the contract's
     * `billid` to its programming and that programming's project, copies the three amounts, and
     * links an unused purchase-plan entry that references the contract.
     */
    protected void addEASProgContract(DynamicObjectCollection detailColl, List<DynamicObject> insertPcs) {
        for(int i = 0; i < insertPcs.size(); i++) {
            DynamicObject purDetail = detailColl.addNew();
            DynamicObject pc = insertPcs.get(i);
            
            // 项目采购
            DynamicObject programming = BusinessDataServiceHelper.loadSingle(pc.get("billid"), "rebm_easprogramming");
            // The purchase project is set only when the whole chain resolves. If any link is
            // missing, the row keeps an empty `purentryproject`.
            if (programming != null) {
                DynamicObject project = programming.getDynamicObject("project");
                if (project != null) {
                    DynamicObject purPro = BusinessDataServiceHelper.loadSingle("npbm_purproject", "id", new QFilter[]{new QFilter("eascurproject", QCP.equals, project.getPkValue())});
                    if (purPro != null) {
                        purDetail.set("purentryproject", purPro);
                    }
                }
            }
            purDetail.set("programcontract", pc);
            // 含税合同金额(元)
            purDetail.set("controlamount", pc.getBigDecimal("controlamount"));
            // 增值税(元)
            purDetail.set("controlvat", pc.getBigDecimal("ctrlvat"));
            // 不含税合同金额(元)
            purDetail.set("ctrlamtexceptvat", pc.getBigDecimal("exctaxctrlamt"));
            
           // Finds plans that have any entry on this contract, then reloads each plan in full so
           // that all entries and their `planstatus` are available.
           QFilter qFilter = new QFilter("entryentity.contract", QCP.equals, pc.getPkValue());
           DynamicObject[] purplanEntry = BusinessDataServiceHelper.load("npbm_purplan", "id", new QFilter[]{qFilter});//采购计划中多个合约
        
           if (purplanEntry != null) {
               for (DynamicObject item : purplanEntry) {
                   item =  BusinessDataServiceHelper.loadSingle(item.get("id"), "npbm_purplan");
                   DynamicObjectCollection entryColl = (DynamicObjectCollection) item.get("entryentity");
                   for (DynamicObject entry : entryColl) {
                       DynamicObject contractItem = (DynamicObject) entry.get("contract");
                       String planStatus = (String) entry.get("planstatus");
                       // The status comparison ignores case. If several entries qualify, each one
                       // overwrites `purplanentry`, so the last one visited stays.
                       if (contractItem != null && pc.getPkValue().toString().equals(contractItem.get("id").toString()) && PurPlanConstant.PlanStatus.UNUSED.value().equalsIgnoreCase(planStatus)) {
                           purDetail.set("purplanentry", entry);
                       }
                   }
               }
           }
        }
    }
    
    /**
     * Builds rows in batch. Purchase projects and purchase plans are each loaded with one query
     * and indexed by id string before the rows are created, so the number of lookups does not grow
     * with the selection except for the plan-entry reloads.
     */
    protected void addCqProgContract(DynamicObjectCollection detailColl, List<DynamicObject> insertPcs) {
        Set<Object> purProjectIdSet = new HashSet<Object>();
        Set<Object> progConIdSet = new HashSet<Object>();
        for (DynamicObject progCs : insertPcs) {
            progConIdSet.add(progCs.getPkValue());
            DynamicObject project = progCs.getDynamicObject("group");
            if (null != project && null != project.get("purprojectid")) {
                purProjectIdSet.add(project.get("purprojectid"));
            }
        }
        //将purproject转成Map数组
        DynamicObject[] purProjectColl = BusinessDataServiceHelper.load("npbm_purproject", "id, name", new QFilter[]{new QFilter("id", QCP.in, purProjectIdSet)});
        // Keys are `toString()` of the pk, so the later lookup by `purprojectid.toString()` lines
        // up.
        Map<String, DynamicObject> purProjectMap = new HashMap<String, DynamicObject>();
        for (int i = 0;i < purProjectColl.length; i++) {
            purProjectMap.put(purProjectColl[i].getPkValue().toString(), purProjectColl[i]);
        }
        //查询采购计划数组
        QFilter qFilter = new QFilter("entryentity.cqprogcon", QCP.in, progConIdSet);
        DynamicObject[] purPlanColl = BusinessDataServiceHelper.load("npbm_purplan", "id, entryentity, cqprogcon, planstatus", new QFilter[]{qFilter});
        Map<String, DynamicObject> purPlanMap = new HashMap<String, DynamicObject>();
        for (int j = 0;j < purPlanColl.length; j++) {
            DynamicObject purPlan = purPlanColl[j];
            DynamicObjectCollection purPlanEntryColl = purPlan.getDynamicObjectCollection("entryentity");
            for (DynamicObject purPlanEntry : purPlanEntryColl) {
                DynamicObject progContract = purPlanEntry.getDynamicObject("cqprogcon");
                //过滤
                if (null != progContract && PurPlanConstant.PlanStatus.UNUSED.value().equals(purPlanEntry.getString("planstatus"))) {
                    // Only entries with status UNUSED (exact case here) are kept, reloaded as
                    // `rebm_purplanentry_f7`. If two entries share a contract, the later one
                    // replaces the earlier one in the map.
                    purPlanMap.put(progContract.getPkValue().toString(), BusinessDataServiceHelper.loadSingle(purPlanEntry.getPkValue(), "rebm_purplanentry_f7"));
                }
            }
        }
        //填充合约数据
        for (DynamicObject progCs : insertPcs) {
            // Each contract gets a new row. Example amounts: `ctrlamt` 1090 and `ctrnotaxamt` 1000
            // give `controlvat` 90.
            DynamicObject purDetail = detailColl.addNew();
            //填充purentryproject
            DynamicObject project = progCs.getDynamicObject("group");
            if (null != project && null != project.get("purprojectid")) {
                purDetail.set("purentryproject", purProjectMap.get(project.get("purprojectid").toString()));
            }
            purDetail.set("cqprogcon", progCs);
            // 含税合同金额(元)
            purDetail.set("controlamount", progCs.getBigDecimal("ctrlamt"));
            // 增值税(元) = 含税合同金额(元) - 不含税合同金额(元)
            purDetail.set("controlvat", NumberUtil.subtract(progCs.getBigDecimal("ctrlamt"), progCs.getBigDecimal("ctrnotaxamt")));
            // 补充字段不含税合同金额
            purDetail.set("ctrlamtexceptvat", progCs.getBigDecimal("ctrnotaxamt"));
            // 采购计划
            if (null != purPlanMap.get(progCs.getPkValue().toString())) {
                purDetail.set("purplanentry", purPlanMap.get(progCs.getPkValue().toString()));
            }
        }
    }
    
    /**
     * Imports the selected plan entries into the current section. The rows are loaded as
     * `npbm_purplan_plandetail` and the per-entry maps are built before the tactic check. Tactic
     * "3" stops the import, as does a cross-project check failure. Otherwise rows are added and
     * `totalcontrol` is recomputed.
     */
    public void handlePurPlanData(Object returnData){
    	ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection)returnData;
		if(selectedRowColl != null && selectedRowColl.size() >0){
			Object[] selectedRowIds = selectedRowColl.getPrimaryKeyValues();
			// The selection's primary keys are plan-entry ids, so the same ids key the maps
			// returned by `getPurPlanMap`.
			DynamicObject[] purPlans = BusinessDataServiceHelper.load(selectedRowIds, EntityMetadataCache.getDataEntityType("npbm_purplan_plandetail"));
			Map<String, Map<String, Object>> maps = getPurPlanMap(selectedRowIds);
			String integrateTactics = getIntegrateTactics();
			
			if ("3".equals(integrateTactics)) {
			    return;
			}
			
			boolean easControl = "2".equals(integrateTactics);
			boolean flag = validateCurrSectPurPlanProject(easControl, purPlans);//校验添加的表体中一级工程是否相同：标段内不能跨工程采购
			if(!flag) {
				return;
			}
			
			addPurPlanEntrys(easControl, purPlans, maps);
		   
            //新增采购计划后刷新控制价合计
            double totalamount =  super.getAllAmountByEntryKey("controlamount");
            this.getModel().setValue("totalcontrol", totalamount);
		}
    }
    
    protected void addPurPlanEntrys(boolean easControl, DynamicObject[] purPlans, Map<String, Map<String, Object>> maps) {
        if(easControl) {
            addPurPlanByEASControl(purPlans, maps);
        } else {
            addPurPlanByCqControl(purPlans, maps);
        }
    }
    
    /**
     * Adds plan entries through the data model, one new row each. It skips entries whose contract
     * is already on a row, and entries that fail a same-top-project check against a reference
     * project. It then reports duplicates by name, or else a generic cross-project tip when
     * anything was skipped.
     */
    protected void addPurPlanByEASControl(DynamicObject[] purPlans, Map<String, Map<String, Object>> maps) {
        
        IDataModel dataModel = this.getModel();
        
        // 在第一个项目条目个数为0的情况下，项目名称为purplanentry[0]对应的项目名称
        EntryGrid grid = (EntryGrid) this.getView().getControl("projectentry");
        IEntryOperate operate = grid.getModel();
        int row = operate.getEntryRowCount("projectentry");
        
        int returnStart = 0;
        DynamicObject rowOne = null;
        // With an empty grid, the first plan's project becomes the reference and `returnStart`
        // moves to 1. Otherwise the reference is row 0's project and index 0 is checked.
        if (row == 0) {
            returnStart = 1;
            rowOne = purPlans[0].getDynamicObject("purentryproject");
        } else {
            rowOne = (DynamicObject) this.getModel().getValue("purentryproject", 0);
        }
        
        //判断是不是跨项目采购 判断不再相同父节点下
        int realCount = 0;
        Set<String> existProgramContractName = new HashSet<String>();

        for (int i = 0; i < purPlans.length; i++) {
            DynamicObject purPlan = purPlans[i];
            // Only the plan at index `returnStart` is compared with `rowOne`. For example, with no
            // rows and plans [A,B,C], B is checked against A's project; that plan is skipped if
            // its project is null or has another top project.
            if (returnStart == i && rowOne != null) { // 校验与首行采购项目是否同属一个工程
                Long purProject1 = rowOne.getLong("id");
                DynamicObject planFromProject = purPlan.getDynamicObject("purentryproject");
                // 项目为空的时候，给予跳过
                if (planFromProject == null) {
                    continue;
                }
                Long purProject2 = purPlan.getDynamicObject("purentryproject").getLong("id");
                if (!judgeIsSameFather(purProject1, purProject2)) {
                    continue;
                }
            }
            
            DynamicObject programCon = purPlan.getDynamicObject("contract");
            
            // 判断合约是否重复，如果重复，直接跳过
            boolean isReplicate = false;
            // The duplicate scan covers every current `projectentry` row, including rows added
            // earlier in this loop, so one contract picked twice is added once.
            int entryRowCount = dataModel.getEntryRowCount("projectentry");
            if (entryRowCount > 0) {
                
                DynamicObjectCollection projectEntryColl = dataModel.getEntryEntity("projectentry");
                for (DynamicObject projectEntry : projectEntryColl) {
                    DynamicObject programContract = (DynamicObject) projectEntry.get("programcontract");
                    if (programCon != null && programContract != null && programCon.get("id").toString().equals(programContract.get("id").toString())) {
                        existProgramContractName.add(programContract.get("name").toString());
                        isReplicate = true;
                        break;
                    }
                }
            }
            
            //重复的合约不再添加
            if (isReplicate) {
                continue;
            }

            // `createNewEntryRow` appends to the current section's grid, and values are written
            // through `setValue` on that new row index.
            int newEntryRow = dataModel.createNewEntryRow("projectentry");
            dataModel.setValue("purentryproject", purPlan.getDynamicObject("purentryproject"), newEntryRow);
            
            if (programCon != null) {
                dataModel.setValue("programcontract", programCon, newEntryRow);
                dataModel.setValue("controlamount", programCon.getBigDecimal("controlamount"), newEntryRow);
            }
            dataModel.setValue("purplanentry", purPlan, newEntryRow);
            realCount++;
            
            // When the plan entry has a map, its `planname` becomes the row content and
            // `prucontrolamount` replaces the contract's `controlamount` set just above.
            if (!maps.isEmpty() && maps.get(purPlan.getString("id")) != null) {//如果选择了按计划导入
                Map<String, Object> map = maps.get(purPlan.getString("id"));
                dataModel.setValue("purentrycontent", map.get("planname"), newEntryRow);//采购内容
                dataModel.setValue("controlamount", map.get("prucontrolamount"), newEntryRow);
                //填充标段信息
                fillProjectFields(map, dataModel, purPlan);
            }
        }
        
        // Duplicates are listed using the set's `toString`, for example "[X, Y]已在采购列表中。".
        // Otherwise `realCount` below the plan count means something was skipped: 3 plans with 1
        // skipped gives 2, which differs from 3, so the cross-project tip is shown.
        String message = existProgramContractName.toString();
        if (existProgramContractName.size() > 0) {
            this.getView().showTipNotification(message+"已在采购列表中。");
        }
        
        // 说明有跨项目采购 在添加一条错误提示信息
        if (realCount != purPlans.length && existProgramContractName.size() <= 0) {
            this.getView().showTipNotification("同一标段内不允许跨项目采购。");
        }
    }
    
    /**
     * Adds plan entries directly to the target section's collection, then refreshes the grid once.
     * Entries whose contract is already in the section are skipped and named in one tip.
     */
    protected void addPurPlanByCqControl(DynamicObject[] purPlans, Map<String, Map<String, Object>> maps) {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection purDeatilEntryColl = getPurDeatilEntryColl();
        Set<Long> cqProgConIdSet = new HashSet<Long>();
        // Only the target section's rows are checked, so the same contract can still be imported
        // into a different section here.
        if (purDeatilEntryColl.size() > 0) {
            // 获取项目条目中已经存在的建筑ERP合约的Id
            for (DynamicObject purDetailEntry: purDeatilEntryColl) {
                DynamicObject cqPorgCon = purDetailEntry.getDynamicObject("cqprogcon");
                if (null != cqPorgCon) {
                    cqProgConIdSet.add((Long)cqPorgCon.getPkValue());
                }
            }
        }
        //重复合约名称
        String sameProgCon = "";
        //添加PurPlan采购计划中重复的建筑ERP合约
        for(int i = 0; i < purPlans.length; i++) {
            DynamicObject purPlanEntry = purPlans[i];
            DynamicObject cqProgCon = purPlanEntry.getDynamicObject("cqprogcon");
            DynamicObject cqProgConBill = null;
            if (null != cqProgCon) {
                //传递建筑合约规划（集成用到的表）
                cqProgConBill = BusinessDataServiceHelper.loadSingle("recos_conplan_tree_f7", "id, name, ctrlamt, ctrnotaxamt, group", new QFilter[]{new QFilter("id", QCP.equals, cqProgCon.getPkValue())});
                // Duplicate names are joined with "，". For example, X then Y gives "X，Y已在采购列表中。".
                if (cqProgConIdSet.contains((Long)cqProgConBill.getPkValue())) {
                    if (sameProgCon.length() > 0) {
                        sameProgCon = sameProgCon + "，" + cqProgConBill.getString("name");
                    } else {
                        sameProgCon = sameProgCon + cqProgConBill.getString("name");
                    }
                    continue;
                }
            }
            // Plan entries without a contract are still added, carrying only the project and plan
            // link, with no amounts.
            DynamicObject newEntry = purDeatilEntryColl.addNew();
            newEntry.set("purentryproject", purPlanEntry.getDynamicObject("purentryproject"));
            newEntry.set("purplanentry", purPlanEntry);
            if (null != cqProgConBill) {
                newEntry.set("cqprogcon", cqProgConBill);
                //填充金额字段
                newEntry.set("controlamount", cqProgConBill.getBigDecimal("ctrlamt"));
                //增值税(元) = 含税合同金额(元) - 不含税合同金额(元)
                newEntry.set("controlvat",  NumberUtil.subtract(cqProgConBill.getBigDecimal("ctrlamt"), cqProgConBill.getBigDecimal("ctrnotaxamt")));
                //补充字段不含税合同金额
                newEntry.set("ctrlamtexceptvat", cqProgConBill.getBigDecimal("ctrnotaxamt"));
            }
            
            if (!maps.isEmpty() && maps.get(purPlanEntry.getString("id")) != null) {
                //如果选择了按计划导入
                Map<String, Object> map = maps.get(purPlanEntry.getString("id"));
                newEntry.set("purentrycontent", map.get("planname"));//采购内容
                newEntry.set("controlamount", map.get("prucontrolamount"));
                //填充标段信息
                fillProjectFields(map, dataModel, purPlanEntry);
            }
        }
        // A single grid refresh is needed because the rows were added to the collection rather
        // than through model `setValue` calls.
        this.getView().updateView("projectentry");
        
        if (sameProgCon.length() > 0) {
            this.getView().showTipNotification(sameProgCon + "已在采购列表中。");
        }
    }
    
    /**
     * Copies the plan dates into header date fields that are still empty, and only while the page
     * cache has no "importpurplan" flag. Fields the user already filled are never overwritten.
     */
    public void fillProjectFields(Map<String, Object> map, IDataModel dataModel, DynamicObject purPlan) {
    	if(StringUtils.isEmpty(this.getPageCache().get("importpurplan"))) {
    		if(dataModel.getValue("designdrawingenddate")==null) {
    			dataModel.setValue("designdrawingenddate", map.get("drawingdate"));
        	}
        	if(dataModel.getValue("technicaldocenddate")==null) {
        		dataModel.setValue("technicaldocenddate", map.get("technicaldate"));
        	}
        	if(dataModel.getValue("commercialdocenddate")==null) {
        		dataModel.setValue("commercialdocenddate", map.get("commercialdate"));
        	}
        	if(dataModel.getValue("supplierinvienddate")==null) {
        		dataModel.setValue("supplierinvienddate", map.get("inventiondate"));
        	}
        	if(dataModel.getValue("bidpublishdate")==null) {
        		dataModel.setValue("bidpublishdate", map.get("publishdate"));
        	}
        	if(dataModel.getValue("bidopendeadline")==null) {
        		dataModel.setValue("bidopendeadline", map.get("opendate"));
        	}
        	if(dataModel.getValue("approachdate")==null) {
        		dataModel.setValue("approachdate", map.get("comeindate"));
        	}
        	if(dataModel.getValue("biddecisiondate")==null) {
        		dataModel.setValue("biddecisiondate", map.get("decisiondate"));
        	}
        	if(dataModel.getValue("answercomplete")==null) {
        		dataModel.setValue("answercomplete", map.get("answerdate"));
        	}
        	if(dataModel.getValue("bidevaluationdate")==null) {
        		dataModel.setValue("bidevaluationdate", map.get("evalbiddingdate"));
        	}
        	if(dataModel.getValue("bidbustalkdate")==null) {
        		dataModel.setValue("bidbustalkdate", map.get("bustalkdate"));
        	}
        	// Setting the flag makes every later call on this page a no-op. Within one import,
        	// only the first plan entry with a map fills dates, and later imports fill nothing
        	// even if some dates are still empty.
        	this.getPageCache().put("importpurplan", "TRUE");
    	}
    }
    
    /**
     * Loads every plan that contains any selected entry id and returns a map from each of that
     * plan's entry ids to its content, control amount and, while the page cache flag is unset, its
     * dates.
     */
    public Map<String, Map<String, Object>> getPurPlanMap(Object[] selectedRowIds){
    	QFilter qFilter = new QFilter("entryentity.id", QCP.in, selectedRowIds);
    	String selectProperties = "name, entryentity.planname, entryentity.prucontrolamount,entryentity.drawingdate," 
    			+" entryentity.technicaldate, entryentity.commercialdate, entryentity.inventiondate, entryentity.publishdate, entryentity.opendate,"
    			+" entryentity.decisiondate, entryentity.comeindate,entryentity.answerdate,entryentity.evalbiddingdate,entryentity.bustalkdate";
    	DynamicObject[] purPlanObjs = BusinessDataServiceHelper.load("npbm_purplan", selectProperties, new QFilter[]{qFilter});//采购计划中多个合约
    	Map<String, Map<String, Object>> maps = new HashMap<String, Map<String, Object>>();
    	for(DynamicObject purPlanObj: purPlanObjs) {
    		DynamicObjectCollection purPlanEntry = purPlanObj.getDynamicObjectCollection("entryentity");
    		Map<String, Object> map = null;
    		for(DynamicObject purPlanInfo: purPlanEntry) {
    			map = new HashMap<String, Object>();
    			String id = purPlanInfo.getString("id");
    			map.put("planname", purPlanInfo.getString("planname")); //采购内容
    			map.put("prucontrolamount", purPlanInfo.getBigDecimal("prucontrolamount"));
    			// Once "importpurplan" is cached, the maps carry no date keys, which matches
    			// `fillProjectFields` doing nothing in that state.
    			if(StringUtils.isEmpty(this.getPageCache().get("importpurplan"))) {
    				map.put("drawingdate", purPlanInfo.getDate("drawingdate"));
            		map.put("technicaldate", purPlanInfo.getDate("technicaldate"));
            		map.put("commercialdate", purPlanInfo.getDate("commercialdate"));
            		map.put("inventiondate", purPlanInfo.getDate("inventiondate"));
            		map.put("publishdate", purPlanInfo.getDate("publishdate"));
            		map.put("opendate", purPlanInfo.getDate("opendate"));
            		map.put("comeindate", purPlanInfo.getDate("comeindate"));
            		map.put("decisiondate", purPlanInfo.getDate("decisiondate"));
            		map.put("answerdate", purPlanInfo.getDate("answerdate"));
            		map.put("evalbiddingdate", purPlanInfo.getDate("evalbiddingdate"));
            		map.put("bustalkdate", purPlanInfo.getDate("bustalkdate")); 
    			}
    			// Keys cover every entry of each loaded plan, not only the selected ones; callers
    			// look up by the selected entry's id.
    			maps.put(id, map);
    		}
    	}
    	return maps;
    }
    
    /**
     * Collects the root EAS project id of every plan-linked row in every section plus those of the
     * selected plans. It rejects the selection with a tip when more than one root results.
     */
    public boolean validatePurPlanEASProject(DynamicObject[] purPlans) {
        //取出所有表体中的一级工程标识
        Set<Long> easCurProjectIdSet = new HashSet<Long>();
        DynamicObjectCollection bidSectionColl = this.getModel().getEntryEntity("bidsection");
        for(int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObject bidSection = (DynamicObject)bidSectionColl.get(i);
            DynamicObjectCollection projectDetailColl = bidSection.getDynamicObjectCollection("projectentry");
            for(int j = 0; j < projectDetailColl.size(); j++) {
                DynamicObject projectDetail = (DynamicObject)projectDetailColl.get(j);
                DynamicObject purPlanEntry = projectDetail.getDynamicObject("purplanentry");
                if(purPlanEntry!=null) {
                	
                	DynamicObject fromproject = (DynamicObject) purPlanEntry.getDynamicObject("purentryproject");
                	
                	// The linked plan entry's project is reloaded as `npbm_purproject` to reach
                	// `eascurproject`. A plan entry linked on a row is expected to carry a
                	// `purentryproject`.
                	fromproject =BusinessDataServiceHelper.loadSingle(fromproject.getString("id"),EntityMetadataCache.getDataEntityType("npbm_purproject"));
                	
                	if(fromproject!=null){
                		DynamicObject easCurProject = fromproject.getDynamicObject("eascurproject");
                    	if(easCurProject != null) {
                    		easCurProjectIdSet.add(this.getSource(easCurProject.getLong("id")));
                    	}
                	}
                	
                    
                }
            }
        }
        // Selected plans contribute through their own `purentryproject`; plans without one, or
        // without `eascurproject`, add nothing.
        for(int i = 0; i < purPlans.length; i++) {
            DynamicObject purPlan = purPlans[i];
            DynamicObject fromProject = (DynamicObject) purPlan.getDynamicObject("purentryproject");
            if(fromProject!=null) {
                DynamicObject easCurProject = fromProject.getDynamicObject("eascurproject");
                if(easCurProject != null) {
                    easCurProjectIdSet.add(this.getSource(easCurProject.getLong("id")));
                }
            }
        }
        if(easCurProjectIdSet.size() > 1) {
            this.getView().showTipNotification("您选择的是跨项目采购，请在不同标段中维护。");
            return false;
        }
        return true;
    }
    
    /**
     * Gathers the top-level project ids of the current section's plan-linked rows and of the
     * selected plans. Tactic "2" uses the root of `eascurproject` via `getSource`; otherwise it
     * uses `mainprojectid` of the `repmd_project_f7` record linked to the purchase project.
     */
    public boolean validateCurrSectPurPlanProject(boolean isEasControl, DynamicObject[] purPlans) {
        //取出所有表体中的一级工程标识
        Set<Long> projectIdSet = new HashSet<Long>();
        // `getEntryEntity("projectentry")` reads the rows of the section currently shown, so other
        // sections may use other projects.
        DynamicObjectCollection projectDetailColl = getModel().getEntryEntity("projectentry");
        for (int i = 0; i < projectDetailColl.size(); i++) {
            DynamicObject projectDetail = (DynamicObject) projectDetailColl.get(i);
            DynamicObject purPlanEntry = projectDetail.getDynamicObject("purplanentry");
            if (purPlanEntry != null) {
                DynamicObject fromproject = (DynamicObject) purPlanEntry.getDynamicObject("purentryproject");
                if (fromproject != null) {
                    fromproject = BusinessDataServiceHelper.loadSingle(fromproject.getString("id"),EntityMetadataCache.getDataEntityType("npbm_purproject"));
                    if (isEasControl) {//EAS集成
                        DynamicObject easCurProject = fromproject.getDynamicObject("eascurproject");
                        if (easCurProject != null) {
                            projectIdSet.add(this.getSource(easCurProject.getLong("id")));
                        }
                    } else {//1.建筑ERP
                        
                        // Each row and each selected plan costs one query here. Rows whose
                        // purchase project has no linked project record add nothing and therefore
                        // never block.
                        DynamicObject cqProject = BusinessDataServiceHelper.loadSingle("repmd_project_f7", "id, mainprojectid", new QFilter[]{new QFilter("purprojectid", QCP.equals, fromproject.getPkValue())});
                        if (null != cqProject) {
                            projectIdSet.add(cqProject.getLong("mainprojectid"));
                        }
                    }
                    
                }
            }
        }
        
        for (int i = 0; i < purPlans.length; i++) {
            DynamicObject purPlan = purPlans[i];
            DynamicObject fromProject = purPlan.getDynamicObject("purentryproject");
            if (fromProject != null) {
                if (isEasControl) {
                    DynamicObject easCurProject = fromProject.getDynamicObject("eascurproject");
                    if (easCurProject != null) {
                        projectIdSet.add(this.getSource(easCurProject.getLong("id")));
                    }
                } else {
                    DynamicObject cqProject = BusinessDataServiceHelper.loadSingle("repmd_project_f7", "id, mainprojectid", new QFilter[]{new QFilter("purprojectid", QCP.equals, fromProject.getPkValue())});
                    if (null != cqProject) {
                        projectIdSet.add(cqProject.getLong("mainprojectid"));
                    }
                }
            }
        }
        // One or zero distinct top projects passes; two or more fails with a tip.
        if (projectIdSet.size() > 1) {
            this.getView().showTipNotification("同一标段内不允许跨项目采购。");
            return false;
        }
        return true;
    }
    
    /**
     * Returns pk strings of the current section's contract column, picked by tactic, so that
     * callers can test membership by string.
     */
    public Set<String> getExistProgramContractId(String integrateTactics) {
        DynamicObjectCollection purDetails = this.getModel().getEntryEntity("projectentry");
        if (purDetails == null) return new HashSet<String>();
        
        String progContractField = "2".equals(integrateTactics) ? "programcontract" : "cqprogcon";
        
        return purDetails.stream().map(purDetail -> (DynamicObject) purDetail.getDynamicObject(progContractField))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toSet());
    }
    
    /**
     * Returns the `billid` values, as strings, of the current section's `programcontract`
     * references.
     */
    public Set<Object> getExistProgramContractBillId(){
    	DynamicObjectCollection purDetails = this.getModel().getEntryEntity("projectentry");
        if(purDetails == null) return new HashSet<Object>();

        return purDetails.stream()
                .map(purDetail -> (DynamicObject)purDetail.getDynamicObject("programcontract"))
                .filter(Objects::nonNull)
                .map(pc -> (Object)pc.get("billid"))
                .map(Object::toString)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the pk strings of the purchase projects referenced by the current section's rows.
     */
    public Set<String> getCurExistPurProjectId(){
        DynamicObjectCollection purDetails = this.getModel().getEntryEntity("projectentry");
        if(purDetails == null) return new HashSet<String>();

        return purDetails.stream()
                .map(purDetail -> (DynamicObject)purDetail.getDynamicObject("purentryproject"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toSet());
    }
    
    //在其余的重复合约的ids
    public Set<Object> getExistProgContractNumber(boolean easControl){
        // Unlike the current-section helpers, this walks every section, so the result excludes
        // contracts used anywhere on the form. Ids are kept as raw objects for `QFilter` `not_in`
        // conditions.
        String progConFieldKey = easControl ? "programcontract" : "cqprogcon";
        
        Set<Object> programmingIds = this.getModel().getEntryEntity("bidsection").stream()
                .flatMap(section -> ((DynamicObject)section).getDynamicObjectCollection("projectentry").stream())
                .map(purDetail -> (DynamicObject)purDetail.getDynamicObject(progConFieldKey))
                .filter(Objects::nonNull)
                .map(pc -> (Object)pc.get("id"))
                .collect(Collectors.toSet());
        return programmingIds;
    }

    //当前所有标段顶层工程编号
    public Set<String> getEASProjectRootNumber(){
        // Maps every section's `programcontract` `billid` to root numbers through `getRootNumber`.
        Set<Object> programmingIds = this.getModel().getEntryEntity("bidsection").stream()
                .flatMap(section -> ((DynamicObject)section).getDynamicObjectCollection("projectentry").stream())
                .map(purDetail -> (DynamicObject)purDetail.getDynamicObject("programcontract"))
                .filter(Objects::nonNull)
                .map(pc -> (Object)pc.get("billid"))
                .collect(Collectors.toSet());

        Set<String> rootNumbers = getRootNumber(programmingIds);
        return rootNumbers;
    }

    //当前标段顶层工程编号
    public Set<String> getCurrentSectionEASProjectRootNumber(){
        // Root numbers come from the `number` field of the current section's purchase projects,
        // through `getRootNumberByprojectIds`.
        Set<Object> programmingIds =  this.getModel().getEntryEntity("projectentry").stream()
                .map(purDetail -> (DynamicObject)purDetail.getDynamicObject("purentryproject"))
                .filter(Objects::nonNull)
                .map(pc -> (Object)pc.get("id"))
                .collect(Collectors.toSet());

        Set<String> rootNumbers = getRootNumberByprojectIds(programmingIds.toArray());
        return rootNumbers;
    }

    /**
     * Root numbers of the current section's contracts, reached through their `billid` values.
     */
    public Set<String> getCurrentSectionProjectRootNumberByprogram(){
        Set<Object> ids = getExistProgramContractBillId();
        Set<String> rootNumbers = getRootNumber(ids);
        return rootNumbers;
    }

    /**
     * An empty input returns an empty set without querying. Otherwise each programming's project
     * is loaded one by one to read its `longnumber`; for example "A01.02.03" contributes "A01".
     * Programmings without a project are dropped.
     */
    public Set<String> getRootNumber(Set<Object> programmingIds){
        Set<String>  easProRootNumber = new HashSet<>();
        if(programmingIds.size()==0){
            return easProRootNumber;
        }
        DynamicObject[] programmings = BusinessDataServiceHelper.load(programmingIds.toArray(), EntityMetadataCache.getDataEntityType("rebm_easprogramming"));

        Set<String> rootNumbers = Arrays.stream(programmings)
                .map(programming -> programming.getDynamicObject("project")) // 获取project对应对象
                .filter(Objects::nonNull)
                .map(ep -> BusinessDataServiceHelper.loadSingle(ep.getPkValue(), "rebm_eascurproject"))
                .map(easPro -> easPro.getString("longnumber")) // 获取longnumber
                .map(longNumber -> {
                    // 取第一个 "." 之前的部分作为顶层编号
                    int index = longNumber.indexOf(".");
                    // 某些顶级项目可能不会含有 . 如果没有 . 则直接取整串number
                    if(index!=-1){
                        return longNumber.substring(0, index);
                    }
                    return longNumber;
                })
                .distinct() // 去重
                .collect(Collectors.toSet()); // 收集为集合
        return rootNumbers;
    }

    //根据合约规划源单id（EAS合约规划id）获取对应工程顶层编号
    public String getRootNumberByProgrammingId(Object id){
        // Returns "" when the programming has no project; the caller's string comparison then
        // fails against any non-empty root.
        DynamicObject programming = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("rebm_easprogramming"));
        DynamicObject prObject = programming.getDynamicObject("project");
        if(prObject!=null){

            DynamicObject easPro = BusinessDataServiceHelper.loadSingle(prObject.getPkValue(), "rebm_eascurproject");
            String longNumber = easPro.getString("longnumber");
            int index = longNumber.indexOf(".");
            if(index!=-1){
                return longNumber.substring(0, index);
            }
            return longNumber;
        }
        return "";
    }



    //根据npbm_purproject（采购项目）表id转换对应编号
    public Set<String> getRootNumberByprojectIds(Object[] Ids){
        // Same root extraction, applied to the `number` of each `npbm_purproject`. For example,
        // "P01.3" gives "P01".
        Set<String> easProRootNumber = new HashSet<>();
        if(Ids.length == 0){
            return easProRootNumber;
        }
        DynamicObject[]  projects = BusinessDataServiceHelper.load(Ids,EntityMetadataCache.getDataEntityType("npbm_purproject"));

        Set<String> rootNumbers = Arrays.stream(projects)
                .map(easPro -> easPro.getString("number"))  // 获取number
                .map(longNumber -> {
                    // 取第一个 "." 之前的部分作为顶层编号
                    int index = longNumber.indexOf(".");
                    if(index!=-1){
                        return longNumber.substring(0, index);
                    }
                    return longNumber;
                })
                .distinct() // 去重
                .collect(Collectors.toSet()); // 收集为集合
        return rootNumbers;
    }

    /**
     * Handles field edits. Only the first change in the change set is examined. Date, contract,
     * project, supplier, purchase-mode and source fields return from their own branches. Other
     * fields fall through to the public-bidding tab toggle, the `totalcontrol` recomputation for
     * `controlamount`, and a supplier grid refresh.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        String fieldKey = e.getProperty().getName();
        // A non-null value equal to the old one stops processing. A change to null always
        // continues.
        if (newVal != null && newVal.equals(oldVal)) return;
        
        // Only the drawing end date is checked for ordering here; the other milestone dates are
        // not routed to `compareDate` by this method.
        if (StringUtils.equals("designdrawingenddate", fieldKey)) {
            Date date = (Date)newVal;
            compareDate(fieldKey, date);
            return;
        }
        
        // A header-level event (row index below 0) is ignored. For a row, the contract may first
        // fill in a missing purchase project; the row is then rejected and cleared if the
        // section's roots differ, and otherwise its amounts are copied from the contract.
        if(StringUtils.equals("programcontract", fieldKey)){
            if(cd.getRowIndex()<0){
                return;
            }
            DynamicObject purproject = (DynamicObject) getModel().getValue("purentryproject",cd.getRowIndex());
            if(newVal!=null){
                DynamicObject contract = (DynamicObject) newVal;
                //根据contract查projectId，再查pur
                long proContractId = contract.getLong("id");
                // The chain runs from the contract list row to its `billid`, to that programming's
                // `project`, to the `npbm_purproject` whose `eascurproject` is that project. Any
                // missing link leaves the project empty.
                if(purproject==null){//合约选择了而采购项目没有
                    // 设置采购项目
                    QFilter qFilter = new QFilter("id", QCP.equals,proContractId);
                    DynamicObject easprof7 = QueryServiceHelper.queryOne("rebm_programingcontractf7","id,billid",
                            new QFilter[] {qFilter});
                    if(easprof7!=null){
                        Long easproId = easprof7.getLong("billid");
                        QFilter easProFilter = new QFilter("id", QCP.equals,easproId);
                        DynamicObject easpro = QueryServiceHelper.queryOne("rebm_easprogramming","id,project",
                                new QFilter[] {easProFilter});
                        if(easpro!=null){
                            Long projectId =  easpro.getLong("project");
                            QFilter qFilterPur = new QFilter("eascurproject", QCP.equals, projectId);
                            DynamicObject purProjectToSet = QueryServiceHelper.queryOne("npbm_purproject","id",
                                    new QFilter[]{qFilterPur});
                            if(purProjectToSet!=null){
                                getModel().setValue("purentryproject",purProjectToSet.getLong("id"),cd.getRowIndex());
                            }
                        }
                    }
                }
                DynamicObject newOne = (DynamicObject)cd.getNewValue();
                //校验得选中的合约与已选合约在同一个项目下
                Set<String>  oldrootNumber = this.getCurrentSectionEASProjectRootNumber();
                oldrootNumber.addAll(this.getCurrentSectionProjectRootNumberByprogram());
                // More than one root among the section's purchase projects and contracts clears
                // the row's project, contract and amounts.
                if(oldrootNumber.size()>1){
                    getModel().setValue("purentryproject",null,cd.getRowIndex());
                    getModel().setValue("programcontract",null,cd.getRowIndex());
                    getModel().setValue("controlamount",null,cd.getRowIndex());
                    getModel().setValue("controlvat",null,cd.getRowIndex());
                    getModel().setValue("ctrlamtexceptvat",null,cd.getRowIndex());
                    this.getView().showTipNotification("您选择的是跨项目采购，请在不同标段中维护。");
                    return;
                }
                // With exactly one root, the new contract's own root must equal it. For example,
                // root "P01" accepts a contract under "P01" and clears one under "P02".
                if(oldrootNumber.size()!=0){
                    Object[] numberRoot = oldrootNumber.toArray();
                    if(!StringUtils.equals(String.valueOf(numberRoot[0]),this.getRootNumberByProgrammingId(newOne.get("billid")))){  //判断项目是否跨工程维护
                        getModel().setValue("purentryproject",null,cd.getRowIndex());
                        getModel().setValue("programcontract",null,cd.getRowIndex());
                        getModel().setValue("controlamount",null,cd.getRowIndex());
                        getModel().setValue("controlvat",null,cd.getRowIndex());
                        getModel().setValue("ctrlamtexceptvat",null,cd.getRowIndex());
                        this.getView().showTipNotification("您选择的是跨项目采购，请在不同标段中维护。");
                        return;
                    }
                }
                // Amounts come from `controlamount`, `ctrlvat` and `exctaxctrlamt` of the chosen
                // list row.
                getModel().setValue("programcontract", newOne, cd.getRowIndex());
                getModel().setValue("controlamount", newOne.getBigDecimal("controlamount"), cd.getRowIndex());
                getModel().setValue("controlvat", newOne.getBigDecimal("ctrlvat"), cd.getRowIndex());
                getModel().setValue("ctrlamtexceptvat", newOne.getBigDecimal("exctaxctrlamt"), cd.getRowIndex());
            }
            return;
        } else if(StringUtils.equals("cqprogcon", fieldKey)){
            cqProgContractOnChaned(newVal, oldVal, cd.getRowIndex());
            return;
        }
        
        // Replacing a row's purchase project clears its contracts and amounts, because they
        // belonged to the old project. A new project must share a top project with every other
        // row's project, and its display name is then rebuilt as "parent.child".
        if (StringUtils.equals("purentryproject", fieldKey)) {
        	DynamicObject purprojectOld = (DynamicObject)cd.getOldValue();
        	if(cd.getRowIndex()<0){
                return;
            }
        	if(purprojectOld!=null) {
        	    getModel().setValue("programcontract", null, cd.getRowIndex());
        	    getModel().setValue("cqprogcon", null, cd.getRowIndex());
                getModel().setValue("controlamount", null, cd.getRowIndex());
                getModel().setValue("controlvat", null, cd.getRowIndex());
                getModel().setValue("ctrlamtexceptvat", null, cd.getRowIndex());
        	}
            //选中
            if(cd.getNewValue()!=null){
            	DynamicObject newOne = (DynamicObject)cd.getNewValue();
                //验证purproject是否在同一工程下
                EntryGrid grid = (EntryGrid) this.getView().getControl("projectentry");
                IEntryOperate operate = grid.getModel();
                int row = operate.getEntryRowCount("projectentry");
                // The loop also meets the row being edited, which compares equal to itself. The
                // first mismatch clears the new value and stops.
                for(int i = 0; i < row; i++) {
                    // 拿到每一行的purentryproject
                    DynamicObject temp = (DynamicObject) getModel().getValue("purentryproject", i);
                    // 如果行上的项目为空采购项目 则跳过
                    if (temp == null) {
                        continue;
                    }
                    if(!this.judgeIsSameFather(newOne.getLong("id"),temp.getLong("id"))){
                        getModel().setValue("purentryproject",null,cd.getRowIndex());
                        this.getView().showTipNotification("您选择的是跨项目采购，请在不同标段中维护。");
                        return;
                    }
                }
                
            }
            // This repeats the naming done in `beforeBindData` for a single newly chosen project.
            if(cd.getNewValue()!=null){
                DynamicObject purentryProject = (DynamicObject)cd.getNewValue();
                DynamicObject tempPurentryProject = BusinessDataServiceHelper.loadSingle(purentryProject.getPkValue(), "npbm_purproject");
                String name = tempPurentryProject.getString("name");
                DynamicObject parentProject = tempPurentryProject.getDynamicObject("parent");
                if(parentProject != null) {
                    String parentName = parentProject.getString("name");
                    name = parentName + "." + name;
                }
                purentryProject.set("name", name);
                                
                getModel().setValue("purentryproject",purentryProject, cd.getRowIndex());
                this.getView().updateView("purentryproject",cd.getRowIndex());
            }
            return;
        }
        else if(StringUtils.equals("suppliername", fieldKey)){
            // With a new supplier, the source field picks the path. Official suppliers go through
            // `carryInfosBySupplier` on the first selected grid row. Registered suppliers are
            // reloaded to copy their default contact and the company address.
            if(newVal!=null){
                DynamicObject regSupplier = (DynamicObject) cd.getNewValue();
                Object resource = getModel().getValue("suppliersource");
                //资源来源为正式供应商时，表头供应商，为传进来的添加字段
                if("resm_official_supplier".equals(resource)){
                    // The row index comes from the grid selection, so a supplier row must be
                    // selected when this field changes.
                    EntryGrid grid = (EntryGrid) this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
                    int[] selectRows = grid.getSelectRows();
                    DynamicObject supplier = (DynamicObject) this.getModel().getEntryEntity("supplierentry").get(selectRows[0]);
                    this.carryInfosBySupplier(this.getModel(), (Long)regSupplier.getPkValue(), selectRows[0],supplier);
                    this.getModel().setValue("supplier",regSupplier.getPkValue());
                }else {
                    regSupplier = BusinessDataServiceHelper.loadSingle(
                            regSupplier.getPkValue(), "resm_regsupplier");
                    // 取默认联系人
                    DynamicObjectCollection link = regSupplier.getDynamicObjectCollection("entry_linkman");//联系人信息

                    EntryGrid grid = (EntryGrid) this.getView().getControl(SUPPLIER_ENTRY_ENTITY);
                    int[] selectRows = grid.getSelectRows();
                    DynamicObject supplier = (DynamicObject) this.getModel().getEntryEntity("supplierentry").get(selectRows[0]);

                    // If more than one contact is flagged default, each overwrites the previous
                    // one, so the last one stays.
                    if (link != null && link.size() > 0) {
                        for (int i = 0; i < link.size(); i++) {
                            boolean isDefault = ((DynamicObject) link.get(i)).getBoolean("isdefault_linkman");
                            if (isDefault) {
                                supplier.set("suppliercontact", ((DynamicObject) link.get(i)).get("contactperson"));//联系人
                                supplier.set("contactphone", ((DynamicObject) link.get(i)).get("contactphone"));//联系电话
                                supplier.set("email", ((DynamicObject) link.get(i)).get("contactemail"));
                                supplier.set("fax", ((DynamicObject) link.get(i)).get("contactfax"));
                            }
                        }
                    }
                    supplier.set("address", regSupplier.get("company_address"));
                    this.getModel().setValue("supplier",regSupplier.getPkValue());
                }
                // Both flags are set for either source before the grid is redrawn.
                this.getModel().setValue("isnew", true);
                this.getModel().setValue("isfromproject", true);
                this.getView().updateView("supplierentry");
            } else {
                // Clearing the supplier also clears the contact, address and comment fields
                // without a row index.
                this.getModel().setValue("suppliercontact", null);
                this.getModel().setValue("contactphone", null);
                this.getModel().setValue("email", null);
                this.getModel().setValue("fax", null);
                this.getModel().setValue("address", null);
                this.getModel().setValue("supplierstatistic", null);
                this.getModel().setValue("suppliercomment", null);
            }
            return;
        }
        else if(StringUtils.equals("purmodel", fieldKey)) {
            // Requires a non-null new value. Project procurement shows the contract columns by
            // tactic, hides all of them for "3", and makes the purchase project mandatory again.
            if(StringUtils.equals(PurchaseModel.StrategySourcing.getVal(), newVal.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"addprojectentry"}); // 添加项目条目按钮
            }else if(StringUtils.equals(PurchaseModel.ProjectProcurement.getVal(), newVal.toString())) {
                DynamicObject bidProject = getModel().getDataEntity();
                DynamicObject purType = bidProject.getDynamicObject("purtype");
                Long orgId = (Long) bidProject.getDynamicObject("org").getPkValue();
                if (purType == null) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"addprojectentry"});
                }
                String integrateTactics =  getIntegrateTactics();
                if ("3".equals(integrateTactics)) {
                    this.getView().setVisible(false, new String[] {"importpurplan", "importprogramcontract", "programcontract", "cqprogcon"});
                } else {
                    boolean easControl = "2".equals(integrateTactics);
                    this.getView().setVisible(easControl, new String[] {"programcontract"});
                    this.getView().setVisible(!easControl, new String[] {"cqprogcon"});
                    this.getView().setVisible(true, new String[] {"importpurplan", "importprogramcontract"});
                }
                FieldEdit purTypeControl = (FieldEdit) this.getView().getControl("purentryproject");
                purTypeControl.setMustInput(true);
            }
            return;
        }
        else if(StringUtils.equals("org", fieldKey)) {
            // An org change shows the add button and then continues into the shared tail below.
            this.getView().setVisible(Boolean.TRUE, new String[]{"addprojectentry"}); // 添加项目条目按钮
        }
        // For each selected supplier row, a change of source sets `isfromregsupplier` (false for
        // official suppliers, true otherwise) and clears the supplier and all its carried details,
        // so that no value chosen under the previous source remains.
        if (StringUtils.equals("suppliersource", fieldKey)) {
            EntryGrid supplierentry = (EntryGrid) this.getControl("supplierentry");
            int[] selects = supplierentry.getSelectRows();
            if (selects != null && selects.length > 0) {
                for (int i = 0; i < selects.length; i++) {
                    Object source = getModel().getValue("suppliersource", selects[i]);
                    if ("resm_official_supplier".equals(source)) {
                        getModel().setValue("isfromregsupplier", Boolean.valueOf(false), selects[i]);
                    } else {
                        getModel().setValue("isfromregsupplier", Boolean.valueOf(true), selects[i]);
                    }
                    getModel().setValue("suppliername", null, selects[i]);
                    getModel().setValue("suppliercontact", null, selects[i]);
                    getModel().setValue("email", null, selects[i]);
                    getModel().setValue("contactphone", null, selects[i]);
                    getModel().setValue("fax", null, selects[i]);
                    getModel().setValue("address", null, selects[i]);
                    getModel().setValue("supplierstatistic", null, selects[i]);
                    getModel().setValue("suppliercomment", null, selects[i]);
                    getModel().setValue("projectpartner", null, selects[i]);
                }
            }
            return;
        }
        // Reached by the org change and by any field not handled above; the tab is hidden for
        // public bidding and shown otherwise.
        DynamicObject data = this.getModel().getDataEntity(true);
        if (BidModeHelper.isPublicBidding(data)) {
        	this.getView().setVisible(false, new String[]{"recosuppliertabpage"});
        }else {
        	this.getView().setVisible(true, new String[]{"recosuppliertabpage"});
        }

        //插入合约后刷新控制价合计
        if(StringUtils.equals("controlamount", fieldKey)){
            // Recomputed only when `controlamount` itself changed; the import paths do their own
            // recomputation.
            double  totalamount =  super.getAllAmountByEntryKey("controlamount");
            this.getModel().setValue("totalcontrol", totalamount);
        }
        this.getView().updateView("supplierentry");
    }

    //先找到当前采购项目所在组织，检查是否在招标规则配置中
    //设置购项目字段的录入，可修改
    private void findPurtype(DynamicObject purType, Long orgId)  {
        // Looks for the bid rule set of this org and, if there is none, climbs the organization
        // tree until one is found or the root is reached. Within the rules it searches the
        // purchase type, then its ancestors, nearest first. A matching entry hides the add button
        // when `controlpurplan` is true. Any exception is logged and shown as a tip.
        try {
            QFilter orgFilter = new QFilter("org",QCP.equals,orgId);
            List<DynamicObject> purList = new ArrayList<>(10);
            //查询招标规则配置
            DynamicObject bidrule = BusinessDataServiceHelper.loadSingle("rebm_bidruleset",
                    "number",
                    new QFilter[] {orgFilter});
            if (bidrule != null) {
                DynamicObject bidObject = BusinessDataServiceHelper.loadSingle(bidrule.getPkValue(),
                        EntityMetadataCache.getDataEntityType("rebm_bidruleset"));
                DynamicObjectCollection bidEntry = bidObject.getDynamicObjectCollection("entryentity");
                Boolean end = true;
                // Fills `purList` with `purType` followed by each parent in turn. For example,
                // type C under B under A gives [C, B, A].
                queryParent(purType,purList);
                for(DynamicObject dy:purList){
                    for (DynamicObject bidPurType :bidEntry) {
                        DynamicObject pur = bidPurType.getDynamicObject("purtype");
                        // A match with `controlpurplan` false changes nothing. Non-matching
                        // entries scanned before the match have already set the button visible.
                        if (pur.getPkValue()!=null&&dy.getPkValue()!=null&&pur.getPkValue().equals(dy.getPkValue())) {
                            end= false;
                            boolean controlPurPlan = bidPurType.getBoolean("controlpurplan");
                            if (controlPurPlan) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"addprojectentry"});
                            }
                            break;
                        }else {
                            // Each non-matching entry re-shows the button, so the last state
                            // depends on the order in which entries are scanned.
                            this.getView().setVisible(Boolean.TRUE, new String[]{"addprojectentry"});
                        }
                    }
                    // 当前类型未配置时继续匹配上级类型
                    if (!end) {
                        break;
                    }
                }
                // When neither the type nor any ancestor matched, the rule entry for one fixed
                // purchase type decides visibility. If that type is not listed either, nothing
                // further changes.
                if(end){
                    DynamicObject purtype = BusinessDataServiceHelper.loadSingle("npbm_purtype", String.join(",", "billno", "name"), new QFilter[]{
                            new QFilter("id", QCP.equals, 1010818617006240768L)});
                    for (DynamicObject bidPurType :bidEntry) {
                        DynamicObject pur = bidPurType.getDynamicObject("purtype");
                        if(pur.getPkValue().equals(purtype.getPkValue())){
                            boolean controlPurPlan = bidPurType.getBoolean("controlpurplan");
                            if( controlPurPlan) {
                                this.getView().setVisible(Boolean.FALSE, new String[]{"addprojectentry"});
                            }else {
                                this.getView().setVisible(Boolean.TRUE, new String[]{"addprojectentry"});
                            }
                            break;
                        }
                    }
                }
                return;
            }
            //循环查找父组织
            Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg("02", Collections.singletonList(orgId));
            // Recursion stops when the direct superior reported for the org is the org itself.
            // Otherwise the lookup repeats for the parent org.
            Long parentOrgId = orgParentMap.get(orgId);
            if (!Objects.equals(parentOrgId, orgId)) {
                findPurtype(purType,parentOrgId);
            } else {
                this.getView().showTipNotification("获取不到当前采购组织及其上级的【招标规则配置】信息。");
            }
        } catch (Exception e){
            // Any failure inside the lookup, including a missing rule set, ends in the same tip as
            // the no-rules case.
            logger.error("BidProject4NPBMEdit----招标规则配置异常信息"+e.getMessage());
            this.getView().showTipNotification("获取不到当前采购组织及其上级的【招标规则配置】信息。");
        }

    }
    /**
     * Recursive, with one query per level. The type and every ancestor must exist as
     * `npbm_purtype` records.
     */
    public void queryParent(DynamicObject purType, List list){
        list.add(purType);
        DynamicObject purTypeObject = BusinessDataServiceHelper.loadSingle("npbm_purtype",
                String.join(",", "parent", "number"), new QFilter[] {new QFilter("id", QCP.equals,purType.getPkValue())});
        DynamicObject parentType = purTypeObject.getDynamicObject("parent");
        if(parentType!=null){
            queryParent(parentType,list);
        }
    }
    //两个招采项目是不是有相同的父，即是否属于同一级工程
    public boolean judgeIsSameFather(Long id1,Long id2){
        // True only when both top ids resolve and are equal. A null on either side counts as
        // different.
        Long proIdToCompare1 = getTopProjectId(id1);
        Long proIdToCompare2 = getTopProjectId(id2);
        if(proIdToCompare1!=null&&proIdToCompare2!=null&&proIdToCompare1.longValue() == proIdToCompare2.longValue()){
            return  true;
        }
        return false;
    }

    //获取顶级工程id
    public  Long getTopProjectId(Long projectId){
        // The purchase project must exist. For source "eas", the root of its `eascurproject` chain
        // is returned. Otherwise the first `longnumber` segment is used as a project `number`; for
        // example "PRJ1.A.B" looks up the project numbered "PRJ1" and returns its id.
        Long resultLong = null;
        QFilter qFilterForPurProject1 = new QFilter("id", QCP.equals,projectId);
        DynamicObject project = QueryServiceHelper.queryOne("npbm_purproject", "id,eascurproject,projectsource,longnumber",
                new QFilter[] {qFilterForPurProject1});
        String projectSource = project.getString("projectsource");
        if("eas".equals(projectSource)){
            Long program1 = project.getLong("eascurproject");
            //找到project
            if(program1!=null){
                Long proId1 = program1;
                resultLong = getSource(proId1);
            }
        }else{
            //正常去找项目的编码的root number，是否一致
            String longnumber = project.getString("longnumber");
            String[] longnumberArray = longnumber.split("\\.");
            if(longnumberArray!=null){
                String number = longnumberArray[0];
                QFilter qFilterNumber = new QFilter("number", QCP.equals,number);
                DynamicObject topProject = QueryServiceHelper.queryOne("npbm_purproject", "id",
                        new QFilter[] {qFilterNumber});
                if(topProject!=null&&!"".equals(topProject)){
                    resultLong = topProject.getLong("id");
                }
            }
        }
        return  resultLong;
    }
    /**
     * Walks `parent` links in `rebm_eascurproject` until a 0 or null parent or a missing record,
     * and returns the last id visited. For example, 30 to 20 to 10 to 0 returns 10. A null or 0
     * input returns 0.
     */
    public long getSource(Long id){
        Long lastOne = null;
        while(id!=null&&id!=0){
            lastOne = id;
            QFilter qFilter = new QFilter("id", QCP.equals,id);
            DynamicObject project = QueryServiceHelper.queryOne("rebm_eascurproject", "id,parent",
                    new QFilter[] {qFilter});
            if(project != null){
                id = project.getLong("parent");
            } else {
                break;
            }
        }
        if(lastOne==null){
            return 0L;
        }
        return lastOne;

    }
    /** 校验日期大小 */
    public void compareDate(String dateType, Date date) {
        // Checks a milestone date against the other milestones in `BidProjectDateNPBMEnum` order.
        // Lower-index dates must not be later and higher-index dates must not be earlier. At the
        // first conflict it shows a tip and clears the edited field. A null date is not checked.
        if(date == null) return;
        boolean isSupplierInvitation = (Boolean)this.getModel().getValue("supplierinvitation");
        boolean isBidDocument = (Boolean)this.getModel().getValue("biddocument");
        boolean isBidPublish = (Boolean)this.getModel().getValue("bidpublish");
        boolean isBidOpen = (Boolean)this.getModel().getValue("bidopen");
        boolean isBidEvaluation = (Boolean)this.getModel().getValue("bidevaluation");
        boolean isBidDecision = (Boolean)this.getModel().getValue("biddecision");
        boolean isBidAnswerQuestion = (Boolean)this.getModel().getValue("bidanswerquestion");
        // Each header switch decides whether its dates take part. A date with a false switch is
        // skipped. A date that has no entry in this map is always compared.
        Map<String, Boolean> status = new HashMap<>();
        status.put("supplierinvienddate",isSupplierInvitation);
        status.put("technicaldocenddate",isBidDocument);
        status.put("commercialdocenddate",isBidDocument);
        status.put("bidpublishdate",isBidPublish);
        status.put("bidopendeadline",isBidOpen);
        status.put("bidevaluationdate",isBidEvaluation);
        status.put("biddecisiondate",isBidDecision);
        status.put("answerquestiontime",isBidAnswerQuestion);
        BidProjectDateNPBMEnum curDate = BidProjectDateNPBMEnum.valueOf(dateType);
        int index = curDate.getIndex();
        // For example, with the current index 3, indexes 2, 1 and 0 are checked in that order. The
        // first one that is enabled, set and conflicting stops the check.
        List<BidProjectDateNPBMEnum> dates4Later = Arrays.stream(BidProjectDateNPBMEnum.values()).filter(dateEnum -> dateEnum.getIndex() < index).collect(Collectors.toList());
        Collections.sort(dates4Later, (d1, d2) -> d2.getIndex() - d1.getIndex()); // index降序排列
        for (BidProjectDateNPBMEnum date4Project : dates4Later) {
        	Boolean isUsed = status.get(date4Project.name());
        	if(isUsed!=null && !isUsed) {
        		continue;
        	}
            Date compareDate = (Date)this.getModel().getValue(date4Project.name());
            if (compareDate != null && compareDate(date, compareDate) < 0) {
                this.getView().showTipNotification(curDate.getAlias() + "须晚于" + date4Project.getAlias() + "。");
                this.getModel().setValue(curDate.name(), null); 
                return;
            }
        }
        // Higher indexes are checked in ascending order, so the nearest later milestone reports
        // first.
        List<BidProjectDateNPBMEnum> dates4Early = Arrays.stream(BidProjectDateNPBMEnum.values()).filter(dateEnum -> dateEnum.getIndex() > index).collect(Collectors.toList());
        Collections.sort(dates4Early, (d1, d2) -> d1.getIndex() - d2.getIndex()); // index升序排列
        for (BidProjectDateNPBMEnum date4Project : dates4Early) {
        	Boolean isUsed = status.get(date4Project.name());
        	if(isUsed!=null && !isUsed) {
        		continue;
        	}
            Date compareDate = (Date)this.getModel().getValue(date4Project.name());
            if (compareDate != null && (compareDate(date, compareDate) > 0)) {
                this.getView().showTipNotification(curDate.getAlias() + "须早于" + date4Project.getAlias() + "。");
                this.getModel().setValue(curDate.name(), null);
                return;
            }
        }
    }
    
    /**
     * Returns "npbm_purplanentry_f7" for "purplanentry_f7" and null for any other key.
     */
    public String getOpenFormId(String formType) {
        switch(formType) {
            case "purplanentry_f7":
                return "npbm_purplanentry_f7";
            default:
                return null;
        }
    }
    
    /**
     * Adds this plugin as the before-F7 listener on the five lookup fields that exist on the form
     * as basedata edits, so that `beforeF7Select` can filter their lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control purentryproject = this.getView().getControl("purentryproject");
        if(purentryproject != null && BasedataEdit.class.isInstance(purentryproject)) {
            ((BasedataEdit)purentryproject).addBeforeF7SelectListener(this);
        }
        
        Control control =this.getView().getControl("programcontract");
        if (control != null && BasedataEdit.class.isInstance(control)) {
            ((BasedataEdit) control).addBeforeF7SelectListener(this);
        }

        Control suppliername = this.getView().getControl("suppliername");
        if(suppliername != null && BasedataEdit.class.isInstance(suppliername)) {
            ((BasedataEdit)suppliername).addBeforeF7SelectListener(this);
        }
        
        Control projectpartner = this.getView().getControl("projectpartner");
        if(projectpartner != null && BasedataEdit.class.isInstance(projectpartner)) {
        	((BasedataEdit)projectpartner).addBeforeF7SelectListener(this);
        } 
        
        BasedataEdit cqProgConEdit = (BasedataEdit)this.getView().getControl("cqprogcon");
        if (cqProgConEdit != null && BasedataEdit.class.isInstance(cqProgConEdit)) {
            cqProgConEdit.addBeforeF7SelectListener(this);
        }
    }
    
    /**
     * Adds per-field list filters and custom params before an F7 list opens. The purchase project
     * list is limited to the org subtree and leaves; contract lists exclude contracts already
     * used; the supplier list excludes suppliers already chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String fieldKey = event.getProperty().getName();
        // Without a header org, only the leaf filter applies.
        if(StringUtils.equals(fieldKey, "purentryproject")) {
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null) {
                long orgId = org.getLong("id");
                List<Long> lists = getPurcharseSubOrgById(orgId);
                QFilter qFilter = new QFilter("org", QCP.in, lists.toArray(new Long[0]));
                param.getListFilterParameter().getQFilters().add(qFilter);
            }
            param.getListFilterParameter().getQFilters().add(new QFilter("isleaf", QCP.equals, true));
            param.setMultiSelect(false);
        }
        else if (StringUtils.equals(fieldKey, "programcontract")) {
            // The last `setFilter` call in this branch is either the org-based or the
            // project-based filter, chosen by whether the row has a purchase project.
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            
            QFilter qFilter = new QFilter("id", QCP.not_in, this.getExistProgContractNumber(true));
            QFilter statusFilter = new QFilter("status", QCP.equals, "C"); // 工作流状态（已审核）
            param.getListFilterParameter().setFilter(qFilter.and(statusFilter));
            param.setMultiSelect(false);
            
            DynamicObject purproject = (DynamicObject) this.getModel().getValue("purentryproject", event.getRow());
            QFilter commonFilter = ProgramContractUtils.getCommonProgramContractFilter();
            Set<Object> oldIds = this.getThisProjectContractNumbers();
            QFilter oldIdFilter = new QFilter("id", QCP.in, oldIds);
            param.getListFilterParameter().setFilter(commonFilter.or(oldIdFilter));
            
            if (purproject == null) { // 采购项目未选择
                // 采购组织，获取采购项目，再right join合约规划
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    long orgId = org.getLong("id");
                    param.setCustomParam("orgId", orgId);
                    QFilter orgFilter = getProgramContractFilterByOrg(orgId);
                    param.getListFilterParameter().setFilter(orgFilter);
                }
            } else {
                Long purprojectId = purproject.getLong("id");
                param.setCustomParam("purprojectId", purprojectId);
                QFilter projFilter = getProgramContractFilterByProj(purprojectId);
                param.getListFilterParameter().setFilter(projFilter);
            }
        } else if (StringUtils.equals(fieldKey, "cqprogcon")) {
            // The filter repeats the tactic "1" rules of `getProgrammingContractFilter`. The
            // project scope comes from `getCQProjectByOrgId`, fed with the row's purchase project
            // when set and with the header org otherwise.
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            param.setMultiSelect(false);
            QFilter qFilter = new QFilter("id", QCP.not_in, this.getExistProgContractNumber(false));
          //利用中间表做筛选过滤
            Set<Long> usedConIdSet = fitlerUsedConPlan();
            if(!usedConIdSet.isEmpty()) {
                qFilter.and(new QFilter("id", QCP.not_in, usedConIdSet)); //已被其他立项单选中的合约规划
            }
            
            qFilter.and(new QFilter("status", QCP.equals, "C")); //已审批
            qFilter.and(new QFilter("refflag", QCP.equals, false)); //非引入合约规划
            qFilter.and(new QFilter("isleaf", QCP.equals, true)); //合约规划叶子规划
            qFilter.and(new QFilter("notextflag", QCP.equals, false)); //合约规划非纯外部系统创建
            
            // Exactly one of `purprojectId` or `orgId` is set here, so `getCQProjectByOrgId` takes
            // the matching path.
            DynamicObject purproject = (DynamicObject) this.getModel().getValue("purentryproject", event.getRow());
            if(null != purproject) {
                param.setCustomParam("purprojectId", purproject.getLong("id"));
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    param.setCustomParam("orgId", org.getLong("id"));
                }
            }
            Set<Object> cqProjectByOrgIdSet = getCQProjectByOrgId(param);
            param.setCustomParam("projectIdSet", SerializationUtils.toJsonString(cqProjectByOrgIdSet));
			qFilter.and(new QFilter("group", QCP.in, cqProjectByOrgIdSet));
            
            param.getListFilterParameter().setFilter(qFilter);
        } else if(StringUtils.equals(fieldKey, "suppliername")){
            // Excludes every supplier already on a row. Official-supplier rows pass the org as
            // `selectorgId`; other sources filter to suppliers serving the org whose group status
            // is PASS_EXAM. With no org, the org id used is 0.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObjectCollection supplierEntry = this.getModel().getEntryEntity("supplierentry");
                List<Object> supplierIdList = supplierEntry.stream().filter(item -> item.getDynamicObject("suppliername") != null)
                        .map(item -> item.getDynamicObject("suppliername").getPkValue()).collect(Collectors.toList());

            DynamicObject selectEntry = this.getModel().getEntryRowEntity("supplierentry", event.getRow());
            String supplierSource = selectEntry.getString("suppliersource");
            long orgId = 0L;
            if(org != null) {
                orgId = org.getLong("id");
            }
            QFilter qFilter = null;
            if(!supplierIdList.isEmpty()){
                qFilter = new QFilter("id", QCP.not_in, supplierIdList);
            }
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            
            if ("resm_official_supplier".equals(supplierSource)) {
                param.setCustomParam("selectorgId", orgId);
            } else {
                if (null != qFilter) {
                    qFilter.and(new QFilter("serviceorg.id", QCP.equals, orgId));
                } else {
                    qFilter = new QFilter("serviceorg.id", QCP.equals, orgId);
                }
                qFilter.and(new QFilter("group_entry.groupstatus", QCP.equals, "PASS_EXAM"));
            }
            
            param.setCustomParam("isformproject", "yes");
            param.setCustomParam("orgid", orgId);
            param.getListFilterParameter().setFilter(qFilter);
        }else if(StringUtils.equals(fieldKey, "projectpartner")) {
        	// Partner selection is limited to a single row.
        	ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        	showParameter.setMultiSelect(false);
        }
       
    }
    
    /**
     * Returns the contract pks saved on this bill, across all sections, read from the database. An
     * unsaved bill returns an empty set without querying.
     */
    public Set<Object> getThisProjectContractNumbers() {
        Set<Object> contractIds = new HashSet<Object>();
        boolean isFromDB = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        
        if (!isFromDB) return contractIds;
        
        Object id = (Object) this.getModel().getValue("id");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "npbm_project");
        DynamicObjectCollection sections = project.getDynamicObjectCollection("bidsection");
        for (DynamicObject section : sections) {
            DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
            for (DynamicObject entry : projectEntry) {
                DynamicObject programContract = (DynamicObject) entry.getDynamicObject("programcontract");
                if (programContract != null) {
                    contractIds.add(programContract.getPkValue());
                }
            }
        }
        return contractIds;
    }
    
    /**
     * Lets contracts through only when they are approved leaf, non-cost rows whose programming
     * belongs to a purchase project in the org subtree. With no such projects, or none linked to
     * `eascurproject`, it returns the never-true filter.
     */
    public QFilter getProgramContractFilterByOrg(Object orgId) {
        // 1=2 恒不成立的条件
        QFilter qFilter = new QFilter("1", QCP.equals, "2");
        List<Long> lists = getPurcharseSubOrgById(Long.parseLong(orgId.toString()));
        QFilter filterOrg = new QFilter("org", QCP.in, lists);
        QFilter filterEntityType = new QFilter("entitytypeid", QCP.equals, "npbm_purproject");
        DynamicObject[] purPros = BusinessDataServiceHelper.load("npbm_purproject", "id,name,number,eascurproject", new QFilter[] {filterOrg, filterEntityType});
        if (purPros== null || purPros.length == 0) {
            return qFilter;
        } else {
            Set<?> easProIds = Arrays.stream(purPros).map(purPro -> (DynamicObject)purPro.getDynamicObject("eascurproject")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            if (easProIds != null && easProIds.size() > 0) {
                Set<?> programmingIds = genProgrammingIds(easProIds);
                QFilter progIdFilter = new QFilter("billid", QCP.in, programmingIds);
                QFilter isLeafFilter = new QFilter("isLeaf", QCP.equals, "1");
                QFilter isCostFilter = new QFilter("iscost", QCP.equals, "0");
                
                return progIdFilter.and(isLeafFilter).and(isCostFilter);
            } else {
                return qFilter;
            }
        }
       
    }
    
    /**
     * Null ids, a missing purchase project and a project without `eascurproject` all return the
     * never-true filter.
     */
    public QFilter getProgramContractFilterByProj(Object purprojectId) {
        QFilter qFilter = new QFilter("1", QCP.equals, "2");
        if (purprojectId == null) return qFilter;
        
        DynamicObject purproject = BusinessDataServiceHelper.loadSingle(purprojectId, "npbm_purproject");
        if (purproject == null) return qFilter;
        
        DynamicObject easPro = purproject.getDynamicObject("eascurproject");
        if (easPro == null) return qFilter;
        
        Object easProId = easPro.getPkValue();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(easProId, "rebm_eascurproject");
        if (project == null) return null;
        
        String longNumber = project.getString("longnumber");
        
        // A prefix match on `longnumber` takes the project and every descendant. For example,
        // "A01.02" matches "A01.02" and "A01.02.05".
        QFilter filter = new QFilter("longnumber", QCP.like, longNumber + "%");
        DynamicObject[] pros = BusinessDataServiceHelper.load("rebm_eascurproject", "id", new QFilter[] {filter});
        
        Set<?> proIds = Arrays.stream(pros).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        if (proIds != null && proIds.size() > 0) {
            Set<?> programmingIds = genProgrammingIds(proIds);
            QFilter progIdFilter = new QFilter("billid", QCP.in, programmingIds);
            QFilter isLeafFilter = new QFilter("isLeaf", QCP.equals, "1");
            QFilter isCostFilter = new QFilter("iscost", QCP.equals, "0");
            qFilter = progIdFilter.and(isLeafFilter).and(isCostFilter);
        }
        
        return qFilter;
    }
    
    /**
     * Returns the ids of programmings with `billstatus` "C" whose `project` is in the given set.
     */
    public Set<?> genProgrammingIds(Set<?> easProIds) {
        DynamicObject[] programmings = BusinessDataServiceHelper.load("rebm_easprogramming", "id", 
                new QFilter[] {new QFilter("project", QCP.in, easProIds), 
                               new QFilter("billstatus", QCP.equals, "C")});
        
        Set<?> programmingIds = Arrays.stream(programmings).map(programming -> programming.get("id")).collect(Collectors.toSet());
        return programmingIds;
    }
    /**
     * 获取采购组织下级组织id
     * @param orgId
     * @return
     */
    public List<Long> getPurcharseSubOrgById(long orgId){
        // Breadth-first walk of the org view "02": the org itself first, then each level of
        // subordinates. For example, 1 with children [2,3], where 2 has child [4], gives
        // [1,2,3,4].
        List<Long> ids = new ArrayList<>();
        ids.add(orgId);
        //逐级遍历下级组织
        List<Long> toFind = OrgViewServiceHelper.getOVSubordinateOrgs("02", orgId);
        while (toFind != null && toFind.size() > 0) {
            List<Long> nextToFind = new ArrayList<>();
            ids.addAll(toFind);
            for (Long temp : toFind) {
                boolean flag = OrgViewServiceHelper.existsSubOrg("02", temp);
                if (flag) {
                    List<Long> now = OrgViewServiceHelper.getOVSubordinateOrgs("02", temp);
                    if (toFind != null && toFind.size() > 0)
                        nextToFind.addAll(now);
                }
            }
            toFind = nextToFind;
        }
        return ids;
    }
    
    /**
     * Handles a `cqprogcon` edit on a row of the focused section, or of the first section in
     * single-section mode. A null value is written back as null. A cross-project value clears the
     * row. Otherwise the purchase project and amounts are filled and `totalcontrol` is recomputed.
     */
    protected void cqProgContractOnChaned(Object newVal, Object oldVal, int rowIndex) {
        // 获取当前页面所选标段
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
        EntryGrid bidSectionGrid = (EntryGrid) this.getControl("bidsection");
        boolean enableMulitSection = dataEntity.getBoolean("enablemultisection");
        //选中标段索引
        int focusRow = 0;
        // In multi-section mode the focused `bidsection` grid row picks the section; -1 means no
        // section is focused and stops with a tip.
        if(enableMulitSection) {
            focusRow = bidSectionGrid.getEntryState().getFocusRow();
        }
        if (focusRow == -1) {
            this.getView().showTipNotification("选中标段有误");
            return;
        }
        DynamicObject bidSetionEntry = (DynamicObject)bidSectionEntryColl.get(focusRow);
        DynamicObjectCollection purDetailEntryColl = bidSetionEntry.getDynamicObjectCollection("projectentry");
        //获取当前项目条目
        DynamicObject purDetailEntry = (DynamicObject)purDetailEntryColl.get(rowIndex);
        if (null == newVal) {
            getModel().setValue("cqprogcon", null, rowIndex);
            return;
        }
        DynamicObject progContract =  (DynamicObject)newVal;
        // 跨一级工程信息校验
        DynamicObject project = progContract.getDynamicObject("group");
        // Fields are written with `set` on the row object followed by `updateView`, rather than
        // through `getModel().setValue`.
        if (!checkAfterProgContractOnChange(project, purDetailEntryColl)) {
            purDetailEntry.set("purentryproject", null);
            purDetailEntry.set("cqprogcon", null);
            purDetailEntry.set("controlamount", null);
            purDetailEntry.set("controlvat", null);
            purDetailEntry.set("ctrlamtexceptvat", null);
            this.getView().updateView("projectentry");
            return;
        }
        //同步合约规划group字段的purprojectid子字段项目
        DynamicObject prjectObj = BusinessDataServiceHelper.loadSingle("repmd_project_f7", "purprojectid", new QFilter[] {new QFilter("id", QCP.equals, project.getPkValue())});
        // The purchase project is filled only when the contract's project names a `purprojectid`
        // that exists as an `npbm_purproject` record.
        if (null != prjectObj && null != prjectObj.get("purprojectid")) {
            Object purProjectId = prjectObj.get("purprojectid");
            if (QueryServiceHelper.exists("npbm_purproject", purProjectId)) {
                purDetailEntry.set("purentryproject", BusinessDataServiceHelper.loadSingle(purProjectId, "npbm_purproject"));
            }
        }
        //填充金额字段
        purDetailEntry.set("controlamount", progContract.getBigDecimal("ctrlamt"));
        //增值税(元) = 含税合同金额(元) - 不含税合同金额(元)
        purDetailEntry.set("controlvat", NumberUtil.subtract(progContract.getBigDecimal("ctrlamt"), progContract.getBigDecimal("ctrnotaxamt")));
        //补充字段不含税合同金额
        purDetailEntry.set("ctrlamtexceptvat", progContract.getBigDecimal("ctrnotaxamt"));
        this.getView().updateView("projectentry");
        //刷新控制价
        double totalamount =  super.getAllAmountByEntryKey("controlamount");
        this.getModel().setValue("totalcontrol", totalamount);
    }
    
    /**
     * Derives the main project id, which is the group's own pk unless the group is a leaf, in
     * which case its `mainprojectid`. A null id passes. Each row contract's group project must
     * carry that same `mainprojectid`. For example, a main id of 9 passes groups with 9 and fails
     * at the first group with 8.
     */
    protected boolean checkAfterProgContractOnChange(DynamicObject project, DynamicObjectCollection purDetailEntryColl) {
        DynamicObject prjectObj = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "repmd_project_f7");
        Object mainProjectId = prjectObj.getPkValue();
        if (prjectObj.getBoolean("isleaf")) {
            mainProjectId = prjectObj.get("mainprojectid");
        }
        if (null == mainProjectId) {
            return true;
        }
        
        Set<Object> projectIdSet = new HashSet<Object>();
        for(DynamicObject purDetailEntry : purDetailEntryColl) {
            DynamicObject cqProgramContract = purDetailEntry.getDynamicObject("cqprogcon"); //每个条目都一个建筑ERP合约
            if (null != cqProgramContract && null != cqProgramContract.getDynamicObject("group")) {
                DynamicObject cqProject = cqProgramContract.getDynamicObject("group");
                projectIdSet.add(cqProject.getPkValue());
            }
        }
        
        // All groups are loaded in one query, using the type of the record loaded above;
        // comparison is by string form.
        if (projectIdSet.size() > 0) {
            DynamicObject[] projectColl = BusinessDataServiceHelper.load(projectIdSet.toArray(), prjectObj.getDynamicObjectType());
            for (int i = 0; i < projectColl.length; i++) {
                DynamicObject cqProject = projectColl[i];
                if (!mainProjectId.toString().equals(cqProject.get("mainprojectid").toString())) {
                    this.getView().showTipNotification("您选择的是跨项目采购，请在不同标段中维护。");
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Submitted, auditing and audited bills decide the column from their own rows, so saved data
     * keeps the column it was made with. Other states follow the current tactic, where "3" hides
     * both contract columns and both import buttons.
     */
    public void setProgConVisible() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String billstatus = dataEntity.getString("billstatus");
        boolean easControl = false;
        if (BillStatusEnum.SUBMIT.getVal().equals(billstatus) || BillStatusEnum.AUDITING.getVal().equals(billstatus)
                || BillStatusEnum.AUDITED.getVal().equals(billstatus)) {
            easControl = checkHisDataUsedEAS(dataEntity);
        } else {
            String integrateTactics = getIntegrateTactics();
            if ("3".equals(integrateTactics)) {
                this.getView().setVisible(false, new String[] {"importpurplan", "importprogramcontract", "programcontract", "cqprogcon"});
                return;
            }
            easControl = "2".equals(integrateTactics);
        }
        this.getView().setVisible(easControl, new String[] {"programcontract"});
        this.getView().setVisible(!easControl, new String[] {"cqprogcon"});
    }
    
    /**
     * True as soon as any row in any section has a `programcontract`; false when there is none.
     */
    protected boolean checkHisDataUsedEAS(DynamicObject dataEntity) {
        DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
        for (DynamicObject sectionEntry : sectionEntryColl) {
            DynamicObjectCollection projectEntryColl = sectionEntry.getDynamicObjectCollection("projectentry");
            for (DynamicObject projectEntry : projectEntryColl) {
                DynamicObject easProgCon = projectEntry.getDynamicObject("programcontract");
                if (null != easProgCon) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Reads every distinct non-zero `fcqprogconid` from `t_bid_projectentry` on the "scm" route,
     * so the result covers all saved bid projects, including this one.
     */
    protected Set<Long> fitlerUsedConPlan(){
        String sql = String.format("select DISTINCT fcqprogconid from %s where fcqprogconid <> 0 ", "t_bid_projectentry");
        Set<Long> conIdSet = new HashSet<Long>();
        // The handler drains the result set into `conIdSet`; its return value of 0 is not used by
        // this method.
        DB.query(DBRoute.of("scm"), sql, null, rs -> {
            while (rs.next()) {
                conIdSet.add(rs.getLong(1)); //该规划已被立项单选择，即过滤。
            }
            return 0;
        });
        return conIdSet;
    }
    
    /**
     * On a "purmodel" confirmation answered Yes, shows the detail panels, hides the import buttons
     * and contract columns, and makes the purchase project optional.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if(StringUtils.equals("purmodel", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().setVisible(true, new String[] {"bidpurentrypanel", "purdetailcontainer"});
            this.getView().setVisible(false, new String[] {"importpurplan", "importprogramcontract", "cqprogcon", "programcontract"});
            FieldEdit purTypeControl = (FieldEdit)this.getView().getControl("purentryproject");
            purTypeControl.setMustInput(false); //采购项目非必录
        }
    }
    
    //比较供应商
    protected void showSupplierCompareForm() {
        // Opens the supplier comparison tab for the selected `bidrollsection` (the first section
        // when none is selected). It needs at least one supplier row and one selected supplier
        // row, otherwise it shows a tip.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        EntryGrid sectionGrid = (EntryGrid) this.getControl("bidrollsection");
        int[] selRows = sectionGrid.getSelectRows();
        int curIndex = 0;
        if(selRows.length != 0) {
            curIndex = selRows[0];
        }
        DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidrollsection");
        DynamicObject curSetionEntry = (DynamicObject)sectionEntryColl.get(curIndex);
        DynamicObjectCollection supplierEntryColl = curSetionEntry.getDynamicObjectCollection("supplierentry");
        if (supplierEntryColl.size() == 0) {
            this.getView().showTipNotification("请先添加供应商");
            return;
        }
        EntryGrid supplierGrid = (EntryGrid) this.getControl("supplierentry");
        int[] selectRows = supplierGrid.getSelectRows();
        if (selectRows.length == 0) {
        	this.getView().showTipNotification("请先选择供应商");
            return;
        }
        Map<Object, String> supplierMap = new HashMap<>();
        List<Object> offiSupplierIdList = new ArrayList<Object>();
        List<Object> regSupplierIdList = new ArrayList<Object>();
        // Selected rows are split by source into official and registered id lists; `supplierMap`
        // maps each id string to its name, and rows without a supplier are skipped.
        for (int i = 0; i < selectRows.length; i++) {
        	DynamicObject supplierEntry = (DynamicObject) supplierEntryColl.get(selectRows[i]);
        	DynamicObject supplier = supplierEntry.getDynamicObject("suppliername");
        	if(null == supplier) {
        	    continue;
        	}
            Object supplierId = supplier.getPkValue();
            supplierMap.put(supplierId.toString(), supplier.getString("name"));
            String suppliersource = supplierEntry.getString("suppliersource");
            if ("resm_official_supplier".equals(suppliersource)) {
            	offiSupplierIdList.add(supplierId);
            } else {
                regSupplierIdList.add(supplierId);
            }
        }
        // `supplierIdList` holds every official supplier in the section, selected or not.
        List<Object> supplierIdList = new ArrayList<Object>();
        for (DynamicObject entry: supplierEntryColl) {
            DynamicObject supplier = entry.getDynamicObject("suppliername");
            if (null != supplier) {
                String suppliersource = entry.getString("suppliersource");
                if ("resm_official_supplier".equals(suppliersource)) {
                    supplierIdList.add(supplier.getPkValue());
                }
            }
        }
            
        // The parameters travel as custom params of `resm_suppliercompare`, opened in a new main
        // tab with the "resm_suppliercompare" callback id.
        BillShowParameter showParameter = new BillShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        showParameter.setOpenStyle(openStyle);
        showParameter.setFormId("resm_suppliercompare");
        showParameter.setCaption("供应商对比");
        showParameter.setCustomParam("supplierMap",supplierMap);
        showParameter.setCustomParam("supplierIdList",supplierIdList);
        showParameter.setCustomParam("offiSupplierIdList", offiSupplierIdList);
        showParameter.setCustomParam("regSupplierIdList", regSupplierIdList);
        CloseCallBack closeCallBack = new CloseCallBack(this, "resm_suppliercompare");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
}
