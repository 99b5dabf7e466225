/*
 * Fills each supplier row of an online bid evaluation with the list bill recorded for that
 * supplier in the matching bid opening bill. When data is bound, afterBindData first decides
 * whether the supplier_listbill column is shown. If it is, getBidOpenBill loads an open
 * rebm_bidopen bill for the project, and the list bills are copied across, matched first by
 * section name and then by supplier primary key. The list bill field's F7 detail view is replaced
 * by a read-only tab of relis_tenlistbill_view. Subclasses can override getBidOpenBill to choose
 * which opening bill is used.
 */
package kd.repc.npbm.formplugin.bidlist.onlinebid;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Description:在线竞投评审表单插件：投标清单分录
 */
public class ReOnlineBidEvalForListBillFormPlugin extends AbstractBillPlugIn {
    //标段
    protected static final String SECTIONNAME = "sectionname2";
    //标段分录
    protected static final String BIDSECTION_ENTRY = "bidsectionenroll";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The detail-view listener is attached while listeners are registered, so it is in place
        // before the user can open the list bill field.
        registerDcsListBillF7();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // When this is false the column is hidden and no list bills are copied, so the bid opening
        // query is skipped too.
        boolean isVisibleListBill = getIsVisibleListBill(dataEntity);
        this.getView().setVisible(isVisibleListBill,"supplier_listbill");
        if (isVisibleListBill){
            setTenListBilltoEntrys(dataEntity);
        }
    }

    /**是否可见投标清单列*/
    protected boolean getIsVisibleListBill(DynamicObject dataEntity) {
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        // A missing bid project, or a project without the list feature enabled, gives false
        // whatever the evaluation type is.
        if (null!=bidProject && bidProject.getBoolean("isenablelist")){
            String docType = dataEntity.getString("evaltype");
            //商务或商务+技术开标的时候  才能看见
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)
                    || BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                return true;
            }

        }
        return false;
    }

    /**
     * 将专家最后一次开标的投标清单带入到在线竞投评审
     * */
    protected void setTenListBilltoEntrys(DynamicObject dataEntity) {
        DynamicObjectCollection onlineSectionEntryColl = dataEntity.getDynamicObjectCollection("bidsectionenroll");
        //如果没有标段，则不需要赋值
        if (onlineSectionEntryColl.size() == 0){
            return;
        }

        //获取相关开标-开标业务
        DynamicObject bidOpenBill = getBidOpenBill(dataEntity);
        if (null==bidOpenBill){
            return;
        }

        //标段名称K  供应商s  送检清单  v
        Map<String,Map<Long,DynamicObject>> supplierListBillMap = new HashMap<>();
        DynamicObjectCollection openSectionEntryColl = bidOpenBill.getDynamicObjectCollection("bidsection");
        for (DynamicObject openSectionEntry : openSectionEntryColl) {
            String sectionName = openSectionEntry.getString("sectionname");
            DynamicObjectCollection supplierEntryColl = openSectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject listBill = supplierEntry.getDynamicObject("supplier_listbill");
                if (null==listBill){
                    continue;
                }
                // If the same supplier appears twice in one section, the later row's list bill
                // replaces the earlier one.
                Map<Long,DynamicObject> listBillMap = supplierListBillMap.get(sectionName);
                if (null==listBillMap){
                    listBillMap = new HashMap<>();
                    supplierListBillMap.put(sectionName,listBillMap);
                }
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                // The key is the supplier primary key as a Long, and the lookup below uses the
                // same type, so both sides must agree.
                listBillMap.put((Long)supplier.getPkValue(),listBill);
            }
        }
        // An empty map means no opening row carries a list bill, so the entries and the view are
        // left untouched.
        if (supplierListBillMap.isEmpty()){
            return;
        }

        //设置投标清单到在线竞投评审中
        for (DynamicObject onlineSectionEntry : onlineSectionEntryColl) {
            // The evaluation side reads its section name from "sectionname2", while the opening
            // side uses "sectionname". Sections are matched only by this text.
            String sectionName = onlineSectionEntry.getString(SECTIONNAME);
            Map<Long, DynamicObject> listBillMap = supplierListBillMap.get(sectionName);
            if (null==listBillMap){
                continue;
            }
            DynamicObjectCollection supplierEntryColl = onlineSectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                DynamicObject listBill = listBillMap.get((Long)supplier.getPkValue());
                // A supplier that has no match keeps whatever list bill value its row already had.
                if (null==listBill){
                    continue;
                }
                supplierEntry.set("supplier_listbill",listBill);
            }
        }
        // The grid is refreshed because values set directly on the data entity are not shown until
        // then.
        this.getView().updateView("supplierentry");
    }

    /**获取相关开标-开标业务*/
    protected DynamicObject getBidOpenBill(DynamicObject dataEntity) {
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        // The only caller in this class runs after getIsVisibleListBill has confirmed a non-null
        // project, so the project is not null-checked again here.
        String openType = bidProject.getString("bidopentype");
        String evalType = dataEntity.getString("evaltype");
        String docType = bidProject.getString("doctype");
        List<QFilter> qfilterList = new ArrayList<QFilter>();
        // For a joint opening, the opening type to search for comes from the project's doctype
        // rather than the evaluation type. For example, doctype BUSSINESS gives opentype
        // BUSSINESS. Any other doctype leaves the evaluation type in place.
        if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(openType)){//联合开标
            //以开标业务为主体，对应评审业务合并开标场景
            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)){
                evalType = BidOpenTypeEnum.BUSSINESS.getValue();
            } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)){
                evalType = BidOpenTypeEnum.MULTI.getValue();
            }
        }

        qfilterList.add(new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()));
        qfilterList.add(new QFilter("opentype", "=", evalType));
        qfilterList.add(new QFilter("bidproject", "=", bidProject.getPkValue()));



        // Only the section, supplier and list bill fields are loaded, which is everything
        // setTenListBilltoEntrys reads. A null result is handled by that caller.
        return BusinessDataServiceHelper.loadSingle("rebm_bidopen",
                String.join(",", "bidsection","sectionname","supplierentry","supplier",
                        "supplier_listbill"),
                qfilterList.toArray(new QFilter[qfilterList.size()]));
    }


    protected void registerDcsListBillF7(){
        BasedataEdit listBillF7 = (BasedataEdit)this.getView().getControl("supplier_listbill");
        listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
    }

    protected void showF7FormBill(BeforeF7ViewDetailEvent evt){
        // The default detail view is cancelled and replaced by the list bill view, opened by
        // primary key in a new main tab and in view-only status.
        evt.setCancel(true);
        BillShowParameter param = new BillShowParameter();
        param.setFormId("relis_tenlistbill_view");
        param.setPkId(evt.getPkId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }
}
