/*
 * Adds three things to the bid-decision edit form: tax-split recalculation on supplier rows, a
 * gated sign workflow, and the follow-up after signing. propertyChanged derives the VAT and net
 * amount from a row's tender price and tax rate. beforeDoOperation checks the bill status before
 * signing, then either signs strategic-sourcing projects directly or opens a modal chosen by the
 * integratetactics system parameter. closedCallBack handles the two modal results: "sign" copies
 * the reloaded section sign statuses and notifies suppliers, and "othersign" goes through
 * updateSignStatus. setSignBtnStatus re-reads billstatus from the database after audit and signing
 * to decide which toolbar buttons show.
 */
package kd.repc.npbm.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.ressm.business.bill.IBidStrategicAgreementService;
import kd.repc.ressm.business.bill.serviceImpl.BidStrategicAgreementServiceImpl;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.BidDecisionEditUI;

public class BidDecisionNPBMEdit extends BidDecisionEditUI{


    /**
     * One service instance per plugin instance; the strategic-sourcing sign branch uses it to
     * persist the SIGNED status and the sign-agreement flag directly.
     */
    private IBidDecisionService service = new BidDecisionServiceImpl();
    @Override
    public void propertyChanged(PropertyChangedArgs args){
        //修改：投标金额、含税还是未税联动修改
        super.propertyChanged(args);
        // Only the first entry of the change set is examined, so a batch change recalculates at
        // most one row.
        ChangeData cd = args.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        // A change that leaves the value equal stops here; a null new value does not return and
        // falls through to the recalculation.
        if(newVal!=null && newVal.equals(oldVal)){
            return;
        }
        String fieldKey = args.getProperty().getName();
        // Both source fields feed the same split, so editing either one recomputes tendervat and
        // tenderexceptvat for the supplier row that has focus.
        if (StringUtils.equals("tenderprice", fieldKey) || StringUtils.equals("tendertaxrate", fieldKey)) {
            DynamicObject bidDecision = this.getModel().getDataEntity(true);
            EntryGrid sectionEntryGrid = this.getView().getControl("bidsection");
            AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
            int sectionEntryFocusRow = sectionEntryState.getFocusRow();
            EntryGrid supplierEntryGrid = this.getView().getControl("supplierentry");
            AbstractGrid.GridState supplierEntryState = supplierEntryGrid.getEntryState();
            int supplierEntryFocusRow = supplierEntryState.getFocusRow();
            // The section row comes from the section grid's focus row, and the supplier row is
            // looked up inside that section's own supplierentry collection.
            DynamicObject sectionEntryRow = bidDecision.getDynamicObjectCollection("bidsection").get(sectionEntryFocusRow);
            // A focus row of -1 means no supplier row is selected, and then nothing is
            // recalculated.
            if(supplierEntryFocusRow>-1) {
                DynamicObject supplierEntryRow = sectionEntryRow.getDynamicObjectCollection("supplierentry").get(supplierEntryFocusRow);
                BigDecimal tenderprice = supplierEntryRow.getBigDecimal("tenderprice");
                BigDecimal tendertaxrate = supplierEntryRow.getBigDecimal("tendertaxrate");
                // The stored rate is a percentage, so 13 becomes 0.13 before use.
                tendertaxrate = tendertaxrate.divide(new BigDecimal("100"));
                BigDecimal tax = BigDecimal.ZERO;
                BigDecimal notTaxTenderPrice = BigDecimal.ZERO;
                // The price is treated as tax-inclusive. For example, price 113 and rate 13 give
                // 113 × 0.13 / 1.13 = 13.00 tax (rounded half-up to 2 places) and a net of 113 −
                // 13.00 = 100.00.
                if ((tendertaxrate.compareTo(BigDecimal.ZERO) > 0) && (tenderprice.compareTo(BigDecimal.ZERO) > 0)) {
                    BigDecimal multiplyNumber = tenderprice.multiply(tendertaxrate);
                    BigDecimal addNumbner = tendertaxrate.add(new BigDecimal(1));
                    tax = multiplyNumber.divide(addNumbner, 2, BigDecimal.ROUND_HALF_UP);
                    notTaxTenderPrice = tenderprice.subtract(tax);
                    this.getModel().setValue("tendervat", tax, supplierEntryFocusRow);
                    this.getModel().setValue("tenderexceptvat", notTaxTenderPrice, supplierEntryFocusRow);
                    getView().updateView("supplierentry");
                } else if (tendertaxrate.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("tendervat", BigDecimal.ZERO, supplierEntryFocusRow);
                    this.getModel().setValue("tenderexceptvat", tenderprice, supplierEntryFocusRow);
                    getView().updateView("supplierentry");
                }
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate operate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "sign" operation is intercepted here; every other operation goes through to the
        // base class checks alone.
        if (StringUtils.equals(operateKey, "sign")) {
            String value = (String) this.getModel().getValue("billstatus");
            // Signing requires the loaded status to be audited or partly signed; any other status
            // cancels the operation with a tip.
            if (!BillStatusEnum.AUDITED.getVal().equals(value) && !BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
                this.getView().showTipNotification("该单据的数据状态非审核或者部分签约状态，不允许签约。");
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            // Without a bid project nothing further happens here and the operation is not
            // cancelled.
            if (project != null) {
                String purModel = project.getString("purmodel");
                // Strategic-sourcing projects sign at once without a dialog: save the SIGNED
                // status, create the strategic agreement from the project, mark the agreement
                // flag, then notify.
                if (PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
                    this.service.saveBillStatus(this.getModel().getDataEntity().getPkValue(), BillStatusEnum.SIGNED);
                    IBidStrategicAgreementService strategicAgreementService = new BidStrategicAgreementServiceImpl();
                    strategicAgreementService.createByBidDecision(project);
                    this.service.saveIsSignagreementStatus(this.getModel().getDataEntity().getPkValue());
                    this.getView().showSuccessNotification("签约成功。");
                } else {
                    // A missing parameter value is not "2", so it opens the sign-info page. Only
                    // "2" routes to the manual project-association dialog, whose form depends on
                    // multi-section mode.
                    Object systemParameterValue = SystemParamHelper.getSystemParameterValue("rebm", (Object)null, "integratetactics");
                    if (!"2".equals(systemParameterValue)) {
                        this.openSignInfoPage();
                    } else {
                        this.belongProjectEdit(project);
                    }
                }
            }
        }
    }

    /**
     * Opens the sign-info form modally with the decision id; its result comes back to
     * closedCallBack under action id "othersign".
     */
    protected void openSignInfoPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("rebm_confirmsigninfo");

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("decisionId", getModel().getDataEntity().getPkValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "othersign"));
        this.getView().showForm(formShowParameter);
    }
    //手动关联项目单据
    protected void belongProjectEdit(DynamicObject project) {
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
        showParameter.setCustomParam("enableMultiSection", enableMultiSection);
        showParameter.setCustomParam("bidDecisionId", getModel().getDataEntity().getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "sign"));
        this.getView().showForm(showParameter);
    }

