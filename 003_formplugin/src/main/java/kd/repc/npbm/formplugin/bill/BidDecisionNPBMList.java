/*
 * Adds a list-level signing flow for bid decisions. The listsign operation checks that exactly one
 * row is selected and loads that decision. Audited or partly signed decisions are then either
 * signed directly (strategic sourcing) or routed by the integratetactics system parameter to one
 * of two modal forms. The decision id is kept in the page cache, so that when the contract-push
 * form returns, its per-section supplier results can be written back into the section and bill
 * sign statuses.
 */
package kd.repc.npbm.formplugin.bill;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.ressm.business.bill.IBidStrategicAgreementService;
import kd.repc.ressm.business.bill.serviceImpl.BidStrategicAgreementServiceImpl;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.BidDecisionListUI;

/**
 * @description: 定标单-NPBM扩展list
 */
public class BidDecisionNPBMList extends BidDecisionListUI {

    /**
     * 列表签约操作标识
     */
    private static final String SIGN = "listsign";

    /**
     * Key for the page cache entry written in openSignEditPage and read in closedCallBack, and
     * also the name of the custom parameter passed to the confirmation form.
     */
    private static final String DECISIONID = "decisionId";
    /**
     * Used only in the strategic sourcing branch, to mark the decision signed and to record its
     * agreement status.
     */
    private IBidDecisionService service = new BidDecisionServiceImpl();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent runs first for every operation. The checks below apply only to the listsign
        // key.
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        if (SIGN.equals(operateKey)) {
            //取列表选中行
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            int size = listSelectedData.size();
            // Exactly one selected row is required. With two or more rows, or none, a tip is shown
            // and the signing page is not opened.
            if (size > 1) {
                this.getView().showTipNotification("仅支持选择一个定标单进行操作。");
            } else if (size == 0){
                this.getView().showTipNotification("请选择一条操作数据。");
            } else {
                openSignEditPage();
            }
        }
    }

    /**
     * Uses the view's current selected row and loads only billstatus and bidproject of that
     * decision.
     */
    protected void openSignEditPage() {

        //获取列表选中行数据
        ListSelectedRow row = ((IListView)this.getView()).getCurrentSelectedRowInfo();
        String selectProperties = String.join(",", new String[] {"billstatus", "bidproject"});
        DynamicObject decision = BusinessDataServiceHelper.loadSingle("npbm_decision", selectProperties,
                new QFilter[] {new QFilter("id", "=", row.getPrimaryKeyValue())});
        if (decision == null) {
            getView()
                    .showTipNotification("您要查询的数据不存在，可能已被其他人删除。");
            return;}

        // Cached before the status check so that closedCallBack can reload this decision when the
        // confirmation form closes. It is overwritten on each signing attempt.
        getPageCache().put(DECISIONID, decision.getPkValue().toString());

        /**
         * 定标单状态：未签约、部分标段未签约的可以重新签约；
         * 已签约的已经签约，再签约会存在问题
         */
        String billStatus = decision.getString("billstatus");
        if (BillStatusEnum.AUDITED.getVal().equals(billStatus) || BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)) {

            //定标单所属招标项目
            DynamicObject project = decision.getDynamicObject("bidproject");
            // Without a bid project nothing further happens and no message is shown.
            if (project != null) {
                String purModel = project.getString("purmodel");
                // Strategic sourcing opens no form. The decision is marked signed, an agreement is
                // created from the project, and the agreement flag is saved, in that order.
                if (PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
                    //直接签约
                    service.saveBillStatus(decision.getPkValue(), BillStatusEnum.SIGNED);
                    //生成战略协议单
                    IBidStrategicAgreementService strategicAgreementService = new BidStrategicAgreementServiceImpl();
                    strategicAgreementService.createByBidDecision(project);
                    //更新定标单
                    service.saveIsSignagreementStatus(decision.getPkValue());
                    this.getView().showSuccessNotification("签约成功。");
                } else {
                    //非战略寻源：按集成方案处理
                    Object systemParameterValue = SystemParamHelper.getSystemParameterValue("rebm", null, "integratetactics");
                    // The parameter value is compared with the string "2". Any other value,
                    // including null or a non-string, opens the contract upload form, while "2"
                    // opens the purchase project form.
                    if (!"2".equals(systemParameterValue)) {
                        //判断集成方案
                        openSignInfoPage(decision);
                    } else {
                        //判断集成方案
                        belongProjectEdit(project, decision);
                    }
                }
            }
        } else {
            this.getView().showTipNotification("仅针对未签约或部分标段未签约的定标单进行签约操作。");
        }
    }

    /**
    *@description 签约确认-上传合同
    */
    protected void openSignInfoPage(DynamicObject decision) {
        // Opens the confirmation form modally with the decision id. Its return data is handled in
        // closedCallBack under the othersign action id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("rebm_confirmsigninfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(DECISIONID, decision.getPkValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "othersign"));
        this.getView().showForm(formShowParameter);
    }

    /**
    *@description  获取所属采购项目/单独
    */
    protected void belongProjectEdit(DynamicObject project, DynamicObject decision) {
        // The project's multi-section flag selects the multi-section form, otherwise the
        // single-section form is used. The flag is also passed on as a parameter.
        boolean enableMultiSection = project.getBoolean("enablemultisection");
        String formId = "npbm_belongsingleproject";
        if (enableMultiSection) {
            formId = "npbm_belongmultiproject";
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bidProjectId", project.getPkValue());
        showParameter.setCustomParam("enableMultiSection", Boolean.valueOf(enableMultiSection));
        showParameter.setCustomParam("bidDecisionId", decision.getPkValue());
        // The sign action id is not checked in this class's closedCallBack, so only
        // super.closedCallBack sees it.
        showParameter.setCloseCallBack(new CloseCallBack(this, "sign"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Return data is expected as a map holding callbackStatus. On failure it also holds
        // errorMessage; on success it holds section-name-to-supplier-id entries.
        if ("othersign".equals(closedCallBackEvent.getActionId())) {
            Map<Object, Object> rd = (Map)closedCallBackEvent.getReturnData();
            if (rd != null) {
                String status = rd.get("callbackStatus").toString();

                //推送成功，根据返回的成交供应商去标记是否签约
                if ("success".equals(status)) {

                    this.getView().showSuccessNotification("合同推送成功。");

                    // The id comes from the page cache set by openSignEditPage. Without it, the
                    // write-back is skipped after the success message.
                    Object decisionId = getPageCache().get(DECISIONID);
                    if (decisionId == null) {return;}

                    // Reloads the decision with its sections and supplier rows so that
                    // updateSignStatus can edit and save them.
                    DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, "rebm_decision",
                            "billstatus,bidsection,sectionname,signstatus,issigned,supplierentry,supplier,issign,isrecommended");
                    //定标单标段下成交供应商标记是否签约
                    updateSignStatus(decision, rd);
                }

                if ("fail".equals(status)) {
                    String errorMsg = rd.get("errorMessage").toString();
                    this.getView().showErrorNotification("合同推送失败：" + errorMsg);
                }

            }
        }

    }

    /**
     * Writes the contract-push result back, where rd maps a section name to the supplier id that
     * signed it. Sections named in rd get their recommended supplier rows reconciled and a new
     * signstatus, while sections not named keep theirs. The bill status then becomes R if any
     * section is partly signed, unsigned or blank, otherwise S, and the decision is saved.
     */
    protected void updateSignStatus(DynamicObject decision, Map<Object, Object> rd) {
        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");

        // 标段签约状态
        Set<String> sectionSign = new HashSet<>();

        for (int i = 0; i < bidsection.size(); i++) {

            DynamicObject section = (DynamicObject) bidsection.get(i);
            String sectionName = section.getString("sectionname");

            // Sections are matched by name, so two sections sharing a name would receive the same
            // supplier id.
            if (rd.get(sectionName) != null) {
                Object supplierId = rd.get(sectionName);

                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                // 供应商签约状态
                Set<Boolean> signStatus = new HashSet<>();

                for (int j = 0; j < supplierEntry.size(); j++) {
                    DynamicObject supplierEntryRow = (DynamicObject) supplierEntry.get(j);
                    boolean isrecommended = supplierEntryRow.getBoolean("isrecommended");
                    //推荐成交供应商：是标记为签约；未推荐：保持原值
                    if (isrecommended) {
                        Object supId = supplierEntryRow.getDynamicObject("supplier").getPkValue();
                        if (StringUtil.equals(supId.toString(), supplierId.toString())) {
                            //供应商签约
                            supplierEntryRow.set("issign", true);
                            signStatus.add(true);
                        } else {
                            signStatus.add(supplierEntryRow.getBoolean("issign"));
                        }
                    }

                }
                // Example: recommended rows X and Y are both unsigned and rd names X. X becomes
                // signed, Y contributes false, the set is {true, false}, and the section becomes
                // partsigned. With no recommended rows the set is empty and the section becomes
                // unsign.
                if (signStatus.contains(true) && signStatus.contains(false)) {
                    //部分签约
                    section.set("signstatus", "partsigned");
                    sectionSign.add("partsigned");
                } else if (!signStatus.contains(true)) {
                    //未签约
                    section.set("signstatus", "unsign");
                    sectionSign.add("unsign");
                } else {
                    //已签约
                    section.set("signstatus", "signed");
                    section.set("issigned", true);
                    sectionSign.add("signed");
                }
            }
            //记录标段当前签约状态
            sectionSign.add(section.getString("signstatus"));

        }
        //定标单状态修改
        if (sectionSign.contains("partsigned") || sectionSign.contains("unsign")
                || sectionSign.contains("")) {
            decision.set("billstatus", "R");
        } else {
            decision.set("billstatus", "S");
        }
        SaveServiceHelper.save(new DynamicObject[] {decision});
    }

    /**
     * Returns NPBM form ids for four form types and null for any other.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "projectprocess":
                return "npbm_projectprocess";
            case "announcement":
                return "npbm_announcement";
            case "announcement_preview":
                return "npbm_announcement_preview";
            case "annosection":
                return "npbm_annosection";
            default:
                return null;
        }
    }
}
