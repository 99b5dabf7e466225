/*
 * Manages the bid list entries (listentry) of a bid publication bill. When the form is opened with
 * a sourcePublishId parameter, the entries are rebuilt from the project's audited bid document
 * before binding. After that, the list card, the section column and the per-row download action
 * are shown or hidden to match the entries. The listentry_listbill F7 detail view is replaced by a
 * permission-checked, read-only view of relis_bidlistbill. The downloadlist operation downloads
 * the export attachments of the focused row's list bill.
 */
package kd.repc.npbm.formplugin.bidlist.publish;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.common.util.resm.PermissionUtil;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 *  招标发布
 */
public class ReBidPublishForListBillFormPlugin extends AbstractBillPlugIn {

    protected static final String SEQ = "seq";
    protected static final String LISTENTRY_ATTCHMENT = "fbasedataid";
    protected static final String SOURCE_PUBLISH_ID = "sourcePublishId";
    /**
     * Key of the operation column in the listentry grid; the download item is hidden per row
     * within this column.
     */
    protected static final String LISTENTRY_OPERATE = "listentry_operate";
    /**下载清单*/
    protected static final String DOWNLOADLIST = "downloadlist";
    protected static final String REPUBLISH = "republish";
    protected static final String BIDLISTCARD = "bidlistcard";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerBidListBillF7();
    }

    protected void registerBidListBillF7(){
        BasedataEdit listBillF7 = (BasedataEdit)this.getView().getControl("listentry_listbill");
        listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
    }

    protected void showF7FormBill(BeforeF7ViewDetailEvent evt){
        // The default detail view is cancelled before the permission check, so nothing opens when
        // permission is denied.
        evt.setCancel(true);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // The permission is checked against the bill's org before the list bill may be viewed;
        // without an org it is refused.
        boolean hasPermission = org != null && PermissionUtil.checkPermissionNumber("QXX0001", (Long)org.getPkValue(), "relis", "relis_bidlistbill");
        if (!hasPermission){
            this.getView().showMessage("无\"招标清单\"查看权，请联系管理员");
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId("relis_bidlistbill");
        param.setPkId(evt.getPkId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only whether the parameter is present matters; its value is not read.
        Object publishSourceId = this.getView().getFormShowParameter().getCustomParam(SOURCE_PUBLISH_ID);
        if (publishSourceId != null) {
            updateListBillByRePublis();
        }
        // This runs after any rebuild, so the visibility settings reflect the copied entries
        // rather than the old ones.
        setListCardVisable();
    }

    /**
     * 根据分录是否有数据控制界面投标清单折叠框的显示与隐藏，设置分标列和下载列是否显示
     * */
    protected void setListCardVisable(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidListEntrys = dataEntity.getDynamicObjectCollection("listentry");
        // With no entries the card is hidden, and neither the section column nor the operation
        // items are changed.
        boolean isVisible = bidListEntrys.size()>0;
        if (isVisible){
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            // A non-null bid project is expected whenever list entries exist.
            boolean multiSectionFlag= bidProject.getBoolean("enablemultisection");
            // The section column is shown only for projects with multiple sections enabled.
            this.getView().setVisible(multiSectionFlag, "listentry_sectionname");
            //设置下载的操作列是否显示
            setListEntryRowOperateKey();
        }

        this.getView().setVisible(isVisible, BIDLISTCARD);
    }

    /*
    *重新发布时，带出最新的投标清单
    */
    protected void updateListBillByRePublis(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        // Only the list entry fields of the project's audited bid document are loaded, since
        // nothing else is copied.
        DynamicObject bidDocumentBil = BusinessDataServiceHelper.loadSingle("rebm_biddocument_edit",
                String.join(",", "listentry","listentry_sectionname", "listentry_listbill"
                        , "listentry_resume","listentry_description"),
                new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal())});
        // With no audited document or no list rows, the card is hidden and the existing publish
        // entries are kept unchanged.
        if (null==bidDocumentBil
                || bidDocumentBil.getDynamicObjectCollection("listentry").size() == 0){
            //设置投标清单卡片隐藏
            this.getView().setVisible(Boolean.FALSE,BIDLISTCARD);
            return;
        }

        //当前发布单数据
        DynamicObject publishBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection pubListEntryColl = publishBill.getDynamicObjectCollection("listentry");
        //重新发布时，清空旧数据
        pubListEntryColl.clear();
        // The sequence number counts only the rows that are copied. Example: document rows [A, no
        // bill, B] become publish rows with seq 1 and 2.
        int index=1;
        DynamicObjectCollection docListEntryColl = bidDocumentBil.getDynamicObjectCollection("listentry");
        for (DynamicObject docListEntry : docListEntryColl) {
            //无送检清单则 不用带到招标发布
            DynamicObject listBill = docListEntry.getDynamicObject("listentry_listbill");
            if (null==listBill){
                continue;
            }

            DynamicObject newListEntry = pubListEntryColl.addNew();
            newListEntry.set("seq", index);
            newListEntry.set("listentry_sectionname",docListEntry.get("listentry_sectionname"));
            newListEntry.set("listentry_listbill",docListEntry.get("listentry_listbill"));
            newListEntry.set("listentry_resume",docListEntry.get("listentry_resume"));
            //将招标文件清单分录的附件复制到发布单的分录
            DynamicObjectCollection newListDesColl = newListEntry.getDynamicObjectCollection("listentry_description");
            DynamicObjectCollection decriptionColl = docListEntry.getDynamicObjectCollection("listentry_description");
            // Each attachment is added as a new description row pointing to the same fbasedataid
            // value as the document row.
            for (DynamicObject listDesObj : decriptionColl) {
                DynamicObject newListDesObj = newListDesColl.addNew();
                newListDesObj.set("fbasedataid", listDesObj.get("fbasedataid"));
            }
            index++;
        }

        //有数据时显示投标清单折叠框
        boolean isVisible = pubListEntryColl.size()>0;
        this.getView().setVisible(isVisible,BIDLISTCARD);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // The download is triggered inside beforeDoOperation, and the operation itself is not
        // cancelled.
        if (DOWNLOADLIST.equals(operateKey)){
            //下载对应的清单单据返回的文件
            downLoadListBill();
        }
    }

    protected void downLoadListBill() {
        EntryGrid entryGrid = (EntryGrid)getControl("listentry");
        int focusRow = entryGrid.getEntryState().getFocusRow();
        // A focus row of -1 means no row is selected.
        if (focusRow==-1){
            getView().showTipNotification("请选中一行清单分录进行操作");
            return;
        }
        DynamicObjectCollection listEntrys = this.getModel().getEntryEntity("listentry");
        // The focused grid row index is used directly as an index into the model's entry
        // collection.
        DynamicObject curRowEntry = (DynamicObject) listEntrys.get(focusRow);
        //获取对应的清单单据
        DynamicObject bidListObj = curRowEntry.getDynamicObject("listentry_listbill");
        // Export files are taken from the list bill's "inventoryaccessory" attachment panel.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("relis_bidlistbill",
                bidListObj.getPkValue(),
                "inventoryaccessory");
        if (null==attachments || attachments.size()==0){
            getView().showTipNotification("该招标清单审批没有生成导出文件，下载失败");
            return;
        }
        // One download is started for each attachment that is returned.
        for (Map<String, Object> attachment : attachments) {
            String url = attachment.get("url").toString();
            this.getView().download(url);
        }

    }

    /**
     * 设置分录行的操作列是否显示
     * */
    protected void setListEntryRowOperateKey(){
        DynamicObjectCollection listEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("listentry");
        EntryGrid entryGrid = (EntryGrid)getControl("listentry");
        for (int i = 0; i < listEntrys.size(); i++) {
            // Rows without a list bill have the download item hidden; rows that have one keep it.
            if (null == ((DynamicObject)listEntrys.get(i)).getDynamicObject("listentry_listbill")){
                entryGrid.hideOperateItems(LISTENTRY_OPERATE,i,Arrays.asList(DOWNLOADLIST));
            }
        }
    }

}