    /**
     * 根据当前界面状态，动态显示签约按钮
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Like the sign check, a parameter that is not set is treated as any value other than
        // "2".
        String systemParameterValue = String.valueOf(SystemParamHelper.getSystemParameterValue("rebm", (Object)null, "integratetactics"));
        DynamicObject bidDecision = this.getModel().getDataEntity();
        // After audit the sign button state is refreshed from the saved status. When
        // integratetactics is "2", the easaudit operation also runs on the decision under the
        // npbm_decision form.
        if (StringUtils.equals(operate.getOperateKey(), "audit")) {
            this.setSignBtnStatus();
            if (StringUtils.equals("2", systemParameterValue)) {
                OperationServiceHelper.executeOperate("easaudit", "npbm_decision", new DynamicObject[]{bidDecision}, OperateOption.create());
            }
        } else if (StringUtils.equals(operate.getOperateKey(), "unaudit") && StringUtils.equals("2", systemParameterValue)) {
            OperationServiceHelper.executeOperate("easunaudit", "npbm_decision", new DynamicObject[]{bidDecision}, OperateOption.create());
        }
        // This mirrors the direct sign path in beforeDoOperation: for strategic-sourcing projects
        // the audit, unaudit and sign buttons are hidden and the signstatus field is shown.
        if (StringUtils.equals(operate.getOperateKey(),"sign")){
            DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project != null) {
                String purModel = project.getString("purmodel");
                if (PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
                    getView().setVisible(false, new String[]{"bar_audit","bar_unaudit","sign"});
                    getView().setVisible(true,new String[]{"signstatus"});
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "sign" is the action id of the project-association dialog; its return map's "success"
        // entry is either signSuccess or signFailed.
        if("sign".equals(actionId)){
            Map<String,String> rd = (Map<String, String>) closedCallBackEvent.getReturnData();
            if(rd!=null && "signSuccess".equals(rd.get("success"))){
                this.getView().showSuccessNotification("合同推送成功。");
                Object id = getModel().getDataEntity().getPkValue();
                // The decision is reloaded from the database so the sign statuses written by the
                // dialog can be read.
                DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, "bid_decision");
                // Collectors.toMap rejects null values and duplicate keys, so every reloaded
                // section needs a non-null signstatus and a distinct id.
                Map<Object, String> signDetail4Section = (Map)decision.getDynamicObjectCollection("bidsection").stream().collect(Collectors.toMap((t) -> {
                    return t.getPkValue();
                }, (t) -> {
                    return t.getString("signstatus");
                }));
                // The in-form section rows are matched to the reloaded ones by primary key, not by
                // position, so rows without an id or missing from the database are skipped.
                DynamicObjectCollection doc = getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject section = (DynamicObject) doc.get(i);
                    Object id4Section = section.getPkValue();
                    if (id4Section != null && signDetail4Section.containsKey(id4Section)) {
                        String signStatus = (String) signDetail4Section.get(id4Section);
                        // The status is written into the model at the row index i of the form's
                        // section collection, which is the same loop index used to read the row.
                        getModel().setValue("signstatus", signStatus, i);
                        DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
                        // One notification run per matched section, addressed to that section's
                        // recommended suppliers.
                        this.sendMessage(decision, section.getString("sectionname"), supplierColl);
                    }
                }
                // On success the in-form bill status is set to "S", whatever the individual
                // section statuses are.
                getModel().setValue("billstatus", "S");
            } else if(rd!=null && "signFailed".equals(rd.get("success"))){
                this.getView().showErrorNotification("合同推送失败。");
            }
            // Runs after both success and failure, re-reading billstatus from the database to
            // decide which buttons stay visible.
            setSignBtnStatus();
        }else if("othersign".equals(actionId)){
            Map<Object, Object> rd = (Map<Object, Object>) closedCallBackEvent.getReturnData();
            if(rd!=null){
                String status = rd.get("callbackStatus").toString();
                if("success".equals(status)) {
                    this.getView().showSuccessNotification("合同推送成功。");
                    Object decisionId = getModel().getDataEntity().getPkValue();
                    // Only the fields updateSignStatus reads and writes are loaded, and the record
                    // is saved there. The form is then refreshed instead of being updated field by
                    // field.
                    DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, "rebm_decision","billstatus,bidsection,sectionname,signstatus," +
                            "issigned,supplierentry,supplier,issign,isrecommended");
                    this.updateSignStatus(decision, rd);
                    this.getView().invokeOperation("refresh");
                }
                if("fail".equals(status)){
                    String errorMsg = rd.get("errorMessage").toString();
                    this.getView().showErrorNotification("合同推送失败："+errorMsg);
                }
            }
        }
    }

    /**
     * The return map is keyed by section name, and each value is the id of the supplier just
     * signed in that section. Sections whose name is absent keep their stored signstatus; that
     * value still counts toward the bill status.
     */
    protected void updateSignStatus(DynamicObject decision, Map<Object, Object> rd) {
        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
        Set<String> sectionSign = new HashSet<>();
        for (int i = 0; i < bidsection.size(); i++) {
            DynamicObject section = (DynamicObject) bidsection.get(i);
            String sectionName = section.getString("sectionname");
            if (rd.get(sectionName) != null) {
                Object supplierId = rd.get(sectionName);
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                // Collects the distinct issign values, as "true"/"false", of recommended suppliers
                // only; non-recommended rows never affect the section status.
                Set<String> signStatus = new HashSet<>();
                for (int j = 0; j < supplierEntry.size(); j++) {
                    DynamicObject supplierEntryRow = (DynamicObject) supplierEntry.get(j);
                    // 是否推荐供应商
                    boolean isrecommended = supplierEntryRow.getBoolean("isrecommended");
                    if (isrecommended) {
                        Object supId = supplierEntryRow.getDynamicObject("supplier").getPkValue();
                        // Ids are compared as strings, so a Long id and a String value in the map
                        // still match.
                        if (supId.toString().equals(supplierId.toString())) {
                            supplierEntryRow.set("issign", true);
                            signStatus.add("true");
                        } else {
                            signStatus.add(String.valueOf(supplierEntryRow.getBoolean("issign")));
                        }
                    }
                }
                // Mixed values give partsigned. No true value, which includes a section with no
                // recommended suppliers (empty set), gives unsign. All true gives signed and sets
                // issigned.
                if (signStatus.contains("true") && signStatus.contains("false")) {
                    section.set("signstatus", "partsigned");
                    sectionSign.add("partsigned");
                } else if (!signStatus.contains("true")) {
                    section.set("signstatus", "unsign");
                    sectionSign.add("unsign");
                } else {
                    section.set("signstatus", "signed");
                    section.set("issigned", true);
                    sectionSign.add("signed");
                }
            }
            // The section's current status is always added, so unchanged sections also count in
            // the bill-level decision below.
            sectionSign.add(section.getString("signstatus"));
        }
        // A single partsigned, unsigned or blank section keeps the bill at "R". For example,
        // sections signed and partsigned give "R"; only when every section is signed does the bill
        // become "S".
        if (sectionSign.contains("partsigned") || sectionSign.contains("unsign") || sectionSign.contains("")) {
            decision.set("billstatus", "R");
        } else {
            decision.set("billstatus", "S");
        }
        // Persists the section, supplier and bill status changes in one save of the reloaded
        // decision.
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    /**
     * One message record object is reused: each recommended supplier with a supplier value gets a
     * fresh generated id before saving, so one row is stored per supplier with the same section,
     * project name and decision id.
     */
    private void sendMessage(DynamicObject data, String sectionName, DynamicObjectCollection supplierColl) {
        // 消息发送
        DynamicObject bidProject = data.getDynamicObject("bidproject");
        String projectName = bidProject.getString("name");
        MainEntityType newOneType = EntityMetadataCache.getDataEntityType("bid_invitationsendmessage");
        DynamicObject newOne = new DynamicObject(newOneType);
        ORM orm = ORM.create();
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        HashMap<String, Object> msgParam = new HashMap();
        // Multi-section projects put the section name in the record and the message text;
        // single-section projects store an empty section and omit the name.
        if (enablemultisection) {
            newOne.set("section", sectionName);
            newOne.set("invitationid", String.valueOf(data.getPkValue()));
            newOne.set("projectname", projectName);
            msgParam.put("title", "您好，您有一条<" + projectName + ">的签约消息，请及时查看。");
            msgParam.put("content", "您好，你报名的<" + projectName + ">" + sectionName + "已签约。");
        } else {
            newOne.set("section", "");
            newOne.set("invitationid", String.valueOf(data.getPkValue()));
            newOne.set("projectname", projectName);
            msgParam.put("title", "您好，您有一条<" + projectName + ">的签约消息，请及时查看。");
            msgParam.put("content", "您好，你报名的<" + projectName + ">已签约。");
        }
        msgParam.put("msgentity", "bid_invitationsendmessage");
        msgParam.put("appId", getModel().getDataEntityType().getAppId());
        msgParam.put("tplScene", "rebm_sign");
        // msgParam is shared across iterations; only its "id" entry changes, matching the record
        // just saved for that supplier.
        for (DynamicObject supplierEntry : supplierColl) {
            if (supplierEntry.getDynamicObject("supplier") != null) {
                if (supplierEntry.getBoolean("isrecommended")) {
                    Long supplierID = (Long) supplierEntry.getDynamicObject("supplier").getPkValue();
                    long newId = orm.genLongId("bid_invitationsendmessage");
                    newOne.set("id", newId);
                    msgParam.put("id", newId);
                    SaveServiceHelper.save(newOneType, new DynamicObject[]{newOne});
                    Set<Long> supplierIds = new HashSet();
                    supplierIds.add(supplierID);
                    this.sendMessage(msgParam, bidProject.getPkValue(), sectionName, supplierIds, supplierID);
                }
            }
        }
    }

    /**
     * Finds the user accounts to notify for one supplier and sends through MessageCenterHelper.
     * With no bid mode on the project nothing is sent. With no invitation record the message is
     * sent with an empty supplier-to-user map.
     */
    private void sendMessage(HashMap<String, Object> msgParam, Object id, String sectionName, Set<Long> supplierIds, Long supplierID) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, FormTypeConstants.getFormConstant((String)"project", this.getClass()));
        DynamicObject bidMode = project.getDynamicObject("bidmode");
        Map<Long, Long> supplierBizUsers = new HashMap();
        if (bidMode != null) {
            DynamicObject[] supplierInvation = BusinessDataServiceHelper.load("bid_supplierinvitation", "id,bidproject,bidproject.bidmode,bidsection,bidsection.supplierentry,bidenrollsection,supplierentry.supplier,supplierentry.invitationstatus,supplierentry.invitationuser,supplierentry.projectpartner,bidenrollsection.supplierenrollentry,supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser", new QFilter[]{new QFilter("bidproject.id", "=", id)});
            if (supplierInvation != null && supplierInvation.length > 0) {
                // Only the first invitation found for the project is used, reloaded with all its
                // fields.
                DynamicObject supplierInvate = supplierInvation[0];
                Map<Long, Long> adminUsers = new HashMap();
                supplierInvate = BusinessDataServiceHelper.loadSingle(supplierInvate.getPkValue(), "bid_supplierinvitation");
                // Bid modes whose name contains the localized open-tender label take the
                // enrollment path: recipients are the users who applied for this supplier. Other
                // modes take recipients from accepted invitations.
                if (bidMode.getString("name").contains(ResManager.loadKDString("公开招标", "SendMessageUtil_0", "scm-bid-formplugin", new Object[0]))) {
                    DynamicObjectCollection bidEnrollSectionColl = supplierInvate.getDynamicObjectCollection("bidenrollsection");
                    if (!bidEnrollSectionColl.isEmpty()) {
                        for (int i = 0; i < bidEnrollSectionColl.size(); ++i) {
                            DynamicObject bidSection = (DynamicObject) bidEnrollSectionColl.get(i);
                            for (DynamicObject item : bidSection.getDynamicObjectCollection("supplierenrollentry")) {
                                // The supplier id is a map key, so when the supplier enrolled in
                                // several sections the last applying user found wins.
                                if (item.getDynamicObject("enrollsupplier") != null && supplierID != null && supplierID.toString().equals(item.getDynamicObject("enrollsupplier").getPkValue().toString())) {
                                    long supplierId = item.getLong("enrollsupplier.id");
                                    long applyUserId = item.getLong("applyuser.id");
                                    supplierBizUsers.put(supplierId, applyUserId);
                                }
                            }
                        }
                    }

                    DynamicObject invitationPart;
                    for (Map.Entry<Long, Long> entry : supplierBizUsers.entrySet()) {
                        Long value = entry.getValue();
                        invitationPart = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,user,bizpartner,isadmin", new QFilter[]{new QFilter("user", "=", value)});
                        // For an applicant who is not a partner admin, the admin user of the same
                        // business partner is looked up. That admin receives a second copy of the
                        // message under the same supplier id.
                        if (!invitationPart.getBoolean("isadmin")) {
                            List<QFilter> customQFilters = new ArrayList();
                            DynamicObject bizpartner = invitationPart.getDynamicObject("bizpartner");
                            QFilter manageFile = new QFilter("isadmin", "=", "1");
                            QFilter bizpartNerFilter = new QFilter("bizpartner", "=", Long.parseLong(bizpartner.getPkValue().toString()));
                            customQFilters.add(manageFile);
                            customQFilters.add(bizpartNerFilter);
                            QFilter[] qFilters = (QFilter[]) customQFilters.toArray(new QFilter[customQFilters.size()]);
                            DynamicObject admin = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,user,isadmin", qFilters);
                            adminUsers.put(entry.getKey(), Long.parseLong(admin.getDynamicObject("user").getPkValue().toString()));
                        }
                    }

                    // Applicants are always messaged; admins are messaged in a separate call only
                    // when at least one was found.
                    MessageCenterHelper.sendMessages(msgParam, false, supplierIds, supplierBizUsers);
                    if (adminUsers != null && adminUsers.size() > 0) {
                        MessageCenterHelper.sendMessages(msgParam, false, supplierIds, adminUsers);
                    }
                } else {
                    Set<Long> partnerSupplierIds = new HashSet();
                    Map<Long, Long> partnerBizUsers = new HashMap();
                    DynamicObjectCollection bidSectionColl = supplierInvate.getDynamicObjectCollection("bidsection");
                    if (!bidSectionColl.isEmpty()) {
                        for (int i = 0; i < bidSectionColl.size(); ++i) {
                            DynamicObject bidSection = (DynamicObject) bidSectionColl.get(i);
                            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryColl) {
                                // Only entries with an id, a supplier, status ACCEPTED and the
                                // same supplier as supplierID are used, compared as strings.
                                if (supplierEntry.getLong("id") != 0L && supplierEntry.getDynamicObject("supplier") != null && "ACCEPTED".equals(supplierEntry.getString("invitationstatus")) && supplierID.toString().equals(supplierEntry.getDynamicObject("supplier").getPkValue().toString())) {
                                    supplierIds.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                    supplierBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(), supplierEntry.getLong("invitationuser.id"));
                                    DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
                                    // For entries with a project partner whose invitation user is
                                    // not an admin, the partner's admin is collected separately so
                                    // the second send goes to partner admins.
                                    if (projectpartner != null) {
                                        DynamicObject invitationuser = supplierEntry.getDynamicObject("invitationuser");
                                        DynamicObject invitationPart = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,user,bizpartner,isadmin", new QFilter[]{new QFilter("user", "=", invitationuser.getPkValue())});
                                        if (!invitationPart.getBoolean("isadmin")) {
                                            List<QFilter> customQFilters = new ArrayList();
                                            DynamicObject bizpartner = invitationPart.getDynamicObject("bizpartner");
                                            QFilter manageFile = new QFilter("isadmin", "=", "1");
                                            QFilter bizpartNerFilter = new QFilter("bizpartner", "=", Long.parseLong(bizpartner.getPkValue().toString()));
                                            customQFilters.add(manageFile);
                                            customQFilters.add(bizpartNerFilter);
                                            QFilter[] qFilters = (QFilter[]) customQFilters.toArray(new QFilter[customQFilters.size()]);
                                            DynamicObject admin = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,user,isadmin", qFilters);
                                            partnerSupplierIds.add((Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                                            partnerBizUsers.put((Long) supplierEntry.getDynamicObject("supplier").getPkValue(), Long.parseLong(admin.getDynamicObject("user").getPkValue().toString()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The invited users are always messaged; partner admins get their own call
                    // only when any were collected.
                    MessageCenterHelper.sendMessages(msgParam, false, supplierIds, supplierBizUsers);
                    if (partnerBizUsers != null && partnerBizUsers.size() > 0) {
                        MessageCenterHelper.sendMessages(msgParam, false, partnerSupplierIds, partnerBizUsers);
                    }
                }
            } else {
                // No invitation exists, so the map passed is still empty.
                MessageCenterHelper.sendMessages(msgParam, false, supplierIds, supplierBizUsers);
            }
        }
    }
    /**
     * Reads billstatus from the database rather than the model, so the buttons follow the saved
     * state. Sign is hidden first and shown again only for audited or partly signed bills.
     */
    public void setSignBtnStatus() {
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "bid_decision", "id,billstatus");
        this.getView().setVisible(false, new String[]{"sign"});
        String value = decision.getString("billstatus");
        if (BillStatusEnum.AUDITED.getVal().equals(value) || BillStatusEnum.PARTSIGNED.getVal().equals(value)) {
            this.getView().setVisible(true, new String[]{"sign"});
        }
        // Once the bill is partly or fully signed, audit and unaudit are hidden; a partly signed
        // bill can therefore show sign but not audit.
        if (BillStatusEnum.PARTSIGNED.getVal().equals(value) || BillStatusEnum.SIGNED.getVal().equals(value)) {
            this.getView().setVisible(false, new String[]{"bar_audit","bar_unaudit"});
        }
    }
    /**
     * Maps the two supported form types to their npbm form ids; any other type returns null.
     */
    public String getOpenFormId(String formType){
        switch (formType){
            case "decisionentryfile":
                return "npbm_decisionentryfile";
            case "bidevaluation":
                return "npbm_bidevaluation";
            default:
                return null;
        }
    }
    /**
     * Returns a fixed id constant with no lookup.
     */
    public Long getDecideWayToWhetherHideScore(){
        return 500440646276878336L;
    }



}
