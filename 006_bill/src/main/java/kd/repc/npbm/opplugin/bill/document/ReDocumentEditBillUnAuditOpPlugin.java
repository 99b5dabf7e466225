/*
 * On unaudit, points every linked list entry of each document bill at the latest version of the
 * bid list for the same bid project and section. beginOperationTransaction hands each entity to
 * updateBidListEntrys. That method queries the latest-version lists once per bill, keys them by
 * section name, and edits the entries in place without a save call of its own. It also sets each
 * changed entry's audit-sync flag, which makes the audit plugin and the validator skip those
 * entries afterwards.
 */
package kd.repc.npbm.opplugin.bill.document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReDocumentEditBillUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 准备属性加载
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidproject");
        fieldKeys.add("listentry");
        fieldKeys.add("listentry_listbill");
        fieldKeys.add("listentry_sectionname");
        fieldKeys.add("listentry_isauditsync");
    }

    /**
     * 反审核时将清单分录改为各标段最新版本的招标清单
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject model : dataEntities) {
            updateBidListEntrys(model);
        }
    }

    protected void updateBidListEntrys(DynamicObject model) {
        DynamicObjectCollection bidListEntrys = model.getDynamicObjectCollection("listentry");
        if(bidListEntrys.size() == 0) {
            return;
        }
        DynamicObject bidProject = model.getDynamicObject("bidproject");
        // Only lists of this bill's bid project flagged islatestversion are loaded, so older
        // versions are ignored.
        DynamicObject[] bidListBillColl = BusinessDataServiceHelper.load("relis_bidlistbill",
                String.join(",","id", "sectionname", "bidproject"),
                new QFilter[] {new QFilter("bidproject", "=", bidProject.getPkValue()),
                               new QFilter("islatestversion", "=", true)});
        // With no latest lists, the entries and their sync flags stay as they are.
        if(bidListBillColl.length == 0) {
            return;
        }
        Map<String, Object> newBidListMap = new HashMap<>();
        // If two latest lists share a section name, the one loaded last wins.
        for (DynamicObject listBill : bidListBillColl) {
            DynamicObject sectionObj = listBill.getDynamicObject("sectionname");
            newBidListMap.put(sectionObj.getString("sectionname"), listBill.getPkValue());
        }
        for (DynamicObject entry : bidListEntrys) {
            DynamicObject bidListObj = entry.getDynamicObject("listentry_listbill");
            // Entries with no list stay empty and unflagged.
            if(null == bidListObj) {
                continue;
            }
            String sectionName = entry.getString("listentry_sectionname");
            // Matched by the entry's section name; a section with no latest list sets the link to
            // null.
            entry.set("listentry_listbill", newBidListMap.get(sectionName));
            entry.set("listentry_isauditsync", true);
        }
    }

}
