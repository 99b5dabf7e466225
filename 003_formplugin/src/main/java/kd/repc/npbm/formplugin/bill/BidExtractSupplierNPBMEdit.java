/*
 * Randomly picks official suppliers for one bid section. The form is opened from a parent bid
 * form, which supplies the custom parameters sectionId, isProject, orgId, supplierInvitationId and
 * operation. On "save" it checks the criteria and builds query filters from them. It loads audited
 * suppliers of the organization and drops those already on the parent section, already in this
 * form's grid or on an active blacklist. It then draws up to the requested count at random and
 * prepends them to extractsupplierentry. On "extractsupplier" it returns the grid rows to the
 * parent view and closes. The page cache carries the result message from beforeDoOperation to
 * afterDoOperation.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * @description 抽取供应商
 */
public class BidExtractSupplierNPBMEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used both as the confirm operation key and as the "operation" parameter value that selects
     * the extraction layout.
     */
    public static final String EXTRACTSUPPLIER = "extractsupplier";
    ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();

    /**
     * 获取当前分标上已存在的供应商
     * @return 已存在的供应商
     */
    public List<Long> getExistSupplier(){
        // Looks up the parent view's data entity and finds the section row whose primary key
        // equals the sectionId parameter. It collects the supplier keys of that row. If no row
        // matches, or the section has no entries, the list comes back empty.
        List<Long> listSuppliers = new ArrayList<>();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //分标id
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        //是否立项 标识
        Object isProject = formShowParameter.getCustomParam("isProject");
        // The opener must pass isProject, since equals is called on it directly; a Boolean true
        // reads the "bidrollsection" entries, anything else reads "bidsection".
        if (isProject.equals(true)){
            DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);//父页面对象
            DynamicObjectCollection sectionColl = dataEntity.getDynamicObjectCollection("bidrollsection");
            if(sectionColl!=null && sectionColl.size()>0){
                for(int i=0;i<sectionColl.size();i++){
                    DynamicObject  section = (DynamicObject)sectionColl.get(i);
                    if(sectionId.equals(section.getPkValue())){  //当前分标：收集其供应商
                        DynamicObjectCollection supplierentryColl = section.getDynamicObjectCollection("supplierentry");
                        for(int j=0;j<supplierentryColl.size();j++){
                            DynamicObject supplierentry = (DynamicObject)supplierentryColl.get(j);
                            Object resource = supplierentry.get("suppliersource");
                            // Only rows sourced from "resm_official_supplier" with a supplier set
                            // are counted, so rows from any other source never exclude a
                            // candidate.
                            if(resource!=null && "resm_official_supplier".equals(resource) && supplierentry.getDynamicObject("supplier")!=null){
                                Long supplier =(Long)supplierentry.getDynamicObject("supplier").getPkValue();
                                listSuppliers.add(supplier);
                            }
                        }
                    }
                }
            }

        }else {
            DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);//父页面对象
            DynamicObjectCollection sectionColl = dataEntity.getDynamicObjectCollection("bidsection");
            if(sectionColl!=null && sectionColl.size()>0){
                for(int i=0;i<sectionColl.size();i++){
                    DynamicObject  section = (DynamicObject)sectionColl.get(i);
                    if(sectionId.equals(section.getPkValue())){  //当前分标：收集其供应商
                        DynamicObjectCollection supplierentryColl = section.getDynamicObjectCollection("supplierentry");
                        for(int j=0;j<supplierentryColl.size();j++){
                            DynamicObject supplierentry = (DynamicObject)supplierentryColl.get(j);
                            // Here every supplier row of the matched section is taken, and each
                            // must have a supplier set because the reference is dereferenced
                            // without a check.
                            Long supplier =(Long)supplierentry.getDynamicObject("supplier").getPkValue();
                            listSuppliers.add(supplier);
                        }
                    }
                }
            }
        }
        return listSuppliers;
    }

    /**
     * Lays out the form for the requested mode and stores the invitation and section ids from the
     * opener in the model.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object supplierInvitationId = formShowParameter.getCustomParam("supplierInvitationId");//上级单供应商邀请表 id
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        // "extractsupplier" shows the criteria panels and hides the list; "extracthistory" shows
        // only "billlistap"; a null operation shows only "flexpanelap11"; any other value leaves
        // visibility as designed.
        Object operation = formShowParameter.getCustomParam("operation");
        //区分打开的是 抽取页面还是 历史抽取记录页面
        if(BidExtractSupplierNPBMEdit.EXTRACTSUPPLIER.equals(operation)){
            this.getView().setVisible(false,new String[] { "billlistap" });
            this.getView().setVisible(true,new String[] { "flexpanelap1" });
            this.getView().setVisible(true,new String[] { "flexpanelap2" });
            this.getView().setVisible(true,new String[] { "flexpanelap3" });
            this.getView().setVisible(true,new String[] { "flexpanelap11" });
        }else  if("extracthistory".equals(operation)){
            this.getView().setVisible(false,new String[] { "flexpanelap1" });
            this.getView().setVisible(false,new String[] { "flexpanelap2" });
            this.getView().setVisible(false,new String[] { "flexpanelap3" });
            this.getView().setVisible(false,new String[] { "flexpanelap11" });
            this.getView().setVisible(true,new String[] { "billlistap" });
        }else if(operation==null){
            this.getView().setVisible(false,new String[] { "flexpanelap1" });
            this.getView().setVisible(false,new String[] { "flexpanelap2" });
            this.getView().setVisible(false,new String[] { "flexpanelap3" });
            this.getView().setVisible(true,new String[] { "flexpanelap11" });
            this.getView().setVisible(false,new String[] { "billlistap" });
        }
        // These fields hold the opener's context whatever the mode, including when a parameter is
        // null.
        this.getModel().setValue("supplierid", supplierInvitationId);
        this.getModel().setValue("sectionid", sectionId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key selects the path: the confirm key checks for rows, and "save" performs
        // the extraction before the save runs, so the new rows are saved with the bill.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        // Confirm is cancelled while the grid is empty, so the parent is never sent an empty
        // result.
        if (BidExtractSupplierNPBMEdit.EXTRACTSUPPLIER.equals(operateKey)){//确定
            DynamicObject extractSupplier = this.getModel().getDataEntity(true);
            DynamicObjectCollection extractColl = extractSupplier.getDynamicObjectCollection("extractsupplierentry");
            if (extractColl== null || extractColl.size()==0){
                this.getView().showTipNotification("请先抽取供应商。");
                args.setCancel(true);
                return;
            }
        }else if("save".equals(operateKey)){ //保存时抽取供应商
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // orgId is required here and is compared as a string with each registration's
            // organization key further down.
            String orgId = formShowParameter.getCustomParam("orgId").toString();
            DynamicObject extractSupplier = this.getModel().getDataEntity(true);
            int  extractnum = extractSupplier.getInt("extractnum");
            // The supplier category is required because extracFilter and the blacklist query both
            // dereference it.
            if (extractSupplier.getDynamicObject("suppliertype")==null){
                this.getView().showTipNotification("请设置”供应商分类“。");
                args.setCancel(true);
                return;
            }
            // A count of zero or less is rejected; propertyChanged clamps negative input to 0, so
            // such input ends up here.
            if (0>= extractSupplier.getInt("extractnum")){
                this.getView().showTipNotification("请设置”抽取数量“。");
                args.setCancel(true);
                return;
            }
            List<DynamicObject> extractList = extractSupplier(extractSupplier);
            // Cancelling when nothing matches keeps the save from running without new rows.
            if (extractList.isEmpty()||extractList.size()==0){
                this.getView().showTipNotification("当前条件没有符合的供应商。");
                args.setCancel(true);
                return;
            }
            if (extractList!=null && extractList.size() >0 ){
                // Because randomSet returns at most extractnum indices, the list is never longer
                // than the request. Example: requesting 5 with 5 eligible gives the first message;
                // requesting 5 with only 3 eligible gives the second, which cites 3.
                if(extractnum == extractList.size()){
                    this.getPageCache().put("message","已成功抽取"+extractnum+"家供应商。");
                }
                if(extractnum > extractList.size()){
                    this.getPageCache().put("message","当前条件下只有"+extractList.size()+"家供应商满足抽取条件，已成功抽取。");
                }
                if (extractList != null && extractList.size() > 0) {
                    DynamicObjectCollection extractSupplierColl = extractSupplier.getDynamicObjectCollection("extractsupplierentry");
                    // One timestamp is shared by every row of this batch, so the rows of one
                    // extraction carry the same date.
                    Date date = new Date();
                    for (DynamicObject supplier : extractList) {
                        // Each supplier is loaded in full because the bulk load in extractSupplier
                        // fetched selected fields only, and entry_org is read below.
                        DynamicObject supplierReg = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "resm_official_supplier");//供应商登记表
                        DynamicObject supplierEntry = new DynamicObject(extractSupplierColl.getDynamicObjectType());
                        supplierEntry.set("supplier", supplier);
                        String supplierTypeAndEval = "";
                        // Builds the category text from the organization entries whose belongorg
                        // key matches orgId. Each enabled group appends "name(level);" or "name;".
                        // Example: group A with level Good and group B without a level give
                        // "A(Good);B;".
                        DynamicObjectCollection orgColl = supplierReg.getDynamicObjectCollection("entry_org");
                        if (orgColl != null && orgColl.size() > 0) {
                            for (int i = 0; i < orgColl.size(); i++) {
                                if(orgId.equals(((DynamicObject) orgColl.get(i)).getDynamicObject("belongorg").getPkValue().toString())){
                                    DynamicObjectCollection orgGroupColl = ((DynamicObject) orgColl.get(i)).getDynamicObjectCollection("entry_org_group");
                                    if (orgGroupColl != null && orgGroupColl.size() > 0) {
                                        for (int j = 0; j < orgGroupColl.size(); j++) {
                                            String type = ((DynamicObject) orgGroupColl.get(j)).getDynamicObject("suppliergroup").getString("name");
                                            Object supTypeStatus = ((DynamicObject) orgGroupColl.get(j)).get("suppliergroupenable");
                                            String eval = "";
                                            // Groups whose enable flag is the string "0" are left
                                            // out of the text.
                                            if(!"0".equals(supTypeStatus)){
                                                if(((DynamicObject) orgGroupColl.get(j)).getDynamicObject("supplierlevel")!=null){
                                                    eval = ((DynamicObject) orgGroupColl.get(j)).getDynamicObject("supplierlevel").getString("name");
                                                }
                                                if (eval != null && !"".equals(eval)) {
                                                    supplierTypeAndEval += type + "(" + eval + ");";
                                                } else {
                                                    supplierTypeAndEval += type + ";";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (supplierTypeAndEval != null && !"".equals(supplierTypeAndEval)) {
                            // The trailing semicolon is cut, so "A(Good);B;" is stored as
                            // "A(Good);B"; nothing is set when no group qualified.
                            supplierEntry.set("supplierandevel", supplierTypeAndEval.substring(0, supplierTypeAndEval.length() - 1));
                        }
                        // Values read from the supplier's registration go into the result columns,
                        // kept apart from the criteria columns set further down.
                        supplierEntry.set("tx_qualificationresult", supplierReg.get("tx_qualification"));
                        supplierEntry.set("enterprisepropertyr", supplierReg.get("enterprise_property"));
                        // Other qualifications are joined the same way, as "name(level);" or
                        // "name;", with the last semicolon removed before storing.
                        DynamicObjectCollection aptitudeColl = supplierReg.getDynamicObjectCollection("entry_otheraptitude");
                        String name = "";
                        if (aptitudeColl != null && aptitudeColl.size() > 0) {
                            for (int i = 0; i < aptitudeColl.size(); i++) {
                                String evel = ((DynamicObject) aptitudeColl.get(i)).getString("otheraptitudelevel");
                                if (evel != null && !"".equals(evel)) {
                                    name += ((DynamicObject) aptitudeColl.get(i)).getString("otheraptitudename") + "(" + evel + ");";
                                } else {
                                    name += ((DynamicObject) aptitudeColl.get(i)).getString("otheraptitudename") + ";";
                                }
                            }
                        }
                        if (name != null && !"".equals(name)) {
                            supplierEntry.set("otheraptitudenamer", name.substring(0, name.length() - 1));
                        }
                        // The criteria used for this extraction are copied onto each row, so every
                        // history row shows the conditions that produced it.
                        supplierEntry.set("supplier_eval", extractSupplier.getDynamicObject("supplierlevel"));
                        supplierEntry.set("otheraptitudel_evel", extractSupplier.getString("otheraptitudelevel"));
                        supplierEntry.set("otheraptitude_name", extractSupplier.getString("otheraptitudename"));
                        supplierEntry.set("enterprise_property", extractSupplier.get("enterpriseproperty"));
                        supplierEntry.set("tx_qualification", extractSupplier.get("txqualification"));
                        // This stores the requested count, which can be larger than the number
                        // actually drawn.
                        supplierEntry.set("num", extractSupplier.getInt("extractnum"));
                        supplierEntry.set("user", RequestContext.get().getUserId());
                        supplierEntry.set("supplierevalresult", extractSupplier.getDynamicObject("supplierlevel"));
                        supplierEntry.set("suppliergroup", extractSupplier.getDynamicObject("suppliertype"));
                        supplierEntry.set("date", date);
                        // Inserting at index 0 puts the newest batch above older rows; within one
                        // batch the rows end up in reverse order of extractList.
                        extractSupplierColl.add(0, supplierEntry);
                    }
                }
            }
            // Refreshes the grid so the inserted rows show before the save completes.
            this.getView().updateView("extractsupplierentry");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Nothing is done when the operation produced no result or failed, so a cancelled confirm
        // or save leaves the form open.
        if (args.getOperationResult() == null) {
            return;
        }
        if (args.getOperationResult().isSuccess() == false) {
            return;
        }

        DynamicObject extractSupplier = this.getModel().getDataEntity(true);
        DynamicObjectCollection extractColl = extractSupplier.getDynamicObjectCollection("extractsupplierentry");

        // All grid rows are wrapped in a one-element array for the parent's close callback; the
        // form then closes.
        if(BidExtractSupplierNPBMEdit.EXTRACTSUPPLIER.equals(args.getOperateKey())){
            List<DynamicObject> extractList = new ArrayList<>();
            if (extractColl != null && extractColl.size() > 0) {
                for (DynamicObject supplier : extractColl) {
                    extractList.add(supplier);
                }
            }
            Object[] resultObject = new Object[1];
            resultObject[0] = extractList;
            this.getView().returnDataToParent(resultObject);
            this.getView().close();
        }
        // The message was cached by beforeDoOperation during this save and replaces the platform's
        // default success text.
        if("save".equals(args.getOperateKey())){
            args.getOperationResult().setMessage(getPageCache().get("message"));
        }

    }

    /**
     * 抽取供应商
     * @param data
     * @return
     */
    public List<DynamicObject> extractSupplier(DynamicObject data) {
        // Loads the registrations that match the criteria and removes those already on the parent
        // section. It also removes those with a blacklist record, then picks random distinct
        // indices into what remains. The result is empty when the query finds nothing.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgId = formShowParameter.getCustomParam("orgId").toString();
        List<DynamicObject> idList = new ArrayList<>();
        // The filter list also excludes suppliers already in this form's grid, so repeated saves
        // only add new ones.
        List<QFilter> filters = this.extracFilter(data);
        int extractnum = data.getInt("extractnum");
        QFilter[] filterArr = new QFilter[filters.size()];
        DynamicObject[] extractSupplier =
                BusinessDataServiceHelper.load("resm_official_supplier", "id,tx_qualification,enterprise_property,"
                                + "entry_otheraptitude,entry_otheraptitude.otheraptitudename,"
                                + "entry_otheraptitude.otheraptitudelevel,entry_org_group,entry_org_group.suppliergroup,"
                                + "entry_org_group.supplierlevel",
                        filters.toArray(filterArr));
        DynamicObject extract = this.getModel().getDataEntity(true);
        if (extractSupplier != null && extractSupplier.length > 0) {
            // Parent-section suppliers are excluded by primary key, on top of the grid exclusion
            // done by the query.
            List<Long> existSupplier = this.getExistSupplier();
            List<DynamicObject> realList = new ArrayList<>();
            if (existSupplier != null && existSupplier.size() > 0) {
                for (int i = 0; i < extractSupplier.length; i++) {
                    // Each candidate is reloaded singly, and its primary key is the one compared
                    // with the parent-section list.
                    DynamicObject resmSupplier = BusinessDataServiceHelper.loadSingle(extractSupplier[i].getPkValue(),
                            "resm_official_supplier");
                    if (!existSupplier.contains(resmSupplier.getPkValue())) {
                        // A candidate is dropped when any blacklist record matches the chosen
                        // supplier category, this supplier, bill status "C", enable "1" and the
                        // organization.
                        DynamicObject[] blackListArray = BusinessDataServiceHelper.load("resm_blacklist", "id",
                                new QFilter[]{
                                        new QFilter("group", "=",
                                                (Long) extract.getDynamicObject("suppliertype").getPkValue()),
                                        new QFilter("officialsupplier", "=", extractSupplier[i].get("id")),
                                        new QFilter("billstatus", "=", "C"), new QFilter("enable", "=", "1"),
                                        new QFilter("belongorg.id", "=", Long.valueOf(orgId))
                                });
                        // 只取没在黑名单中的供应商
                        if (blackListArray.length == 0) {
                            realList.add(extractSupplier[i]);
                        }
                    }
                }
            } else {
                // With no suppliers on the parent section, only the blacklist check applies.
                for (int i = 0; i < extractSupplier.length; i++) {
                    DynamicObject[] blackListArray = BusinessDataServiceHelper.load("resm_blacklist", "id",
                            new QFilter[]{new QFilter("group", "=",
                                    (Long) extract.getDynamicObject("suppliertype").getPkValue()),
                                    new QFilter("officialsupplier", "=", extractSupplier[i].get("id")),
                                    new QFilter("billstatus", "=", "C"), new QFilter("enable", "=", "1"),
                                    new QFilter("belongorg.id", "=", Long.valueOf(orgId))});
                    // 只取没在黑名单中的供应商
                    if (blackListArray.length == 0) {
                        realList.add(extractSupplier[i]);
                    }
                }
            }
            if (realList != null && realList.size() > 0) {
                // Example: 10 eligible suppliers and a request for 3 give three distinct indices
                // in 0 to 9. With 2 eligible and a request for 5, both indices 0 and 1 come back.
                List<Integer> randomNumList = randomSet(realList.size(), extractnum);
                if (randomNumList != null && randomNumList.size() > 0) {
                    for (int j = 0; j < randomNumList.size(); j++) {
                        idList.add(realList.get(randomNumList.get(j)));
                    }
                }
            }
        }
        return idList;
    }

    /**
     * Returns the smaller of max and n as a count of distinct integers in [0, max), drawn with
     * Math.random until the set reaches that size. When n is at least max, every index from 0 to
     * max-1 is returned. The order is HashSet iteration order, not draw order. If max or n is zero
     * or less, the list is empty.
     */
    private List<Integer> randomSet(int max, int n) {
        // 生成的随机数集合
        Set<Integer> numSet = new HashSet<>();
        if (max > n) {
            while (numSet.size() < n) {
                int num = (int) (Math.random() * max);
                numSet.add(num);
            }
        } else {
            while (numSet.size() < max) {
                int num = (int) (Math.random() * max);
                numSet.add(num);
            }
        }
        ArrayList<Integer> arrayList = new ArrayList<>(numSet);
        return arrayList;
    }


    /**
     * Builds the filters that extractSupplier passes together to the load. Qualification, supplier
     * level, enterprise property and qualification level are matched exactly, and qualification
     * name with "like". Each is added only when its value is non-null, non-empty and not a single
     * space. One combined filter always follows: the organization, audited status and the chosen
     * supplier category. When the grid already has rows, it also excludes their suppliers by id.
     * The supplier category must be set.
     */
    public List<QFilter> extracFilter(DynamicObject data){

        List<QFilter> filters = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgId = formShowParameter.getCustomParam("orgId").toString();
        List<Long> existSupplier = new ArrayList<>();
        QFilter filter = new QFilter("entry_org.belongorg.id","=",Long.valueOf(orgId));
        QFilter billstatusFilter  = new QFilter("status","=", BillStatusEnum.AUDITED.getVal());
        String qualification = data.getString("txqualification");
        // A single space is treated as no value, the same as null or empty.
        if (qualification!=null && !qualification.equals(" ") && !qualification.isEmpty()){
            QFilter qualificationFilter  = new QFilter("tx_qualification","=",qualification);
            filters.add(qualificationFilter);
        }
        Long suppliertype = (Long)(data.getDynamicObject("suppliertype").getPkValue());
        QFilter supplierFilter = new QFilter("entry_org.entry_org_group.suppliergroup.id","=",suppliertype);
        if(data.getDynamicObject("supplierlevel")!=null){
            Long supplierlevel = (Long)(data.getDynamicObject("supplierlevel").getPkValue());
            QFilter supplierlevelFilter  = new QFilter("entry_org.entry_org_group.supplierlevel.id","=",supplierlevel);
            filters.add(supplierlevelFilter);
        }
        String enterprise_property = data.getString("enterpriseproperty");
        if (enterprise_property!=null && !enterprise_property.equals(" ") && !enterprise_property.isEmpty()){
            QFilter enterpriseFilter  = new QFilter("enterprise_property","=",enterprise_property);
            filters.add(enterpriseFilter);
        }
        String rapName = data.getString("otheraptitudename");
        if (rapName!=null && !rapName.equals(" ") && !rapName.isEmpty()){
            QFilter rapNameFilter  = new QFilter("entry_otheraptitude.otheraptitudename","like",rapName);
            filters.add(rapNameFilter);
        }
        String rapLeval = data.getString("otheraptitudelevel");
        if (rapLeval!=null && !rapLeval.equals(" ") && !rapLeval.isEmpty()){
            QFilter rapLevalFilter  = new QFilter("entry_otheraptitude.otheraptitudelevel","=",rapLeval);
            filters.add(rapLevalFilter);
        }
        // Every existing grid row must reference a supplier, since its key is read without a
        // check.
        DynamicObjectCollection supplierColl = data.getDynamicObjectCollection("extractsupplierentry");
        if(supplierColl!=null && supplierColl.size()>0){
            for(DynamicObject supplier : supplierColl){
                existSupplier.add((Long)supplier.getDynamicObject("supplier").getPkValue());
            }
        }
        // Excluding suppliers already extracted keeps a second save from drawing the same supplier
        // twice.
        if(existSupplier!=null && existSupplier.size()>0){
            QFilter existFilter = new QFilter("id","not in",existSupplier);
            filters.add(filter.and(billstatusFilter).and(existFilter).and(supplierFilter));
        }else{
            filters.add(filter.and(billstatusFilter).and(supplierFilter));
        }
        return filters;
    }


    /**
     * Clearing the data-changed flag means the platform does not treat the form as modified when
     * it closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    // 属性值变化事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // The flag is set for every property change, before the equal-value check below.
        this.getPageCache().put("isChanged", "1");
        // Only the first change in the set is examined.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {// 新旧值相等 不处理
            return;
        }
        if (StringUtils.equals("extractnum", fieldKey)) {
            if (newVal != null&& !"".equals(newVal)) {
                // Zero or negative counts are reset to 0; for example -3 becomes 0, which the save
                // check then rejects.
                if (Integer.valueOf(newVal.toString()) <= 0){
                    this.getModel().setValue("extractnum",0);
                }
            }
        }
    }

    /**
     * Hooks this plugin into the supplier category picker so beforeF7Select can narrow it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierType = (BasedataEdit)this.getView().getControl("suppliertype");
        supplierType.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the supplier category picker to one fixed grouping standard and to the parent form's
     * organization.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if(StringUtils.equals(fieldKey,"suppliertype")) {
            long useOrgId = 0;
            DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);//父页面对象
            Object isProject = this.getView().getFormShowParameter().getCustomParam("isProject");
            // Both branches read "org" from the parent entity in the same way; useOrgId stays 0
            // when the parent has no organization.
            if (isProject.equals(true)){
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org!=null){
                    useOrgId = org.getLong("id");
                }
            }else{
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org!=null){
                    useOrgId = org.getLong("id");
                }
            }
            ListShowParameter f7ListshowParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            // The same fixed standard id is used as the list filter and passed to the list as
            // groupStandard.
            f7ListshowParameter.getListFilterParameter().setFilter(new QFilter("standard","=",716529547008326656L));
            f7ListshowParameter.setCustomParam("groupStandard",716529547008326656L);
            f7ListshowParameter.setUseOrgId(useOrgId);
        }
    }
}
