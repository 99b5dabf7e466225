/*
 * Republishes a bid confirmation bill's bill-of-quantities entries and notifies suppliers about
 * them. After the operation's transaction, each bill's list entries are first copied, section by
 * section, onto the matching bidder intent records (resp_mytender) of the same bid project. Then,
 * only for bills whose source is "republish", a message is sent for each list bill to the users
 * linked to that section's eligible suppliers. The message path runs in order: needSendMsgUser,
 * getNeedSendSupplierId, getBizPartner, sendMsgBySection and then sendMessgeToUser.
 */
package kd.repc.npbm.opplugin.bill.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * @description 投标确认单重新发布操作插件
 */
public class RePubLishBillConfirmPublishOpPlugin extends AbstractOperationServicePlugIn {
	
	
	/**
	 * 清单附件字段
	 */
	protected static final String LISTENTRY_ATTCHMENT = "fbasedataid";
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the bill fields that the handlers below read, so that the operation loads them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidproject");
        fieldKeys.add("supplierentry");
        fieldKeys.add("source");
        fieldKeys.add("sectionname");
        fieldKeys.add("supplier");
        fieldKeys.add("listentry");
        fieldKeys.add("listentry_listbill");
        fieldKeys.add("listentry_sectionname");
        fieldKeys.add("listentry_isauditsync");
        fieldKeys.add("listentry_resume");
        fieldKeys.add("listentry_description");
        fieldKeys.add("tenderstatus");
        fieldKeys.add("invalidflag");
        fieldKeys.add("tenderstrategy");
    }
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// The list sync always runs before any message is sent, so suppliers are notified only
		// after their intent records hold the new list entries.
		for (DynamicObject model : dataEntities) {
			//处理清单
			handlerTenderBillListEntrys(model);
			String source = model.getString("source");
			if("republish".equals(source)){
				this.sendMessage(model);
			}
		}
	}
	
	
	/**
	  * 方法描述：把投标确认单的清单分录按供应商所在标段同步到投标意向书的清单分录中
	  * @param model 投标确认单动态实体对象
	 */
	protected void handlerTenderBillListEntrys(DynamicObject model) {
		//获取投标确认单中的清单信息
		DynamicObjectCollection listEntryColl = model.getDynamicObjectCollection("listentry");
		// With no list entries there is nothing to copy, and the intent records are left
		// untouched.
		if(listEntryColl.size() == 0 ){
			return;
		}
		
		DynamicObjectCollection sectionEntryColl = model.getDynamicObjectCollection("bidsection");
		if(sectionEntryColl.size() == 0){
			return;
		}
		
		//把清单分录放到以标段名为key的Map中
		Map<String, DynamicObject> sectionListBillMap = new HashMap<String, DynamicObject>();
		//按标段名和清单进行分组
		for (DynamicObject listEntry : listEntryColl) {
			String sectionName = listEntry.getString("listentry_sectionname");
			sectionListBillMap.put(sectionName, listEntry);
		}
		//key为供应商ID，值为该供应商所在标段的清单分录集合
		Map<Long,List<DynamicObject>>  supplierSectionMap = new HashMap<Long, List<DynamicObject>>();

		// For example, list entries for sections A and B, with section A holding suppliers 1 and 2
		// and section B holding supplier 2, give supplier 1 → [A entry] and supplier 2 → [A entry,
		// B entry].
		for (DynamicObject sectionEntry : sectionEntryColl) {
			String sectionName = sectionEntry.getString("sectionname");//获取标段名
			//通过标段名，获取清单
			DynamicObject listBill = sectionListBillMap.get(sectionName);
			// A section with no list entry of the same name adds nothing for its suppliers.
			if(null == listBill) continue;
			//根据标段信息找到供应商信息
			DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierEntry : supplierEntryColl) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");//供应商
				Long supplierId = (Long)supplier.getPkValue();
				List<DynamicObject> list = supplierSectionMap.get(supplierId);
				if(null == list){
					list = new ArrayList<DynamicObject>();
					supplierSectionMap.put(supplierId, list);
				}
				list.add(listBill);
			}
		}
		
		//如果相应的Map为空，则返回不进行同步操作
		if(supplierSectionMap.isEmpty()){
			return;
		}
		
		//获取投标意向书信息同步
		DynamicObject bidProject = model.getDynamicObject("bidproject");
		// Loads only the intent records of this bid project whose tender status is pretendered,
		// invited or applied.
		DynamicObject[] myTenderArr = BusinessDataServiceHelper.load("resp_mytender", String.join(",", "supplier","listentry","listentry_sectionname",
				"listentry_listbill","listentry_resume","listentry_description"),
				new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
						new QFilter("tenderstatus", "in", new String[] { MyTenderStatus.PRETENDERED.getValue(),
								MyTenderStatus.INVITED.getValue(), MyTenderStatus.APPLIED.getValue() }) });
		
		//对投标意向书中的分录同步到对应的标段中
		for (DynamicObject myTenderBill : myTenderArr) {
			DynamicObjectCollection tenderListEntryColl = myTenderBill.getDynamicObjectCollection("listentry");
			//先清空这个分录
			tenderListEntryColl.clear();
			
			DynamicObject supplier = myTenderBill.getDynamicObject("supplier");
			Long supplierId = (Long)supplier.getPkValue();
			List<DynamicObject> billList = supplierSectionMap.get(supplierId);
			if(null == billList) continue;
			//把这个供应商所有其指定的标段的清单分录都添加到投标意向书分录中
			for (DynamicObject listBillEntry : billList) {
				DynamicObject tenderListEntry = tenderListEntryColl.addNew();
				//标段名
				tenderListEntry.set("listentry_sectionname", listBillEntry.get("listentry_sectionname"));
				//清单
				tenderListEntry.set("listentry_listbill", listBillEntry.get("listentry_listbill"));
				tenderListEntry.set("listentry_resume", listBillEntry.get("listentry_resume"));
				//附件处理
				DynamicObjectCollection newListDesColl = tenderListEntry.getDynamicObjectCollection("listentry_description");
				DynamicObjectCollection decriptionColl = listBillEntry
						.getDynamicObjectCollection("listentry_description");
				// Each attachment row copies only the base-data reference, so the old and new rows
				// point to the same attachment records.
				for (DynamicObject listDesObj : decriptionColl) {
					DynamicObject newListDesObj = newListDesColl.addNew();
					newListDesObj.set("fbasedataid", listDesObj.get("fbasedataid"));
				}
			}
		}
		// All loaded records are saved in one call, including those that were only cleared.
		SaveServiceHelper.save(myTenderArr);
	}
    
    protected void sendMessage(DynamicObject dataEntity) {
    	DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
    	Set<Long> receiverId = new HashSet<Long>();
    	//如果分录为空，直接结束
    	DynamicObjectCollection listentry = dataEntity.getDynamicObjectCollection("listentry");
    	// With no list entries there is no list bill to reference, so no message is sent.
    	if(listentry.size() == 0 ){
    		return;
    	}
    	// Passes null for the supplier set and a non-null receiver set, so getNeedSendSupplierId
    	// collects user IDs into receiverId.
    	needSendMsgUser(dataEntity, bidProject, null, receiverId, listentry);
    }
    
	protected void needSendMsgUser(DynamicObject dataEntity, DynamicObject bidProject, Set<Long> needSendMsgSuppliers,
			Set<Long> receiverId, DynamicObjectCollection listentry) {
		//获取所有标段
		DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
		DynamicObjectCollection sectionEntryRow = null;
		// 标段分录为空时，根据发布单获取标段分录
		if (sectionEntryColl.size() == 0) {
			// When the bill has no section rows of its own, they are read from the npbm_bidpublish
			// record with the same primary key, and nothing is sent if that record does not exist.
			DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
					"npbm_bidpublish");
			if(bidopen == null) {
				return;
			}
			 sectionEntryRow = bidopen.getDynamicObjectCollection("bidsection");
		}
		sectionEntryRow = sectionEntryColl.size() == 0 ? sectionEntryRow : sectionEntryColl;
		for (DynamicObject sectionRow : sectionEntryRow) {
			if(receiverId != null) {
				// The receiver set is emptied for each section, so each section's messages reach
				// only that section's users.
				receiverId.clear();
			}
			//发布标段名字
			String sectionname = sectionRow.getString("sectionname");
			//获取标段下的所有供应商
			DynamicObjectCollection supplierEntry = sectionRow.getDynamicObjectCollection("supplierentry");
			if (supplierEntry.size() == 0) {
				continue;
			}
			getNeedSendSupplierId(needSendMsgSuppliers, receiverId, supplierEntry);
			//如果投标标段对应的信息，那么发送消息
			if(receiverId != null && receiverId.size() > 0) {
				sendMsgBySection(bidProject, receiverId, listentry, sectionname);
			}
		}
	}

	protected void getNeedSendSupplierId(Set<Long> needSendMsgSuppliers, Set<Long> receiverId,
			DynamicObjectCollection supplierEntry) {
		for(DynamicObject supplierEntryRow: supplierEntry) {
			String tenderstatus = supplierEntryRow.getString("tenderstatus");
			String invalidflag = supplierEntryRow.getString("invalidflag");
			String tenderstrategy = supplierEntryRow.getString("tenderstrategy");
			// Skips suppliers that have not tendered, are flagged invalid with "1", or use the
			// UNNEEDBID strategy. Every other supplier is resolved to a user through its official
			// supplier record and business partner.
			if ("UNTENDERED".equals(tenderstatus) || "1".equals(invalidflag)|| "UNNEEDBID".equals(tenderstrategy)) {

			} else {
				DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
				Object pkValue = supplier.getPkValue();
				DynamicObject officalSupplier = BusinessDataServiceHelper.loadSingle(pkValue,
						"resm_official_supplier", "bizpartner");
				if(officalSupplier == null) {
					// A supplier with no official supplier record, or with no linked user, is
					// skipped without stopping the loop.
					continue;
				}
				//对应供应商用户ID
				Long userId = getBizPartner(officalSupplier);
				if(userId == null) {
					continue;
				}
				if(receiverId != null) {
					receiverId.add(userId);
				}else {
					needSendMsgSuppliers.add(userId);
				}
			}
		}
	}

	protected Long getBizPartner(DynamicObject officalSupplier) {
		DynamicObject bizpartner = officalSupplier.getDynamicObject("bizpartner");
		Object bizpartnerId = bizpartner.getPkValue();
		// Finds the business-partner user row for the partner and returns its user's ID, or null
		// when either the row or its user is missing.
		DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,user",
				new QFilter[] { new QFilter("bizpartner", "=", bizpartnerId)});
		if(user == null || user.getDynamicObject("user") == null) {
			return null;
		}
		return (Long) user.getDynamicObject("user").get("id");
	}
	
	protected void sendMsgBySection(DynamicObject bidProject, Set<Long> receiverId, DynamicObjectCollection listentry, String sectionname) {
		// Copies the set into a list, so the next section's clear of receiverId does not empty the
		// recipients passed here.
		List<Long> receiverIds = new ArrayList<>(receiverId);
		// 对标段对应的清单发送消息
		for (DynamicObject listentryRow : listentry) {
			//清单标段名字
			String listSectionName = listentryRow.getString("listentry_sectionname");
			// Sends one message for each list entry in this section, with the list bill's ID as
			// the business data ID.
			if (listSectionName.equals(sectionname)) {
				Long listbillId = (Long) listentryRow.getDynamicObject("listentry_listbill").getPkValue();
				sendMessgeToUser(bidProject, receiverIds,listbillId);
			}
		}
	}
	
	protected void sendMessgeToUser(DynamicObject bidProject, List<Long> receiveUserIds, Long listbillId) {
		MessageInfo messageInfo = new MessageInfo();
		// 消息类型
		messageInfo.setType("message");
		// 发送人ID
		messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
		// 设置发送人名字
		messageInfo.setSenderName(RequestContext.get().getUserName());
		// 接收人id
		messageInfo.setUserIds(receiveUserIds);
		// 业务单据ID
		messageInfo.setBizDataId(listbillId);
		// 业务单据标识
		messageInfo.setEntityNumber("relis_bidlistbill_view");
		// 消息标题
		messageInfo.setTitle("招标清单更新");
		String content = bidProject.getString("name") + "已重新发布招标清单，请及时下载最新版本并进行报价，原报价清单无法上传。";
		// 设置消息体
		messageInfo.setContent(content);
		// 设置消息来源
		messageInfo.setMessageTag(new LocaleString("智能清单"));
		// 获取系统地址
		String contentUrl = System.getProperty("domain.contextUrl");
		//获取租户（作用：链接成功跳转到标段清单单据界面）
		String tenantCode = RequestContext.get().getTenantCode();
		// Fills the tenant code into the system's context URL and appends the list bill form and
		// ID. For example, list bill 1001 gives "<url>?formId=relis_bidlistbill_view&pkId=1001".
		contentUrl = contentUrl.replace("{tenantCode}", tenantCode);
		contentUrl = contentUrl + "?formId=relis_bidlistbill_view";
		contentUrl = contentUrl + "&pkId=" + listbillId;
		messageInfo.setContentUrl(contentUrl);
		// 发送消息
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
}
