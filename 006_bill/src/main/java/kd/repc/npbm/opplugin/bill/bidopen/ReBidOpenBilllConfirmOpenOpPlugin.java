/*
 * Once the confirm-open operation has committed, each bid-open record is checked. A record goes on
 * only if its bid project has lists enabled and its open type is business or multi. It then
 * switches linked tender list bills to enabled, choosing one of two paths by the "npbm" system
 * parameter "enable". When the parameter is true, the project's submitted round-0 bidding records
 * supply the bills. Those bills are enabled, and each tendering supplier entry is then pointed at
 * that supplier's highest-round bill in its section before the record is saved. Otherwise only the
 * bills already linked from the supplier entries are enabled.
 */
package kd.repc.npbm.opplugin.bill.bidopen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class ReBidOpenBilllConfirmOpenOpPlugin extends AbstractOperationServicePlugIn {
    protected static final String ROUNDS = "rounds";
    protected static final String SECTION_ENTRY = "entry";
    protected static final String SUPPLIER = "supplier";
    /**
     * Value written into the enable field and compared with it in both list-bill queries.
     */
    protected static final String ENABLEFLAG = "1";
    protected static final String ENABLE_FIELD = "enable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys make the data entities handed to afterExecuteOperationTransaction carry the
        // project, section entries and supplier-entry fields that handlerTenListBill and its
        // helpers read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidproject");
        fieldKeys.add("opentype");
        fieldKeys.add("bidsection");
        fieldKeys.add("sectionname");
        fieldKeys.add("supplierentry");
        fieldKeys.add("supplier");
        fieldKeys.add("supplier_listbill");
        fieldKeys.add("supplier_istender");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Each record of the operation is handled on its own, with its own queries and saves.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject model : dataEntities) {
            handlerTenListBill(model);
        }
    }

    protected void handlerTenListBill(DynamicObject model) {
        DynamicObject bidProject = model.getDynamicObject("bidproject");
        boolean isEnableList = bidProject.getBoolean("isenablelist");
        if(!isEnableList) return;

        String openType = model.getString("opentype");
        // Any other open type returns here, so neither path runs and nothing is saved.
        if(!(BidOpenTypeEnum.BUSSINESS.getValue().equals(openType) || BidOpenTypeEnum.MULTI.getValue().equals(openType))){
            return;
        }

        DynamicObjectCollection sectionEntryColl = model.getDynamicObjectCollection("bidsection");
        // A record with no section entries has no supplier entries to read or update, so it stops
        // here.
        if(sectionEntryColl.size() == 0) return;

        // The parameter is read at the root organisation, so every record gets the same path
        // regardless of its own organisation.
        boolean enable = SystemParamHelper.getSystemParameter("npbm", OrgUnitHelper.ROOT_ORG_ID, "enable");
        if(enable){//开口单
            Object bidProjectId = bidProject.getPkValue();
            updateSupplierListBillByOpenDoor(bidProjectId, sectionEntryColl, model);
        }else{//闭口单
            updateSupplierListBillByCloseDoor(sectionEntryColl);
        }
    }

    protected void updateSupplierListBillByOpenDoor(Object bidProjectId, DynamicObjectCollection sectionEntryColl, DynamicObject model){
        // Enabling runs first because getMaxOfferRoundsTenMap loads only bills whose enable equals
        // "1". Bills switched on here therefore take part in the max-round choice.
        updateTenListStatusByOpenDoor(bidProjectId);

        Map<String, Map<Long, DynamicObject>> maxOfferRoundsTenMap = getMaxOfferRoundsTenMap(bidProjectId);
        if(!maxOfferRoundsTenMap.isEmpty()){
            updateSupplierEntrys(sectionEntryColl, maxOfferRoundsTenMap);

            // The model is saved only when at least one enabled bill was found for the project;
            // otherwise its supplier entries stay as they were.
            SaveServiceHelper.update(model);
        }
    }

    protected void updateSupplierListBillByCloseDoor(DynamicObjectCollection sectionEntryColl){
        // A set, so a bill linked from several supplier entries is queried and saved once.
        Set<Object> listBillIdSet = new HashSet<>();
        for (DynamicObject sectionEntry : sectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject tenListBill = supplierEntry.getDynamicObject("supplier_listbill");
                if(null != tenListBill){
                    listBillIdSet.add(tenListBill.getPkValue());
                }
            }
        }

        updateTenListBillStatus(listBillIdSet);
    }

    protected void updateTenListBillStatus(Set<Object> listBillIdSet){
        // An empty id set returns before any query is run.
        if(listBillIdSet.isEmpty()) return;

        // Only bills that are not yet enabled are loaded, with just id and enable, so bills that
        // are already enabled are not saved again.
        DynamicObject[] tenListBillColl = BusinessDataServiceHelper.load("relis_tenlistbill", String.join(",", "id", ENABLE_FIELD), new QFilter[] {
                new QFilter(ENABLE_FIELD, "!=", ENABLEFLAG),
                new QFilter("id", "in", listBillIdSet)
        });
        if(tenListBillColl.length > 0){
            for (DynamicObject tenListBill : tenListBillColl) {
                tenListBill.set(ENABLE_FIELD, ENABLEFLAG);
            }
            SaveServiceHelper.update(tenListBillColl);
        }
    }

    /**
     * Builds section name → supplier id → the enabled list bill with the highest offerrounds for
     * the project. Example: supplier 10 has bills in section "A" with rounds 1 and 3, so the
     * round-3 bill is kept. On equal rounds the first bill loaded stays, because only a strictly
     * greater value replaces it.
     */
    protected Map<String, Map<Long, DynamicObject>> getMaxOfferRoundsTenMap(Object bidProjectId){
        Map<String, Map<Long, DynamicObject>> maxRoundsTenListMap = new HashMap<>();
        DynamicObject[] tenListBillColl = BusinessDataServiceHelper.load("relis_tenlistbill_f7", String.join(",",
                "id", "billname", "billno", ENABLE_FIELD, "bidproject", "sectionname", "tenderunit", "offerrounds"), new QFilter[] {
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter(ENABLE_FIELD, "=", ENABLEFLAG)
        });
        if (tenListBillColl.length == 0) return maxRoundsTenListMap;

        for (DynamicObject tenListBill : tenListBillColl) {
            DynamicObject tenderUnit = tenListBill.getDynamicObject("tenderunit");
            // Bills without a tender unit or a section cannot be keyed, so they are skipped.
            if (null == tenderUnit) continue;

            Long supplierId = (Long) tenderUnit.getPkValue();
            DynamicObject sectionNameObj = tenListBill.getDynamicObject("sectionname");
            if (null == sectionNameObj) continue;

            // The key is the section's name text, matched later against the string sectionname of
            // each section entry in updateSupplierEntrys.
            String sectionName = sectionNameObj.getString("sectionname");

            Map<Long, DynamicObject> tenListBillMap = maxRoundsTenListMap.get(sectionName);
            if (null == tenListBillMap) {
                tenListBillMap = new HashMap<>();
                maxRoundsTenListMap.put(sectionName, tenListBillMap);
            }

            DynamicObject bill = tenListBillMap.get(supplierId);
            if (null == bill) {
                tenListBillMap.put(supplierId, tenListBill);
            } else {
                if (tenListBill.getInt("offerrounds") > bill.getInt("offerrounds")) {
                    tenListBillMap.put(supplierId, tenListBill);
                }
            }
        }

        return maxRoundsTenListMap;
    }

    protected void updateTenListStatusByOpenDoor(Object bidProjectId){
        // Only bidding records of this project that are in round 0 and have submit status are
        // loaded.
        DynamicObject[] onlineTenBiddingColl = BusinessDataServiceHelper.load("resp_bidding", String.join(",",
                "supplier", "entry", "sectionname", "listentry", "listentry_sectionname", "listentry_listbill"), new QFilter[] {
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter(ROUNDS, "=", 0),
                new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getVal())
        });
        if(onlineTenBiddingColl.length == 0) return;

        Set<Object> listBillIdSet = new HashSet<>();
        for (DynamicObject onlineTenBidding : onlineTenBiddingColl) {
            DynamicObjectCollection sectionEntryColl = onlineTenBidding.getDynamicObjectCollection("entry");
            if(sectionEntryColl.size() == 0) continue;

            for (DynamicObject sectionEntry : sectionEntryColl) {
                DynamicObjectCollection listEntryColl = sectionEntry.getDynamicObjectCollection("listentry");
                if(listEntryColl.size() == 0) continue;

                // Only the first list entry of each section entry is used; any further list
                // entries are not read.
                DynamicObject listEntry = listEntryColl.get(0);
                DynamicObject listBill = listEntry.getDynamicObject("listentry_listbill");
                if(null == listBill) continue;

                listBillIdSet.add(listBill.getPkValue());
            }
        }

        updateTenListBillStatus(listBillIdSet);
    }

    /**
     * For each section entry found by name in the map, tendering suppliers get their highest-round
     * bill. Suppliers absent from the map keep whatever bill they already had.
     */
    protected void updateSupplierEntrys(DynamicObjectCollection sectionEntryColl, Map<String, Map<Long, DynamicObject>> maxOfferRoundsTenMap){
        for (DynamicObject sectionEntry : sectionEntryColl) {
            String sectionName = sectionEntry.getString("sectionname");
            Map<Long, DynamicObject> supplierListMap = maxOfferRoundsTenMap.get(sectionName);
            if(null == supplierListMap) continue;

            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject(SUPPLIER);
                if (null == supplier) continue;

                // Suppliers not flagged as tendering are never relinked, even when the map holds a
                // bill for them.
                if(supplierEntry.getBoolean("supplier_istender")){
                    DynamicObject tenListBill = supplierListMap.get((Long) supplier.getPkValue());
                    if(null != tenListBill){
                        supplierEntry.set("supplier_listbill", tenListBill);
                    }
                }
            }
        }
    }

}
