/*
 * Validates document bills for the save and submit operations; other operate keys pass without
 * checks. Submit first runs checkBeforeSubmit, which requires a linked list on every entry when
 * the bid project both enables and requires lists. Both operations then run checkListBillRef. It
 * rejects a chosen bid list when that list, or another version sharing its base key, is already
 * linked from a document bill of a different bid project. Failures are recorded with
 * addErrorMessage rather than thrown.
 */
package kd.repc.npbm.opplugin.bill.document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReDocumentEditBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (dataEntities != null && dataEntities.length > 0) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // Save and submit both end in the reference check; only submit adds the
                // required-list check before it.
                if("submit".equals(getOperateKey()) ||
                        "save".equals(getOperateKey())) {
                    if("submit".equals(getOperateKey())) {
                        checkBeforeSubmit(dataEntity);
                    }
                    checkListBillRef(dataEntity);
                }
            }
        }
    }

    protected void checkBeforeSubmit(ExtendedDataEntity dataEntity) {
        DynamicObject model = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject bidPrjObj = model.getDynamicObject("bidproject");
        // The project record is loaded only when a bid project is set; without one the
        // required-list check is skipped.
        DynamicObject bidProject = null == bidPrjObj ? null : BusinessDataServiceHelper.loadSingle(bidPrjObj.getPkValue(), "rebm_project",
                String.join(",", "isenablelist", "isrequiredlist"));
        // Lists are mandatory only when both flags are true.
        if(null != bidPrjObj && bidProject.getBoolean("isenablelist") && bidProject.getBoolean("isrequiredlist")) {
            DynamicObjectCollection listEntryColl = model.getDynamicObjectCollection("listentry");
            if (listEntryColl.size() == 0) {
                this.addErrorMessage(dataEntity, "该采购类型清单为必填项，请关联清单");
                return;
            } else {
                for (DynamicObject listEntry : listEntryColl) {
                    // Stops at the first entry lacking a list, so only one section is named per
                    // submit.
                    if (null == listEntry.getDynamicObject("listentry_listbill")) {
                        String sectionName = listEntry.getString("listentry_sectionname");
                        this.addErrorMessage(dataEntity, "该采购类型清单为必填项，标段: " + sectionName + "请关联清单");
                        return;
                    }
                }
            }
        }
    }

    protected void checkListBillRef(ExtendedDataEntity dataEntity) {
        DynamicObject model = (DynamicObject) dataEntity.getDataEntity();
        DynamicObjectCollection listEntryColl = model.getDynamicObjectCollection("listentry");
        if(listEntryColl.size() == 0) {
            return;
        }
        Map<Long,String> refListMap = new HashMap<>();
		for (DynamicObject listEntry : listEntryColl) {
            DynamicObject bidListBill = listEntry.getDynamicObject("listentry_listbill");
            // Entries flagged audit-synced were already relinked on unaudit and are not checked
            // again.
            if(null != bidListBill && !listEntry.getBoolean("listentry_isauditsync")) {
                Object baseVerId = bidListBill.get("baseversionid");
                // Keyed as in the audit plugin: a null or 0 baseversionid makes the list's own id
                // the key, and the value is the list name shown in the message.
                if(null == baseVerId || Long.parseLong(baseVerId.toString()) == 0L) {
                    baseVerId = bidListBill.getPkValue();
                }
				refListMap.put((Long)baseVerId, bidListBill.getString("name"));
			}
		}
        if(refListMap.isEmpty()) {
            return;
        }
        // Collects the ids of the keyed lists and of every list whose baseversionid is a key, so
        // all versions are covered.
        DynamicObject[] allVerBidListColl = BusinessDataServiceHelper.load("relis_bidlistbill",
                "id",
                new QFilter[]{new QFilter("baseversionid", "in", refListMap.keySet()).or(new QFilter("id", "in", refListMap.keySet()))});
        Set<Object> allBidIdSet = new HashSet<>();
        for (DynamicObject bidList : allVerBidListColl) {
            allBidIdSet.add(bidList.getPkValue());
        }
        DynamicObject bidProjectObj = model.getDynamicObject("bidproject");
        // Document bills of the same bid project, this one included, are gathered so their entries
        // are excluded below; only links from other projects' bills count.
        DynamicObject[] bidDocmentBillColl = BusinessDataServiceHelper.load("rebm_biddocument_edit",
                String.join(",", "id"),
                new QFilter[]{new QFilter("bidproject", "=", bidProjectObj.getPkValue())});
        Set<Object> bidDocmentIdSet = new HashSet<>();
        if(bidDocmentBillColl.length > 0) {
            for (DynamicObject bidDocmentBill : bidDocmentBillColl) {
                bidDocmentIdSet.add(bidDocmentBill.getPkValue());
            }
        }
        // Selects entries that link any collected version and belong to a bill outside that set.
        QFilter[] qFilters = new QFilter[] {new QFilter("listentry_listbill", "in", allBidIdSet),
                new QFilter("billid", "not in", bidDocmentIdSet)};
        DynamicObject[] refBidListEntryColl = BusinessDataServiceHelper.load("rebm_docbidlistentryf7",
                String.join(",", "billid", "listentry_listbill"),
                qFilters);

        if(refBidListEntryColl.length == 0) {
            return;
        }
		Map<Long,String> refMap = new HashMap<>();
        for (DynamicObject refBidList : refBidListEntryColl) {
            DynamicObject listBill = refBidList.getDynamicObject("listentry_listbill");
            // Each hit is mapped back to its base key the same way.
            Long baseVerId = listBill.getLong("baseversionid");
            if(null == baseVerId || baseVerId == 0) {
                baseVerId = (Long)listBill.getPkValue();
            }
            if(refListMap.containsKey(baseVerId)) {
                Long refBillId = (Long)refBidList.get("billid");
                String billName = refListMap.get(baseVerId);
                refMap.put(refBillId, billName);
				// Removing the key reports each chosen list once, even when many bills link its
				// versions; refMap is keyed by bill id, so a bill linking two chosen lists keeps
				// only the later name.
				refListMap.remove(baseVerId);
			}
		}
        // Loads the referencing bills so their bid project can be named.
        DynamicObject[] docmentEditColl = BusinessDataServiceHelper.load("rebm_biddocument_edit",
                "bidproject",
                new QFilter[] {new QFilter("id", "in", refMap.keySet())});
        for (DynamicObject docmentEidtObj : docmentEditColl) {
            DynamicObject bidProject = docmentEidtObj.getDynamicObject("bidproject");
            String bidListName = refMap.get((Long)docmentEidtObj.getPkValue());
            String bidProjectName = bidProject.getString("name");
            // One error is added per referencing bill; list A linked from a bill of project P2
            // gives a message naming A and P2.
            this.addErrorMessage(dataEntity, "招标清单“" + bidListName + "”或其他版本已被“" +  bidProjectName + "”引用，请重新选择");
        }
    }

}
