/*
 * Intercepts submit on a list of bid documents so that bid-list references that are out of date
 * can be upgraded during the submit. On the first submit it loads the selected documents. If any
 * entry that is not audit-synced points to a bid list that is not the latest version, it caches
 * those document ids, asks the user, and cancels the submit. The confirm callback stores the
 * answer, sets a checked marker and starts submit again, and this second submit goes through.
 * Afterwards, documents that were flagged and submitted successfully have their entries switched
 * to the latest versions and saved.
 */
package kd.repc.npbm.formplugin.bidlist.document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReDocumentForListBillListPlugin extends AbstractListPlugin {

	// 保留选中行单据ID
	protected static final String NEED_UPDATE_ID = "needUpdateId";

	// 是否需要将单据清单版本升级
	protected static final String NEED_UPDATE = "needUpdate";

	// 是否已校验过
	protected static final String HAS_CHECKED = "hasChecked";

	// 升级消息提示框ID
	protected static final String UPDATE_BID_LIST = "updateBidList";

	/**
	 * 标段提交，校验选中标段的单据是否存在最新版本的清单，给操作用户提供升级最新版本清单选择
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Only submit is handled here; every other operation passes straight through.
		if ("submit".equals(operateKey)) {
			String hasChecked = getPageCache().get(HAS_CHECKED);
			// HAS_CHECKED is blank on a submit the user starts, and only confirmCallBack sets it
			// before replaying submit, so the check and the dialog run once per submit cycle.
			if (StringUtils.isBlank(hasChecked)) {
				StringBuffer needUpdateNameBuffer = checkUpDateListBeforeSubmit(args.getListSelectedData());
				// An empty name buffer means no selected document has an outdated bid list, so
				// submit goes ahead with no prompt and NEED_UPDATE_ID stays unset.
				if (needUpdateNameBuffer.length() > 0) {
					ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(UPDATE_BID_LIST, this);
					getView().showConfirm(needUpdateNameBuffer.toString() + "中的清单存在新的版本，是否更新？", MessageBoxOptions.YesNo,
							callBackListener);
					// The first submit is cancelled, and confirmCallBack replays it whichever
					// button the user presses.
					args.setCancel(true);
				}
			} else {
				// Removing the marker here makes the next submit the user starts run the check
				// again.
				getPageCache().remove(HAS_CHECKED);
			}
		}
	}

	/**
	 * 标段提交完成，升级单据清单到最新版本
	 *
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("submit".equals(operateKey)) {
			String needUpdate = getPageCache().get(NEED_UPDATE);
			// NEED_UPDATE is set only when the user answered Yes, so after a No the submit
			// finishes without touching the bid lists.
			if (!StringUtils.isBlank(needUpdate)) {
				OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
				// Only the keys the submit reports as successful are passed on, so documents that
				// failed to submit keep their old versions.
				updateNewVerBidList(operationResult.getSuccessPkIds());
				getPageCache().remove(NEED_UPDATE);
			}
			// This is cleared after every submit, with or without an upgrade, so cached ids do not
			// carry over into a later submit.
			getPageCache().remove(NEED_UPDATE_ID);
		}
	}

	/**
	 * 校验提交的标段是否需要同步最新版本清单--只要有一个清单需要更新，则可包含该标段ID到提交校验清单
	 *
	 * @param rows
	 * @return
	 */
	protected StringBuffer checkUpDateListBeforeSubmit(ListSelectedRowCollection rows) {
		// Duplicate selected rows collapse into a single id.
		Set<Object> idSet = new HashSet<>();
		for (ListSelectedRow row : rows) {
			Object primaryKeyValue = row.getPrimaryKeyValue();
			idSet.add(primaryKeyValue);
		}
		IPageCache pageCache = getPageCache();
		// 需要升级清单的标段IDS
		StringBuffer needUpdateIdBuffer = new StringBuffer();
		// 需要升级清单的标段名称
		StringBuffer needUpdateNameBuffer = new StringBuffer();
		DynamicObject[] billColl = BusinessDataServiceHelper.load("rebm_biddocument_edit",
				String.join(",", "bidproject", "listentry", "listentry_listbill", "listentry_isauditsync"),
				new QFilter[] { new QFilter("id", "in", idSet) });
		for (DynamicObject bill : billColl) {
			DynamicObjectCollection listEntryColl = bill.getDynamicObjectCollection("listentry");
			if (listEntryColl.size() == 0) {
				continue;
			}
			for (DynamicObject listEntry : listEntryColl) {
				DynamicObject bidListObj = listEntry.getDynamicObject("listentry_listbill");
				if (null == bidListObj) {
					continue;
				}
				// Entries marked as audit-synced are never offered an upgrade.
				boolean isauditsync = listEntry.getBoolean("listentry_isauditsync");
				if (isauditsync) {
					continue;
				}
				boolean islatestversion = bidListObj.getBoolean("islatestversion");
				if (!islatestversion) {
					DynamicObject bidProject = bill.getDynamicObject("bidproject");
					// Ids are joined with '_' and names with a full-width comma, with no separator
					// before the first: outdated documents 101 and 205 under projects A and B give
					// '101_205' and 'A，B'.
					if (needUpdateIdBuffer.length() == 0) {
						needUpdateIdBuffer.append(bill.getPkValue().toString());
						needUpdateNameBuffer.append(bidProject.get("name"));
					} else {
						needUpdateIdBuffer.append("_").append(bill.getPkValue().toString());
						needUpdateNameBuffer.append("，").append(bidProject.get("name"));
					}
					// One outdated entry is enough to flag a document, so the loop stops here and
					// each document is listed at most once.
					break;
				}
			}
		}
		// The id string is cached only when something needs an upgrade; updateNewVerBidList reads
		// it back after the replayed submit.
		if (needUpdateIdBuffer.length() != 0) {
			pageCache.put(NEED_UPDATE_ID, needUpdateIdBuffer.toString());
		}
		return needUpdateNameBuffer;
	}

	/**
	 * 消息提醒触发事件
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals(UPDATE_BID_LIST, messageBoxClosedEvent.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				getPageCache().put(NEED_UPDATE, NEED_UPDATE);
			}
			getPageCache().put(HAS_CHECKED, HAS_CHECKED);
			getView().invokeOperation("submit");
		}
	}

	/**
	 * 标段提交完成，升级清单到最新的版本
	 *
	 * @param successPkIds
	 */
	protected void updateNewVerBidList(List<Object> successPkIds) {
		// When no key was submitted successfully, nothing is upgraded.
		if (null == successPkIds || successPkIds.size() == 0) {
			return;
		}
		Set<String> successIdSet = new HashSet<>();
		for (Object successId : successPkIds) {
			// Keys are compared as strings because the cached ids come back from splitting a
			// string.
			successIdSet.add(successId.toString());
		}
		String needUpdateIdStr = getPageCache().get(NEED_UPDATE_ID);
		if (StringUtils.isBlank(needUpdateIdStr)) {
			return;
		}
		String[] needUpdateIdArray = needUpdateIdStr.split("_");
		Set<Object> updateIdSet = new HashSet<>();
		for (String updateId : needUpdateIdArray) {
			// Only documents that were both flagged and submitted successfully are upgraded: with
			// '101_205' cached and only 101 succeeding, the set is {101}.
			if (successIdSet.contains(updateId)) {
				updateIdSet.add(Long.valueOf(updateId));
			}
		}
		if (updateIdSet.isEmpty()) {
			return;
		}
		// The section name is loaded as well because updateBidListVer reads it for each entry.
		DynamicObject[] billColl = BusinessDataServiceHelper.load("rebm_biddocument_edit",
				String.join(",", "bidproject", "listentry", "listentry_sectionname", "listentry_listbill", "listentry_isauditsync"),
				new QFilter[] { new QFilter("id", "in", updateIdSet) });
		if (billColl.length > 0) {
			for (DynamicObject bill : billColl) {
				// 单据清单分录
				DynamicObjectCollection bidListEntrys = bill.getDynamicObjectCollection("listentry");
				// Entries are changed in place on the loaded documents, which are then saved
				// together.
				updateBidListVer(bidListEntrys);
			}
		}
		// Persists the loaded documents with their replaced bid-list references.
		SaveServiceHelper.save(billColl);
	}

	/**
	 * 升级单据清单分录为最新的版本
	 * 
	 * @param bidListEntrys 单据清单分录集合
	 */
	protected void updateBidListVer(DynamicObjectCollection bidListEntrys) {
		// The map is keyed by the base version id of each outdated entry that is not audit-synced,
		// and those keys drive the query for the latest versions.
		Map<Long, String> bidListMap = new HashMap<>();
		for (DynamicObject entry : bidListEntrys) {
			DynamicObject bidListObj = entry.getDynamicObject("listentry_listbill");
			if (null == bidListObj) {
				continue;
			}
			if (entry.getBoolean("listentry_isauditsync")) {
				continue;
			}
			boolean islatestversion = bidListObj.getBoolean("islatestversion");
			if (!islatestversion) {
				Long baseVerId = bidListObj.getLong("baseversionid");
				// A base version id of 0 marks a bid list that is itself the base, so its own
				// primary key is used: bill 7 with base 0 and bill 9 with base 7 both map to key
				// 7.
				if (baseVerId == 0) {
					baseVerId = (Long) bidListObj.getPkValue();
				}
				bidListMap.put(baseVerId, entry.getString("listentry_sectionname"));
			}
		}
		// With no outdated entries there is no query and no change.
		if (bidListMap.isEmpty()) {
			return;
		}
		Map<Long, Object> sectionMap = new HashMap<>();
		// Only bid lists marked as latest whose base version id is among the collected keys are
		// fetched.
		DynamicObject[] bidListBillColl = BusinessDataServiceHelper.load("relis_bidlist_f7",
				String.join(",", "id", "baseversionid"),
				new QFilter[] { new QFilter("islatestversion", "=", true),
						new QFilter("baseversionid", "in", bidListMap.keySet()) });
		// Latest versions are keyed by base version id, which links them back to the entries.
		for (DynamicObject bidListBill : bidListBillColl) {
			sectionMap.put(bidListBill.getLong("baseversionid"), bidListBill);
		}
		for (DynamicObject listEntry : bidListEntrys) {
			DynamicObject bidListBill = listEntry.getDynamicObject("listentry_listbill");
			if (null == bidListBill) {
				continue;
			}
			boolean islatestversion = bidListBill.getBoolean("islatestversion");
			if (!islatestversion && !listEntry.getBoolean("listentry_isauditsync")) {
				// Each outdated entry takes the latest version found for its base version; with none
				// found it keeps its bill.
				Long baseVerId = bidListBill.getLong("baseversionid");
				// The key is resolved with the same rule that 0 means the bill's own id, so it
				// matches the keys built above.
				Object latestBill = sectionMap.get(baseVerId == 0 ? (Long) bidListBill.getPkValue() : baseVerId);
				listEntry.set("listentry_listbill", latestBill != null ? latestBill : bidListBill);
			} else {
				// Entries that are already up to date or audit-synced are set to the bill they
				// already hold.
				listEntry.set("listentry_listbill", bidListBill);
			}
		}
	}
}
