/*
 * Backs the bid-list tab of a bid document bill. The "listentry_listbill" field gets a custom
 * picker that hides bills already chosen, plus a permission-checked detail view, and a toolbar
 * button opens the org's bid-list bills. Before binding, the tab's visibility is set from the bid
 * project. When the page cache holds "isrevise", the parent document's list rows are copied in and
 * outdated bills are swapped for their latest versions. Submit runs in two passes: the first asks
 * whether to update outdated bills and cancels, then confirmCallBack sets "hasChecked" and invokes
 * submit again, and that second pass skips the check and clears the flag.
 */
package kd.repc.npbm.formplugin.bidlist.document;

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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.common.util.resm.PermissionUtil;
import kd.repc.npbm.formplugin.bidlist.f7.ReBidListBillF7SelectListener;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.PurchaseModel;

/**
 * Description: 招标文件中的招标清单页签插件类
 *
 */
public class ReDocumentForListBillFormPlugin extends AbstractBillPlugIn {

    /**
     * Field key of the attachment held by each row of the "listentry_description" subentry.
     */
    protected static final String ATTCHMENT = "fbasedataid";
    protected static final String ISREVISE = "isrevise";
    /**
     * Page cache key set by confirmCallBack. It lets the resubmitted operation skip the
     * outdated-bill check once.
     */
    protected static final String HAS_CHECKED = "hasChecked";
    /**
     * Callback id that ties the update confirmation to confirmCallBack.
     */
    protected static final String UPDATE_BID_LIST = "updateBidList";
    protected static final String RELIS = "relis";
    protected static final String RELIS_BIDLISTBILL = "relis_bidlistbill";
    protected static final String BTN_LISTMANAGE = "btn_listmanage";
    protected static final String LISTENTRYTOOLBARAP = "listentrytoolbarap";
    /**
     * Key of the card container whose visibility setListCardVisable controls.
     */
    protected static final String BIDLISTCARD = "bidlistcard";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        registerBidListBillF7();
        registerBidListBill();
        // Clicks on this toolbar reach itemClick.
        this.addItemClickListeners(LISTENTRYTOOLBARAP);
    }

    protected void registerBidListBill() {
        BasedataEdit listBillF7 = this.getView().getControl("listentry_listbill");
        // Detail views of the list-bill field go to showF7FormBill instead of the default view.
        listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
    }

    /**
     * 通过建立f7 showViewDetail事件，打开对应单据
     *
     * @param evt 查看详情事件
     */
    protected void showF7FormBill(BeforeF7ViewDetailEvent evt) {
        // The default view is cancelled before the permission check, so a refused user sees only
        // the message.
        evt.setCancel(true);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        boolean hasPermission = org != null && PermissionUtil.checkPermissionNumber("QXX0001",
                (Long) org.getPkValue(), RELIS, RELIS_BIDLISTBILL);
        if (!hasPermission) {
            this.getView().showMessage("无\"招标清单\"查看权，请联系管理员");
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(RELIS_BIDLISTBILL);
        param.setPkId(evt.getPkId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    protected void registerBidListBillF7() {
        // A custom picker listener is bound to the "listentry_listbill" field and set to use its
        // custom F7 view.
        ReBidListBillF7SelectListener listBillF7 = new ReBidListBillF7SelectListener(this, getModel());

        // 使用自定义f7界面
        listBillF7.setNeedCustomF7View(true);
        listBillF7.registerListener((BasedataEdit) this.getView().getControl("listentry_listbill"));

        // The filter callback gathers the pk of every bill already present in "listentry" and
        // excludes them. For example, rows holding bills 5 and 7 plus an empty row give "id not in
        // {5, 7}". If no bill is chosen, no filter is added.
        listBillF7.setCustomQFilter((evt, qFilters) -> {

            DynamicObjectCollection listEntrys = getModel().getEntryEntity("listentry");
            Set<Object> hasSelectIdSet = new HashSet<>();
            for (DynamicObject listEntry : listEntrys) {
                DynamicObject bidListBill = listEntry.getDynamicObject("listentry_listbill");
                if (null != bidListBill) {
                    hasSelectIdSet.add(bidListBill.getPkValue());
                }

            }

            // 过滤掉已经选择的记录
            if (!hasSelectIdSet.isEmpty()) {
                qFilters.add(new QFilter("id", "not in", hasSelectIdSet));
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Visibility is set first. Then a revised copy is filled before binding, so the copied
        // rows are what get bound.
        setListCardVisable();
        handleListEntrysAfterResive();
    }

    protected void setListCardVisable() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        boolean isVisible = false;
        if (null != bidProject) {
            // 项目寻源模式 且 启用清单
            if (PurchaseModel.ProjectProcurement.getVal().equals(bidProject.getString("purmodel"))
                    && bidProject.getBoolean("isenablelist")) {
                String docType = bidProject.getString("doctype");

                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)
                        || BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                    isVisible = true;
                }

                // 启用多标段才显示标段名称字段
                if (isVisible) {
                    // The section-name column follows "enablemultisection" only when the card is
                    // visible. Otherwise its visibility is left untouched.
                    boolean multiSectionFlag = bidProject.getBoolean("enablemultisection");
                    this.getView().setVisible(multiSectionFlag, "listentry_sectionname");
                }
            }
        }
        this.getView().setVisible(isVisible, BIDLISTCARD);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Only the list-manage button is handled here.
        if (BTN_LISTMANAGE.equals(itemKey)) {
            showBidListForm();
        }
    }

    protected void showBidListForm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter filterParameter = new ListFilterParameter();
        // The list shows only the bid-list bills whose org matches this document's org. It opens
        // as single-select in view status under app "npbm".
        filterParameter.setFilter(new QFilter("org", "in", dataEntity.getDynamicObject("org").getPkValue()));
        showParameter.setListFilterParameter(filterParameter);
        showParameter.setBillFormId(RELIS_BIDLISTBILL);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setMultiSelect(false);
        showParameter.setAppId("npbm");
        this.getView().showForm(showParameter);

    }

    /**
     * 转成新版本后 自动更新为新的清单
     */
    protected void handleListEntrysAfterResive() {
        FormShowParameter paramter = this.getView().getFormShowParameter();
        // The copy runs only when the "isrevise" flag is in the page cache. The flag is removed
        // right away, so a later rebinding does not copy the rows a second time.
        Object isRevise = this.getPageCache().get(ISREVISE);
        if (null == isRevise) {
            return;
        }
        this.getPageCache().remove(ISREVISE);

        // The "parent" custom parameter holds the pk of the source document. Without it nothing is
        // copied.
        Object sourceId = paramter.getCustomParam("parent");
        if (null != sourceId) {
            // 这里需要重新load下
            DynamicObject bidDocumentBill = BusinessDataServiceHelper.loadSingle(sourceId, "rebm_biddocument_edit",
                    String.join(",", "listentry", "listentry_sectionname", "listentry_listbill",
                            "listentry_resume", "listentry_isauditsync", "listentry_description"));
            // 招标文件中的清单分录
            DynamicObjectCollection bidListEntrys = bidDocumentBill.getDynamicObjectCollection("listentry");
            // A source document with no list rows leaves the current rows unchanged.
            if (bidListEntrys.size() == 0) {
                return;
            }
            // Copied rows are appended to whatever rows the current document already has.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 当前招标文件的清单分录
            DynamicObjectCollection newBidListEntrys = dataEntity.getDynamicObjectCollection("listentry");
            // 复制分录字段
            for (DynamicObject bidListEntry : bidListEntrys) {
                // Each source row becomes a new row with the same section name, list bill, resume
                // and audit-sync flag. Its description rows are then copied one by one.
                DynamicObject addNew = newBidListEntrys.addNew();
                addNew.set("listentry_sectionname", bidListEntry.get("listentry_sectionname"));
                addNew.set("listentry_listbill", bidListEntry.get("listentry_listbill"));
                addNew.set("listentry_resume", bidListEntry.get("listentry_resume"));
                addNew.set("listentry_isauditsync", bidListEntry.get("listentry_isauditsync"));
                // 文件说明
                DynamicObjectCollection newListDesColl = addNew.getDynamicObjectCollection("listentry_description");
                DynamicObjectCollection decriptionColl = bidListEntry.getDynamicObjectCollection("listentry_description");
                for (DynamicObject listDesObj : decriptionColl) {
                    DynamicObject newListDesObj = newListDesColl.addNew();
                    // Only the attachment value of each description row is carried over.
                    newListDesObj.set(ATTCHMENT, listDesObj.get(ATTCHMENT));
                }

            }
            // 更新清单为最新版本
            updateNewVerBidList(newBidListEntrys);
        }
    }

    /**
     * 更新为新的版本的清单
     *
     * @param bidListEntrys 清单分录
     */
    protected void updateNewVerBidList(DynamicObjectCollection bidListEntrys) {

        // The first pass keys each outdated bill by its base version id. A bill whose
        // "baseversionid" is 0 is its own base and is keyed by its pk. For example, outdated bill
        // 100 with base 40 gives key 40.
        Map<Long, String> bidListMap = new HashMap<>();
        for (DynamicObject entry : bidListEntrys) {
            DynamicObject bidListObj = entry.getDynamicObject("listentry_listbill");
            if (null != bidListObj) {
                if (!bidListObj.getBoolean("islatestversion")) {

                    Long baseVerId = bidListObj.getLong("baseversionid");
                    if (baseVerId == 0) {
                        baseVerId = (Long) bidListObj.getPkValue();
                    }
                    bidListMap.put(baseVerId, entry.getString("listentry_sectionname"));
                }
            }
        }
        // When no bill is outdated, there is nothing to swap and the query is skipped.
        if (bidListMap.isEmpty()) {
            return;
        }

        Map<Long, Object> sectionMap = new HashMap<>();

        // This loads the latest-version bills whose "baseversionid" is one of the collected keys.
        DynamicObject[] bidListBillColl = BusinessDataServiceHelper.load("relis_bidlist_f7", "id,baseversionid",
                new QFilter[]{new QFilter("islatestversion", "=", true),
                        new QFilter("baseversionid", "in", bidListMap.keySet())});

        for (DynamicObject bidListBill : bidListBillColl) {
            Long baseVerId = bidListBill.getLong("baseversionid");
            // The latest bill is stored under its base version id. Entries are matched back by
            // base version id below.
            sectionMap.put(baseVerId, bidListBill);
        }

        // The second pass rewrites every row that has a bill. It does not check
        // "listentry_isauditsync", so audit-synced rows are upgraded too.
        for (DynamicObject listEntry : bidListEntrys) {
            DynamicObject bidListBill = listEntry.getDynamicObject("listentry_listbill");
            if (null == bidListBill) {
                continue;
            }
            // An outdated bill is swapped for the latest one found for the same base version. A
            // bill that is already latest, or has no latest found, is kept.
            if (!bidListBill.getBoolean("islatestversion")) {
                Long baseVerId = bidListBill.getLong("baseversionid");
                Object latestBill = sectionMap.get(baseVerId == 0 ? (Long) bidListBill.getPkValue() : baseVerId);
                listEntry.set("listentry_listbill", latestBill != null ? latestBill : bidListBill);
            } else {
                listEntry.set("listentry_listbill", bidListBill);
            }

        }

    }

    /**
     * 提交时判断是否 需要弹窗确认更新
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the submit operation is intercepted.
        if ("submit".equals(operateKey)) {
            // An empty flag means a fresh submit, so the check runs. A set flag means
            // confirmCallBack resubmitted, so the check is skipped and the flag is cleared, which
            // makes the next manual submit check again.
            String hasChecked = this.getPageCache().get(HAS_CHECKED);
            if (StringUtils.isBlank(hasChecked)) {
                checkUpDateListBeforeSubmit(args);
            } else {
                this.getPageCache().remove(HAS_CHECKED);
            }
        }

    }

    /**
     * 检查提交时 是否有需要更新的条目
     *
     * @param args 操作事件参数
     */
    protected void checkUpDateListBeforeSubmit(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection listEntryColl = dataEntity.getDynamicObjectCollection("listentry");
        if (listEntryColl.size() == 0) {
            return;
        }
        StringBuffer upBidListBuffer = new StringBuffer();
        for (DynamicObject listEntry : listEntryColl) {
            DynamicObject bidListObj = listEntry.getDynamicObject("listentry_listbill");
            if (null != bidListObj) {
                // A row is reported when it is not audit-synced and its bill is not the latest
                // version. Names are joined with commas, for example "A,B".
                if (!listEntry.getBoolean("listentry_isauditsync") && !bidListObj.getBoolean("islatestversion")) {
                    String bidListName = bidListObj.getString("name");
                    if (upBidListBuffer.length() == 0) {
                        upBidListBuffer.append(bidListName);
                    } else {
                        upBidListBuffer.append(",").append(bidListName);
                    }
                }
            }
        }
        if (upBidListBuffer.length() > 0) {
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(UPDATE_BID_LIST, this);
            this.getView().showConfirm("招标清单：" + upBidListBuffer.toString() + "存在新的版本，是否更新？",
                    MessageBoxOptions.YesNo, callBackListener);
            // Submit is cancelled while the dialog is open, and confirmCallBack resumes it.
            args.setCancel(true);
        }
    }

    /**
     * 弹窗提示是否需要更新为新的清单信息
     *
     * @param messageBoxClosedEvent 弹窗关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Only the update confirmation raised by checkUpDateListBeforeSubmit is handled.
        if (StringUtils.equals(UPDATE_BID_LIST, messageBoxClosedEvent.getCallBackId())) {
            // Yes swaps outdated bills for their latest versions. No keeps them. Submit resumes
            // either way.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection bidListEntrys = dataEntity.getDynamicObjectCollection("listentry");

                updateNewVerBidList(bidListEntrys);

            }
            // 设置为已检查状态
            this.getPageCache().put(HAS_CHECKED, HAS_CHECKED);
            this.getView().invokeOperation("submit");
        }
    }
}
