/*
 * Manages the tender-list card on a question-clarification bill: it decides whether the card is
 * shown, opens list bills in view mode, and handles uploading and deleting a tender list.
 * afterBindData and propertyChanged set visibility from a root-org system parameter and the bill's
 * data. The upload button opens a modal import page. Its close callback replaces any existing list
 * entry and then saves through updateViewAndSaveListBill. That method puts a page-cache flag so
 * afterDoOperation can hide the save message and then remove the flag. Every helper works only on
 * the first row of the bidsection entry.
 */
package kd.repc.npbm.formplugin.bidlist.clarify;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 *  疑问澄清及回复
 *  增加导入投标清单的插件
 */
public class ReQuestionClarifyForListBillFormPlugin extends AbstractBillPlugIn {

    /**
     * Page-cache key, put just before a save invoked by this plugin and removed after it, so only
     * those saves have their result message hidden.
     */
    protected static final String IS_UP_LOAD_SAVE = "isUpLoadSave";
    /**
     * Action id that routes the import modal's close event to closedCallBack.
     */
    protected static final String IMPORT_TEN_LIST = "importTenList";
    protected static final String BAR_UPLOADLISTBILL = "bar_uploadlistbill";
    protected static final String BAR_DELETELISTBILL = "bar_deletelistbill";
    protected static final String TENLISTCARD = "tenlistcard";
    protected static final String ENABLE_FIELD = "enable";
    protected static final String REBM = "rebm";
    protected static final String BD_ATTACHMENT = "bd_attachment";
    protected static final String TENLIST_TOOLBAR = "tenlist_toolbar";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TENLIST_TOOLBAR);
        registerTenListBillF7();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setTenListBillCardVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String filedName = e.getProperty().getName();
        if (StringUtils.equals("resubmisstenders", filedName)) {
            // The rebm parameter is read at the root org. When it is on, a change to this field
            // leaves the card as afterBindData set it.
            boolean enable = SystemParamHelper.getSystemParameter(REBM, OrgUnitHelper.ROOT_ORG_ID, ENABLE_FIELD);
            if (!enable) {
                // The card is shown exactly when the resubmit flag becomes true.
                Boolean reSubmissTenders = (Boolean) newVal;
                getView().setVisible(reSubmissTenders,TENLISTCARD);
                return;
            }
        }
    }

    protected void registerTenListBillF7() {
        // Opening detail on the list bill field goes through showF7FormBill instead of the default
        // view.
        BasedataEdit listBillF7 = (BasedataEdit) this.getView().getControl("listentry_listbill");
        listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
    }

    protected void showF7FormBill(BeforeF7ViewDetailEvent evt){
        // Cancels the default detail view and opens the clicked bill's pk in the tender-list view
        // form, read-only, in a new main tab.
        evt.setCancel(true);
        BillShowParameter param = new BillShowParameter();
        param.setFormId("relis_tenlistbill_view");
        param.setPkId(evt.getPkId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    protected void setTenListBillCardVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
        // With no section rows the card is hidden. This also guards the get(0) below.
        if (sectionEntryColl.size() == 0) {
            getView().setVisible(Boolean.FALSE,TENLISTCARD);
            return;
        }
        boolean isVisible = false;

        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        DynamicObject sectionEntry = sectionEntryColl.get(0);
        boolean enable = SystemParamHelper.getSystemParameter(REBM, OrgUnitHelper.ROOT_ORG_ID, ENABLE_FIELD);
        // Parameter off: all of these are needed to show the card: the resubmit flag, a clarify
        // type of business or multi, and an audited bid document of the same bid project with a
        // list row for this section that has a list bill.
        if(!enable){
            Boolean reSubmissTenders = dataEntity.getBoolean("resubmisstenders");
            if (!reSubmissTenders) {
                getView().setVisible(Boolean.FALSE,TENLISTCARD);
                return;
            }
            String clarifyType = dataEntity.getString("clarifytype");
            if (!BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifyType)
                    && !BidOpenTypeEnum.MULTI.getValue().equals(clarifyType)) {
                getView().setVisible(Boolean.FALSE,TENLISTCARD);
                return;
            }
            // Loads only the list-entry fields of the audited bid document for this bid project.
            DynamicObject bidDocumentBil = BusinessDataServiceHelper.loadSingle("rebm_biddocument_edit", String.join(",", "listentry","listentry_sectionname",
                    "listentry_listbill","listentry_resume","listentry_description"),
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()),new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal())});
            if(null == bidDocumentBil || bidDocumentBil.getDynamicObjectCollection("listentry").size()==0){
                getView().setVisible(Boolean.FALSE,TENLISTCARD);
                return;
            }
            DynamicObjectCollection listEntryColl = bidDocumentBil.getDynamicObjectCollection("listentry");
            //根据当前的分标修改清单条目的可见性
            String curSectionName = sectionEntry.getString("sectionname");
            for (DynamicObject listEntry : listEntryColl) {
                String sectionName = listEntry.getString("listentry_sectionname");
                // A list row counts only when its section name equals the first section row's name
                // and its list bill is set.
                if(curSectionName.equals(sectionName) && null != listEntry.getString("listentry_listbill")){
                    isVisible = true;
                    break;
                }
            }
        }else{
            // Parameter on: the toolbar is always hidden, so upload and delete are unavailable.
            // The card is shown when any list row of the first section has both a list bill and at
            // least one attachment.
            getView().setVisible(Boolean.FALSE,TENLIST_TOOLBAR);
            DynamicObjectCollection listEntryColl = sectionEntry.getDynamicObjectCollection("listentry");
            if(listEntryColl.size()==0){
                getView().setVisible(Boolean.FALSE,TENLISTCARD);
                return;
            }

            for (DynamicObject listEntry:listEntryColl){
                DynamicObject tenListBill = listEntry.getDynamicObject("listentry_listbill");
                DynamicObjectCollection attachEntryColl = listEntry.getDynamicObjectCollection("listentry_listattach");
                if(null != tenListBill && attachEntryColl.size() > 0){
                    isVisible = true;
                    break;
                }
            }
        }

        if(isVisible){
            // The section-name column is only adjusted when the card is shown, and only
            // multi-section projects show it.
            boolean isMultiSection = bidProject.getBoolean("enablemultisection");
            //如果不是多标段，则不显示标段列
            getView().setVisible(isMultiSection,"listentry_sectionname");
        }
        getView().setVisible(isVisible,TENLISTCARD);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("save".equals(operateKey)){
            // The flag exists only when this save was started by updateViewAndSaveListBill.
            // Removing it keeps later manual saves showing their message.
            String isUpLoadFlag = (String) getPageCache().get(IS_UP_LOAD_SAVE);
            if(null != isUpLoadFlag){
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                getPageCache().remove(IS_UP_LOAD_SAVE);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Other toolbar items are ignored. Delete removes the records and clears the rows, then
        // saves so the emptied entry is stored.
        switch (key) {
            case BAR_UPLOADLISTBILL:
                showUpLoadPage();
                break;
            case BAR_DELETELISTBILL:
                deleteTenListEntry();
                updateViewAndSaveListBill();
                break;
        }
    }

    protected void showUpLoadPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long billId = (Long)dataEntity.getPkValue();
        // A pk of 0 means the bill has not been saved yet. The exists check also requires the
        // stored rebm_questionclarify record that the import refers to.
        if(billId == 0 || !QueryServiceHelper.exists("rebm_questionclarify",billId)){
            getView().showMessage("请保存单据后上传文件！！");
            return;
        }
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("resp_importpage");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = this.getModel().getDataEntityType().getName();
        Map<String, Object> params = new HashMap();
        params.put("BillFormId", billFormId);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        params.put("bidprojectID", bidProject.getPkValue());
        DynamicObject curSectionEntry = getCurSectionEntry();
        DynamicObjectCollection supplierEntryColl = curSectionEntry.getDynamicObjectCollection("supplierdetail");
        // Only the first supplier row's purchase supplier is passed to the import page. Without
        // one the upload stops with a tip.
        DynamicObject supplierEntry = supplierEntryColl.isEmpty() ? null : supplierEntryColl.get(0);
        if(null == supplierEntry || null == supplierEntry.getDynamicObject("pursupplier")){
            getView().showTipNotification("采购明细供应商为空");
            return;
        }
        // Pk of the current tender list to be overwritten, or null when there is none.
        params.put("needCoverBillId",getNeedCoverBillId());
        DynamicObject supplier = supplierEntry.getDynamicObject("pursupplier");

        String sectionName = curSectionEntry.getString("sectionname");
        params.put("sectionname", sectionName);

        params.put("BillEntryId", "rebm_questionclarify");
        params.put("pkValue", supplier.getPkValue());
        // The bill's own pk goes under PKID, and the supplier pk under pkValue.
        params.put("PKID",billId);
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, IMPORT_TEN_LIST));
        this.getView().showForm(showForm);
    }

    /**
     * Returns the pk of the first list row that has a list bill. For example, rows [no bill, bill
     * 42, bill 57] give 42. It returns null when there is no section row, no list rows, or no row
     * with a bill.
     */
    protected Object getNeedCoverBillId() {
        DynamicObject curSectionEntry = this.getCurSectionEntry();
        if(null == curSectionEntry){
            return null;
        }
        DynamicObjectCollection listEntryColl = curSectionEntry.getDynamicObjectCollection("listentry");
        if(listEntryColl.size() == 0){
            return null;
        }
        DynamicObject listBillObj;
        for (DynamicObject listEntry:listEntryColl){
            listBillObj = listEntry.getDynamicObject("listentry_listbill");
            if(null != listBillObj){
                return listBillObj.getPkValue();
            }
        }
        return null;
    }

    protected void deleteTenListEntry(){
        DynamicObject curSectionEntry = this.getCurSectionEntry();
        if(null == curSectionEntry){
            getView().showTipNotification("获取不到投标清单分录");
            return;
        }
        DynamicObjectCollection listEntryColl = curSectionEntry.getDynamicObjectCollection("listentry");
        if(listEntryColl.size()==0){
            getView().showTipNotification("还未上传投标清单");
            return;
        }
        // Sets collapse repeated ids, so an attachment or bill referenced by several rows is
        // deleted once.
        Set<Object> needDelAttachIdSet = new HashSet<>();
        Set<Object> needDelTenListSet = new HashSet<>();
        for (DynamicObject listEntry:listEntryColl){
            DynamicObjectCollection listAttachColl = listEntry.getDynamicObjectCollection("listentry_listattach");
            DynamicObject attachObj;
            if(listAttachColl.size() > 0){
                for (DynamicObject listAttach:listAttachColl){
                    attachObj = listAttach.getDynamicObject("fbasedataid");
                    if(null != attachObj){
                        needDelAttachIdSet.add(attachObj.getPkValue());
                    }
                }
            }

            DynamicObject listBillObj = listEntry.getDynamicObject("listentry_listbill");
            if(null != listBillObj){
                needDelTenListSet.add(listBillObj.getPkValue());
            }
        }
        // The database deletions happen at once, while clearing the rows only changes the model. A
        // later save is needed to store the emptied entry.
        deleteTenListBill(needDelTenListSet);
        removeTenListAttach(needDelAttachIdSet);
        listEntryColl.clear();
    }

    protected void deleteTenListBill(Set<Object> needDelTenListSet){
        if(needDelTenListSet.isEmpty()){
            return;
        }
        // Deletes the list bills first, then the detail tables linked to them through their
        // listbill field.
        DeleteServiceHelper.delete("relis_tenlistbill", new QFilter[]{new QFilter("id", "in", needDelTenListSet)});
        deleteListBillTabData(needDelTenListSet);
    }

    /**
     * Each of the six tables is deleted with the same listbill filter, so every row tied to the
     * given bills goes.
     */
    protected void deleteListBillTabData(Set<Object> listBillIdSet){
        QFilter[] qfilters = {new QFilter("listbill", "in", listBillIdSet)};
        DeleteServiceHelper.delete("relis_bidcompiledescpt", qfilters);
        DeleteServiceHelper.delete("relis_bidsummarytable", qfilters);
        DeleteServiceHelper.delete("relis_bidspecialprj", qfilters);
        DeleteServiceHelper.delete("relis_bidmscost_price", qfilters);
        DeleteServiceHelper.delete("relis_bidmscost_rate", qfilters);
        DeleteServiceHelper.delete("relis_bidaugmentlist", qfilters);
    }

    protected void removeTenListAttach(Set<Object> needDelAttachIdSet){
        if(needDelAttachIdSet.isEmpty()){
            return;
        }
        DeleteServiceHelper.delete(BD_ATTACHMENT, new QFilter[]{new QFilter("id", "in", needDelAttachIdSet)});
    }

    /**
     * Returns the first bidsection row, or null when there is none. Callers treat that row as the
     * current section.
     */
    protected DynamicObject getCurSectionEntry(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
        if(sectionEntryColl.size()==0){
            return null;
        }
        return sectionEntryColl.get(0);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, String> returnData = (Map)e.getReturnData();
        // Does nothing when the modal closes without returning data. The returned map must carry
        // the new list bill id under newId and the attachment id under rebm_questionclarify.
        if (actionId.equals(IMPORT_TEN_LIST) && returnData != null) {
            DynamicObject tenListObj = BusinessDataServiceHelper.loadSingle(returnData.get("newId"),"relis_tenlistbill_f7");
            if(null == tenListObj){
                this.getView().showMessage("投标清单上传失败！");
                return;
            }
            DynamicObject curSectionEntry = this.getCurSectionEntry();
            if(null == curSectionEntry){
                this.getView().showTipNotification("当前投标信息有误，获取不到招标信息！");
                return;
            }
            DynamicObjectCollection listEntryColl = curSectionEntry.getDynamicObjectCollection("listentry");
            // Any existing list is deleted and its rows cleared first, so after an import the
            // section holds only the newly added row.
            if(listEntryColl.size()>0){
                deleteTenListEntry();
            }
            // The new row gets the section's name, one attachment row and the uploaded list bill.
            // This is the shape the visibility check looks for when the parameter is on.
            DynamicObject curListEntry = listEntryColl.addNew();
            curListEntry.set("listentry_sectionname",curSectionEntry.getString("sectionname"));
            DynamicObjectCollection attachEntryColl = curListEntry.getDynamicObjectCollection("listentry_listattach");
            DynamicObject addNew = attachEntryColl.addNew();
            DynamicObject attachBdObj = BusinessDataServiceHelper.loadSingle(returnData.get("rebm_questionclarify"),BD_ATTACHMENT);
            addNew.set("fbasedataid",attachBdObj);
            curListEntry.set("listentry_listbill",tenListObj);
            updateViewAndSaveListBill();
        }
    }

    protected void updateViewAndSaveListBill(){
        // Refreshes the list grid, then puts the flag before invoking save so afterDoOperation can
        // hide that save's message.
        this.getView().updateView("listentry");
        this.getPageCache().put(IS_UP_LOAD_SAVE,IS_UP_LOAD_SAVE);
        this.getView().invokeOperation("save");
    }
}
