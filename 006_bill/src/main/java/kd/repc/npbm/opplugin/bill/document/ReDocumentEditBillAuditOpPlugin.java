/*
 * After audit, writes each document bill's bid project, and the section chosen on each entry, onto
 * the linked bid lists and onto every version of them. onPreparePropertys requests the bid project
 * and list entry fields. updateBidListBidInfo then reads those fields for each entity passed to
 * afterExecuteOperationTransaction. Entries already flagged audit-synced are skipped. The loaded
 * list bills are saved in one batch per document bill.
 */
package kd.repc.npbm.opplugin.bill.document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description:行编招标文件编制单据审核
 */
public class ReDocumentEditBillAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 准备属性加载
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The after-transaction handler reads each of these fields, so they are requested here.
        fieldKeys.add("bidproject");
        fieldKeys.add("listentry");
        fieldKeys.add("listentry_listbill");
        fieldKeys.add("listentry_sectionname");
        fieldKeys.add("listentry_isauditsync");
    }

    /**
     * 审核后将招标项目和标段回写到关联的招标清单（含其各版本）
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject model : dataEntities) {
            updateBidListBidInfo(model);
        }
    }

    protected void updateBidListBidInfo(DynamicObject model) {
        DynamicObjectCollection bidListEntrys = model.getDynamicObjectCollection("listentry");
        // With no entries there are no linked lists, so nothing is loaded or saved.
        if(bidListEntrys.size() == 0) {
            return;
        }
        Map<Long, String> bidListMap = new HashMap<>();
        for (DynamicObject entry : bidListEntrys) {
            DynamicObject bidListObj = entry.getDynamicObject("listentry_listbill");
            // Entries whose audit-sync flag was set by the unaudit plugin are left alone.
            if(null != bidListObj && !entry.getBoolean("listentry_isauditsync")) {
                Object baseVerId = bidListObj.get("baseversionid");
                // A null or 0 baseversionid makes the list its own key: list 100 with
                // baseversionid 0 and list 101 with baseversionid 100 both map to key 100.
                if(null == baseVerId || Long.parseLong(baseVerId.toString()) == 0L) {
                    baseVerId = bidListObj.getPkValue();
                }
                // If two entries share a key, the later entry's section name wins.
                bidListMap.put((Long)baseVerId, entry.getString("listentry_sectionname"));
            }
        }
        if(bidListMap.isEmpty()) {
            return;
        }
        // Matching on id or on baseversionid against the key set loads the keyed lists plus every
        // list whose baseversionid is one of those keys.
        DynamicObject[] bidListBillColl = BusinessDataServiceHelper.load("relis_bidlistbill",
                String.join(",","id", "baseversionid", "sectionname", "bidproject"),
                new QFilter[] {new QFilter("id", "in", bidListMap.keySet()).or(new QFilter("baseversionid", "in", bidListMap.keySet()))});
        if(bidListBillColl.length == 0) {
            return;
        }
        DynamicObject bidProjectF7 = model.getDynamicObject("bidproject");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(), "rebm_project",
                String.join(",", "bidsection", "sectionname"));
        DynamicObjectCollection sectionEntrys = bidProject.getDynamicObjectCollection("bidsection");
        // Maps section name to section id so the name stored on the entry can become the section
        // reference on the list; a repeated name keeps the last id.
        Map<String, Object> sectionIdMap = new HashMap<>();
        for (DynamicObject section : sectionEntrys) {
            String sectionName = section.getString("sectionname");
            sectionIdMap.put(sectionName, section.getPkValue());
        }
        for (DynamicObject bidListBill : bidListBillColl) {
            Object baseVerId = bidListBill.get("baseversionid");
            if(null == baseVerId || Long.parseLong(baseVerId.toString()) == 0L) {
                baseVerId = bidListBill.getPkValue();
            }
            bidListBill.set("bidproject", bidProject.getPkValue());
            // Each loaded list is keyed the same way as above, so all versions of one list get the
            // same section; a name with no matching section sets null.
            String sectionName = bidListMap.get((Long)baseVerId);
            bidListBill.set("sectionname", sectionIdMap.get(sectionName));
        }
        // One save covers every loaded version.
        SaveServiceHelper.save(bidListBillColl);
    }

}
