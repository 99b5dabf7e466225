/*
 * When a bid project is unaudited or invalidated, every bid list bill that references it is
 * detached by clearing its bidproject and sectionname, and all of them are saved together. The
 * bills are then grouped by version family, so a revision falls under its base version's id and a
 * base bill under its own id. Each group produces one platform message to the distinct handlers of
 * its bills, and the message links to the group's base-version bill.
 */
package kd.repc.npbm.opplugin.bill.bidproject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class ReBidProjectBillUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys are loaded for the project entities that this plugin receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("isenablelist");
        fieldKeys.add("isrequiredlist");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // Any other operation key leaves the linked bills unchanged and sends no message.
        if ("unaudit".equals(operationKey)
                || "invalid".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject model : dataEntities) {
                handleRefBidList(operationKey, model);
            }
        }
    }

    protected void handleRefBidList(String operationKey, DynamicObject model){
        // handler and baseversionid are loaded as well because the recipients and the grouping
        // below depend on them.
        DynamicObject[] bidListBillColl = BusinessDataServiceHelper.load("relis_bidlistbill", String.join(",",
                "id", "billname", "sectionname", "handler", "bidproject", "baseversionid"), new QFilter[] {
                new QFilter("bidproject", "=", model.getPkValue())
        });
        if(bidListBillColl.length == 0) return;

        Map<Long, List<DynamicObject>> bidListMap = new HashMap<>();
        for (DynamicObject bidListBill : bidListBillColl) {
            // Only bidproject and sectionname are cleared, so the grouping and handler lookups
            // below still read intact values.
            bidListBill.set("bidproject", null);
            bidListBill.set("sectionname", null);

            Long bidListId = (Long) bidListBill.getPkValue();
            Long baseVersionId = bidListBill.getLong("baseversionid");

            // Example: a base bill with id 100 and baseversionid 0, plus a revision 101 with
            // baseversionid 100, both land under key 100 and produce a single message.
            if(baseVersionId != 0){//当前为修订版本,归入基准版本
                bidListId = baseVersionId;
            }

            List<DynamicObject> list = bidListMap.get(bidListId);
            if(null == list){
                list = new ArrayList<>();
                bidListMap.put(bidListId, list);
            }

            list.add(bidListBill);
        }
        // All detached bills are saved in one call before any message is sent.
        SaveServiceHelper.save(bidListBillColl);

        for (Long listBillId : bidListMap.keySet()) {
            List<DynamicObject> billList = bidListMap.get(listBillId);
            List<Long> receiveUserIds = new ArrayList<>();
            DynamicObject baseVerObj = null;
            for (DynamicObject bidListObj : billList) {
                DynamicObject handler = bidListObj.getDynamicObject("handler");
                if(null != handler){
                    // The contains check adds each handler only once per group, even when the base
                    // bill and its revisions share a handler.
                    if(!receiveUserIds.contains((Long) handler.getPkValue())) {
                        receiveUserIds.add((Long) handler.getPkValue());
                    }
                }

                // baseVerObj ends up as the last group member whose baseversionid is 0, and that
                // bill is the one the message points to.
                if(0L == bidListObj.getLong("baseversionid")){ //基准版本
                    baseVerObj = bidListObj;
                }
            }

            sendMessgeToUser(operationKey, baseVerObj, model, receiveUserIds);
        }
    }

    protected void sendMessgeToUser(String operationKey, DynamicObject bidList, DynamicObject bidProject, List<Long> receiveUserIds){
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");

        // The sender is the user of the current request, and its string id is parsed to a long.
        messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
        messageInfo.setSenderName(RequestContext.get().getUserName());

        messageInfo.setUserIds(receiveUserIds);
        // The business data id and the pkId in the URL both use the base-version bill, so the
        // message opens that bill.
        messageInfo.setBizDataId((Long) bidList.getPkValue());
        messageInfo.setEntityNumber("relis_bidlistbill");
        messageInfo.setOperation(operationKey);
        messageInfo.setTitle("招标立项信息回撤");

        String content ="智能清单中" + bidList.getString("billname") + "及其修订版本，招标立项信息已撤回，请重新关联招标立项。";
        messageInfo.setContent(content);

        messageInfo.setMessageTag(new LocaleString("智能清单"));
        // The "{tenantCode}" placeholder in the domain.contextUrl system property is replaced with
        // the current tenant code. A formId and pkId query for the bid list bill is then appended.
        String contentUrl = System.getProperty("domain.contextUrl");
        String tenantCode = RequestContext.get().getTenantCode();
        contentUrl=contentUrl.replace("{tenantCode}",tenantCode);
        contentUrl+= "?formId=relis_bidlistbill";
        contentUrl+= "&pkId="+bidList.getPkValue().toString();
        messageInfo.setContentUrl(contentUrl);

        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

}
