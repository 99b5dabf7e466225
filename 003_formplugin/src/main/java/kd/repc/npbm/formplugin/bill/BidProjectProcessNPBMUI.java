/*
 * Handles clicks on the stage images of a tender project's process view and, after permission
 * checks, opens the project's bid-center bill with a parameter naming the clicked stage. click
 * loads the project row with its member entries, then runs the branch whose image key matches the
 * clicked control. Each branch checks that the stage's records exist and collects the user ids of
 * members whose respbusiness codes fit that stage, plus every director. It then asks
 * hasAllPermission, which combines membership, a permission-item check on the entrusted or project
 * org, and a bid-center check; checkPermission remaps entity numbers through replaceBeforeTip when
 * the app is npbm. Forms open through showBillByEditPermission and processShowForm, which choose a
 * new window or a tab, and the current view is then closed.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.business.bill.IBidProjectProcessService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectProcessServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.formplugin.bill.BidProjectProcessUI;

public class BidProjectProcessNPBMUI extends BidProjectProcessUI {
    IBidProjectProcessService processService = new BidProjectProcessServiceImpl();  // 获取业务流程服务

    /**
     * Used only by the bid opening and bid evaluation branches, to find the current user's member
     * entry and to test whether evaluation records exist.
     */
    private IBidCenterService bidCenterService = new BidCenterServiceImpl();

    @Override
    public void click(EventObject evt) {
        // The control's key selects the stage branch. The keys are compared one after another, and
        // each branch either returns with a tip or opens a form.
        Control source = (Control) evt.getSource();

        IFormView parentView = this.getView().getParentView();

        // A report parent has no list selection, so the click is ignored there. This check has to
        // come before the IListView cast below, which would throw ClassCastException for a report
        // view.
        if(parentView instanceof ReportView){
            return;
        }

        IListView lv = (IListView) parentView;

        // The selected row supplies only an initial org id. It is replaced by the project's own
        // org once the project has been loaded.
        ListSelectedRow sr = lv.getCurrentSelectedRowInfo();

        long org = sr.getMainOrgId();

        // The opener passes the project id under "bidProjectId". Every stage query below filters
        // its bidproject field by this value.
        Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");

        // The selected fields include the memberentity sub-fields (respbusiness, user, isdirector)
        // that the member loops read, plus entrustmentorgunit and bidopentype, which the
        // permission and opening-order checks need.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle("bid_project", "id,org,entrustmentorgunit,memberentity,memberentity.respbusiness,memberentity.user,memberentity.isdirector,billstatus,bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidanswerquestion,bidevaluation,bidbustalk,biddecision,bidopentype", new QFilter[] {new QFilter("id", QCP.equals, projectId)});
        bidProject.getString("billstatus");
        //标项的委托单位
        DynamicObject entrustmentorgunit = bidProject.getDynamicObject("entrustmentorgunit");

        // The org used for permission checks comes from the project itself, not from the selected
        // list row. The cast assumes the org primary key is a Long.
        DynamicObject orgData = bidProject.getDynamicObject("org");
        org = (long) orgData.getPkValue();
        // The app id serves two purposes. It builds the bid-center form id as appId +
        // "_bidcenter", and the value "npbm" makes checkPermission remap entity numbers.
        String appId = this.getView().getFormShowParameter().getAppId();

        // ------------------------针    对 招标立项 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4zblx") && bidProject != null){

            // Each member's respbusiness is a comma-joined list of codes. For example, "01,05"
            // splits into "01" and "05", and the "01" match adds that member's user id. "01" is
            // the code getRespBusinessNo returns for bid_project.
            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        if ("01".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                // Directors are added in every stage regardless of their codes. A director who
                // also holds a matching code is added twice, which does no harm because the list
                // is only tested with contains.
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            // hasAllPermission returns null when every check passes, and otherwise returns the tip
            // to show. Any non-null result stops the click.
            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_project", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }
            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidproject");

        }

        // ------------------------针    对 供方入围 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4gfrw")){

            // The stage is viewable only once a supplier invitation exists for the project. A
            // missing record stops the click before any permission is checked.
            DynamicObject supinvi = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id,billstatus", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});
            if (supinvi == null) {
                this.getView().showTipNotification("当前环节尚未发生供方入围业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                // "02" matches getRespBusinessNo("bid_supplierinvitation"), so only members
                // holding that code, or directors, pass the membership check.
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        if ("02".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_supplierinvitation", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "supplierinvitation");
        }

        // ------------------------针    对 标书编制 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4bsbz")){
            Set<String> docuStatus = new HashSet<>();
            docuStatus.add("J");
            docuStatus.add("X");

            // Existence check on the document-editing entity for this project. The first matching
            // row is enough, and only its id and status are fetched.
            DynamicObject documnet = BusinessDataServiceHelper.loadSingle("bid_biddocument_edit", "id,billstatus", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (documnet == null) {
                this.getView().showTipNotification("当前环节尚未发生标书编制业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // Three codes are accepted in this stage. getRespBusinessNo maps both
                        // document-editing forms to "09", and this branch also admits holders of
                        // "03" and "04".
                        if ("03".equals(values[i]) || "04".equals(values[i]) || "09".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_biddocument_edit", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "biddocument");

        }

        // ------------------------针    对 发     标 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4fb")){
            Set<String> publishStatus = new HashSet<>();
            publishStatus.add("J");
            publishStatus.add("X");

            // Publishing records are checked the same way: no bid_bidpublish row for the project
            // means the stage cannot be opened.
            DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,billstatus", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (publish == null) {
                this.getView().showTipNotification("当前环节尚未发生发标业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // "05" matches the code getRespBusinessNo returns for both publishing
                        // forms.
                        if ("05".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bidpublish", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidpublish");

        }

        // ------------------------针    对 答疑 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4dy")){
            // All answer records are loaded as an array, because later only their count matters. A
            // non-empty array means an existing record can be opened; an empty one leads to
            // creating a record or to a tip.
            DynamicObject[] anwser = BusinessDataServiceHelper.load("bid_answerquestion_reco", "id,billstatus", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});
            //查询答疑申请
            DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("answerquestion", this.getClass()), "id,billstatus,bidproject", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        if ("10".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            // The application must exist even though the member list is already built. Without it
            // there is no status to branch on.
            if (bidAnswer == null) {
                this.getView().showTipNotification("当前环节尚未发生答疑业务，不允许查看。");
                return;
            }

            // The permission check uses the answer record entity. Under npbm, checkPermission
            // remaps it through replaceBeforeTip before asking the permission service.
            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_answerquestion_reco", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }
            String billstatus = bidAnswer.getString("billstatus");

            // Status "Q" is the only status that allows a new record. With records present the bid
            // center opens as usual; with none, a user who holds permission item "QXX0002" gets a
            // new answer record form instead.
            if ("Q".equals(billstatus)) {
                if (anwser != null && anwser.length > 0) {
                    //打开单据编辑页面
                    showBillByEditPermission(org, appId, bidProject, "bidanswerquestion");
                } else {
                    //尚无答疑记录时，有新增权限的人可新增
                    boolean hasNewPermission = checkPermission("QXX0002",org, appId, "bid_answerquestion_reco");
                    // Without the new-record permission, the user cannot reach the empty stage at
                    // all, because there is nothing to view.
                    if (!hasNewPermission) {
                        this.getView().showTipNotification("当前用户没有答疑的新增权限，不允许新增。");
                        return;
                    }
                    // 界面参数
                    Map<String, Object> recoEditMap = new HashMap<>();
                    // The form id is fixed to the npbm answer record form whatever appId is. The
                    // project pk is passed under "bidproject" so the new record can be tied to
                    // this project.
                    recoEditMap.put("formId", "npbm_answerquestion_rec");
                    FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
                    recoEditPara.setStatus(OperationStatus.ADDNEW);
                    recoEditPara.setCustomParam("bidproject",bidProject.getPkValue());
                    OpenStyle openStyle = recoEditPara.getOpenStyle();
                    openStyle.setShowType(ShowType.MainNewTabPage);
                    processShowForm(this.getView(), recoEditPara);
                    // The process view is closed after the new form is requested, just as
                    // showBillByEditPermission closes it after opening the bid center.
                    this.getView().close();
                }

            } else {
                // For any status other than "Q", the stage opens only when at least one answer
                // record exists. For example, an application with no records and a status other
                // than "Q" yields the tip.
                if (anwser == null || anwser.length <= 0) {
                    this.getView().showTipNotification("当前环节不存在业务数据，无法查看。");
                    return;
                } else {
                    showBillByEditPermission(org, appId, bidProject, "bidanswerquestion");
                }
            }
        }

        // ------------------------针    对 开标 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4kb")){

            // The user id string from the request context is used twice below: to find this user's
            // member entry, and to read the user's roles.
            String userId = RequestContext.get().getUserId();
            DynamicObject[] bidOpenAll = BusinessDataServiceHelper.load("bid_bidopen", "id,billstatus", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (bidOpenAll == null || bidOpenAll.length <= 0) {
                this.getView().showTipNotification("当前环节尚未发生开标业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            List<String> bustechList = new ArrayList<>();
            List<String> opertehhList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // Three codes admit a member here. "06" is what getRespBusinessNo returns
                        // for bid_bidopen, and "11" and "12" are accepted alongside it.
                        if ("06".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                        if ("11".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                        if ("12".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bidopen", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            String bidopentype = bidProject.getString("bidopentype");
            //处理权限判断 如果有技术招标负责人权限只能编辑技术标、反之亦然
            DynamicObject permissionMember = bidCenterService.getPermissionMember(userId,projectId, getRespBusinessNo("bid_bidopen"));
            if(permissionMember != null) {
                String respbusiness = permissionMember.getString("respbusiness");

                // The base filter matches opening records of this project. Each branch narrows it
                // with and() and assigns the result back, so only one open type is queried.
                QFilter bidFilter = new QFilter("bidproject.id", "=", projectId);
                Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
                // Holders of this role id skip the opening-order restriction, just as they skip
                // membership in hasAllPermission.
                boolean isAdmin = roles.contains("/V6OAY0JH+8R");//bos管理员
                if (!isAdmin) {
                    boolean isdirector = permissionMember.getBoolean("isdirector");
                    // The restriction applies only when the member is not a director, the
                    // project's open type is not UNIONOPEN, and the member's respbusiness does not
                    // contain both the technical-open and business-open values. A member holding
                    // both, or neither, opens freely.
                    if (!isdirector && !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype) && (
                            !respbusiness.contains(RespBusiness.TechnicalOpen.getVal())
                                    || !respbusiness.contains(RespBusiness.BusinessOpen.getVal()))) {
                        // A member holding the technical-open value, in a project with
                        // BUSSINESSTECH order, is blocked while the business-type opening record
                        // exists and its status is neither the OPEN nor the INVALID value. If no
                        // such record exists, the member passes.
                        if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())) {
                            if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)) {
                                bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                                DynamicObject bidOpenCheck = BusinessDataServiceHelper
                                        .loadSingle(FormTypeConstants.getFormConstant("bidopen",
                                                        this.getClass()),
                                                "opentype,billstatus,bidproject.id,bidproject.bidopentype",
                                                new QFilter[]{bidFilter});
                                if (bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),
                                        bidOpenCheck.getString("billstatus")) && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))) {
                                    this.getView().showTipNotification("商务标开标尚未开标，不允许编辑技术标。");
                                    return;
                                }
                            }
                        } else if (respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
                            // This is the mirror case. A business-open member, in a project with
                            // TECHBUSINESS order, is blocked while the technical-type opening
                            // record exists and is neither opened nor invalid.
                            if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidopentype)){
                                bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                                DynamicObject bidOpenCheck = BusinessDataServiceHelper
                                        .loadSingle(FormTypeConstants.getFormConstant("bidopen",
                                                        this.getClass()),
                                                "opentype,billstatus,bidproject.id,bidproject.bidopentype",
                                                new QFilter[]{bidFilter});
                                if (bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),
                                        bidOpenCheck.getString("billstatus")) && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))) {
                                    this.getView().showTipNotification("技术标开标尚未开标，不允许编辑商务标。");
                                    return;
                                }
                            }

                        }
                    }
                }
            }
            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidopen");
        }

        // ------------------------针    对 评标 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4pb")){
            String userId = RequestContext.get().getUserId();
            // Evaluation records for the project must exist. The variable name is reused from the
            // opening branch, but the query targets bid_bidevaluation.
            DynamicObject[] bidOpenAll = BusinessDataServiceHelper.load("bid_bidevaluation", "id,billstatus", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (bidOpenAll == null || bidOpenAll.length <= 0) {
                this.getView().showTipNotification("当前环节尚未发生评标业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // "07" matches getRespBusinessNo("bid_bidevaluation"), and "13" and "14"
                        // are also accepted.
                        if ("07".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                        if ("13".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                        if ("14".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bidevaluation", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            String bidopentype = bidProject.getString("bidopentype");
            //处理权限判断 如果有技术标招标负责人权限只能编辑技术标、反之亦然
            DynamicObject permissionMember = bidCenterService.getPermissionMember(userId,projectId, getRespBusinessNo("bid_bidevaluation"));
            if (permissionMember != null) {
                String respbusiness = permissionMember.getString("respbusiness");

                Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
                boolean isAdmin = roles.contains("/V6OAY0JH+8R");//bos管理员
                if (!isAdmin) {
                    boolean isdirector = permissionMember.getBoolean("isdirector");
                    // These are substring tests on the joined respbusiness text. For example,
                    // "07,13" contains "13" but not "14", so the member falls into the restricted
                    // path through the "13" test. A member holding both "13" and "14" is not
                    // restricted.
                    if (!isdirector && !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype) && (!respbusiness.contains("13")
                            || !respbusiness.contains("14"))) {
                        // 同时又有技术和商务的人不做处理
                        if (respbusiness.contains("13")) {
                            if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)) {// 商务标+技术标
                                // Under BUSSINESSTECH order, a member holding "13" is allowed in
                                // only once getTechEvalDataByBidId finds a record for the project.
                                // The second argument is passed as null.
                                DynamicObject techEvalData = bidCenterService.getTechEvalDataByBidId(projectId, null);
                                if (techEvalData == null) {
                                    this.getView().showTipNotification("当前招标项尚未发生技术标评标业务，不允许查看。");
                                    return;
                                }
                            }
                        } else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
                            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)) {// 技术标+商务标
                                DynamicObject commEvalData = bidCenterService.getCommEvalDataByBidId(projectId, null);
                                if (commEvalData == null) {
                                    this.getView().showTipNotification("当前招标项尚未发生商务标评标业务，不允许查看。");
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidevaluation");
        }

        // ------------------------针    对 商务谈判 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4swtp")){
            // The talk records are loaded with their bidsection entries and each section's
            // supplierentry, because the single-record check below walks those collections.
            DynamicObject[] bustTalk = BusinessDataServiceHelper.load("bid_bustalk", "id,billstatus,bidsection,supplierentry", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (bustTalk == null || bustTalk.length <= 0) {
                this.getView().showTipNotification("当前环节尚未发生商务谈判业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        if ("15".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bustalk", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }


            // Only one case is inspected further: exactly one talk record whose status is "F". For
            // example, one such record whose two sections both have empty supplier entries gives
            // the tip. Several records, or any other status, open directly.
            if (bustTalk.length == 1) {
                Boolean haveData = false;
                DynamicObject bustalkOne = bustTalk[0];
                String billstatus = bustalkOne.getString("billstatus");
                if ("F".equals(billstatus)) {
                    DynamicObjectCollection bidsections = bustalkOne.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidsection : bidsections) {
                        DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
                        if (supplierentry.size() > 0) {
                            haveData = true;
                        }
                    }
                    if (!haveData) {
                        this.getView().showTipNotification("当前环节不存在业务数据，无法查看。");
                        return;
                    }
                }
            }

            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidbustalk");
        }

        // ------------------------针    对 定标 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4db")){

            // Only the id is fetched, because this stage needs nothing beyond the decision
            // record's existence.
            DynamicObject decision = BusinessDataServiceHelper.loadSingle("bid_decision", "id", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (decision == null) {
                this.getView().showTipNotification("当前环节尚未发生定标业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // "08" matches getRespBusinessNo("bid_decision").
                        if ("08".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_decision", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }


            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "biddecision");

        }


        // ------------------------针    对 标底编制 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4bdbz")){

            // Existence check for the base-price record. The entity name is used as it stands, and
            // nothing beyond the id is fetched.
            DynamicObject bid_bottom_make = BusinessDataServiceHelper.loadSingle("bid_bottom_make", "id", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (bid_bottom_make == null) {
                this.getView().showTipNotification("当前环节尚未发生标底编制业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // Code "19" has no entry in getRespBusinessNo, so this literal is the only
                        // place it is tied to this stage.
                        if ("19".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bottom_make", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidbottommake");

        }


        // ------------------------针    对 招标交底 节点处理 ---------------------------------
        if(StringUtils.equals(source.getKey(), "image4zbjd")){

            // Existence check for the clarification entity, whose name is used exactly as spelled
            // here and in stepName and replaceBeforeTip.
            DynamicObject bid_clarificaiton = BusinessDataServiceHelper.loadSingle("bid_clarificaiton", "id", new QFilter[] {new QFilter("bidproject", QCP.equals, projectId)});

            if (bid_clarificaiton == null) {
                this.getView().showTipNotification("当前环节尚未发生招标交底业务，不允许查看。");
                return;
            }

            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            List<String> memberList = new ArrayList<>();
            for (DynamicObject member : memberColl) {
                String[] values = member.getString("respbusiness").split(",");
                if(values!=null&&values.length>0){
                    for(int i=0;i<values.length;i++) {
                        // Code "18" is likewise defined only by this literal. Directors are added
                        // as in every other stage.
                        if ("18".equals(values[i])) {
                            memberList.add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                }
                if(member.getBoolean("isdirector")){
                    memberList.add(member.getDynamicObject("user").getPkValue().toString());
                }
            }

            String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_clarificaiton", entrustmentorgunit);
            if(hasAllPermission != null){
                this.getView().showTipNotification(hasAllPermission);
                return;
            }

            //打开单据编辑页面
            showBillByEditPermission(org, appId, bidProject, "bidclarificaiton");

        }
    }

    // 打开单据编辑页面
    private void showBillByEditPermission(long org, String appId, DynamicObject data, String customParam) {
        // Every stage opens the same bid-center form, whose id is built from the app id. For
        // example, appId "npbm" gives "npbm_bidcenter". The stage is passed only through the
        // "opKeyFromList" keyword, such as "bidopen".
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(appId + "_bidcenter");
        showParameter.setPkId(data.getPkValue());
        showParameter.setCustomParam("opKeyFromList", customParam);
        showParameter.setCustomParam("bidProjectId", data.getPkValue());
        // The bill opens in edit status on the project's pk. The project id is also repeated as a
        // custom parameter, under the same name this plugin reads its own project from.
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        processShowForm(this.getView(), showParameter);
        // The process view is closed once the bid center has been requested, so it does not stay
        // open behind the new tab or window.
        getView().close();
    }

    // 判断当前用户是否有权限 是否有内控和招标中心权限
    private String hasAllPermission(long org, String appId, List<String> memberList, String step, DynamicObject entrustmentorgunit) {
        // The checks run in a fixed order: membership, then the stage permission item, then the
        // bid-center permission. The first failure returns its tip, and null means every check
        // passed.
        String userId = RequestContext.get().getUserId();
        String tip = null;
        Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        // Users holding this role id skip the membership and stage checks, but the bid-center
        // check below still applies to them.
        if(!roles.contains("/V6OAY0JH+8R")){//bos管理员
            // memberList holds user ids as strings, built from the pk values' toString, so it is
            // compared with the context's user id string.
            if(!memberList.contains(userId)){
                tip = "当前用户没有" + stepName(step) +"的业务经办权，不允许查看。";
                return tip;
            }
            // The stage permission is checked against the entrusted org when the project has one,
            // and against the project's org otherwise. Both use permission item "QXX0001".
            if(entrustmentorgunit == null){
                boolean hasPermission = checkPermission("QXX0001", org, appId, step);
                if(!hasPermission){
                    tip = stepTipInfo(step);
                    return tip;
                }
            }else {
                // The cast assumes the entrusted org's primary key is a Long. It is passed on as
                // the org dimension value.
                Long entrustmentorgunitId = (Long)entrustmentorgunit.getPkValue();
                boolean hasPermission = checkPermission("QXX0001", entrustmentorgunitId, appId, step);
                if(!hasPermission){
                    tip = stepTipInfo(step);
                    return tip;
                }
            }
        }
        //校验招标中心的查看权限
        boolean hasBidCenterPermission = checkPermission("QXX0001", org, appId, "bid_bidcenter");
        if(!hasBidCenterPermission){
            tip = stepTipInfo("bid_bidcenter");
            return tip;
        }
        return null;
    }


    /**
     * Builds the view-denied tip for each known step from stepName. Every known step yields the
     * same sentence pattern, and an unrecognised step returns null.
     */
    private String stepTipInfo(String step){
        String tip = null;
        if ("bid_project".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_supplierinvitation".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_biddocument_edit".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_bidpublish".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_answerquestion_reco".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_bidopen".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_bidevaluation".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_bustalk".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_decision".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_bottom_make".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_clarificaiton".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        } else if ("bid_bidcenter".equals(step)) {
            tip = "当前用户没有" + stepName(step) + "的查看权限，不允许查看。";
        }

        return tip;
    }

    /**
     * Maps each step entity number to its display name for the tips. An unrecognised step returns
     * null.
     */
    private String stepName(String step){
        String name = null;
        if ("bid_project".equals(step)) {
            name = "招标立项";
        } else if ("bid_supplierinvitation".equals(step)) {
            name = "供方入围";
        } else if ("bid_biddocument_edit".equals(step)) {
            name = "标书编制";
        } else if ("bid_bidpublish".equals(step)) {
            name = "发标";
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = "答疑";
        } else if ("bid_bidopen".equals(step)) {
            name = "开标";
        } else if ("bid_bidevaluation".equals(step)) {
            name = "评标";
        } else if ("bid_bustalk".equals(step)) {
            name = "商务谈判";
        } else if ("bid_decision".equals(step)) {
            name = "定标";
        } else if ("bid_bottom_make".equals(step)) {
            name = "标底编制";
        } else if ("bid_clarificaiton".equals(step)) {
            name = "招标交底";
        } else if ("bid_bidcenter".equals(step)) {
            name = "招标中心";
        }
        return name;

    }

    //检查当前用户权限
    private boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
        // The permission item is found by its number. If no item with that number exists,
        // hasPermission stays 0 and the method returns false.
        QFilter[] filter = {new QFilter("number", QCP.equals, number)};
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);

        int hasPermission = 0 ;
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            // Under the npbm app, bid entity numbers are remapped before the check. For example,
            // "bid_bidopen" becomes "npbm_bidopen" and "bid_project" becomes "rebm_project". Other
            // apps use the step name unchanged.
            if(appId.equals("npbm")){
                entityNum = replaceBeforeTip(entityNum);
            }
            // The check runs against the org dimension, using the given org id, app, entity and
            // permission item id.
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId);
        }
        // Only a result of exactly 1 counts as granted; any other value is treated as denied.
        return hasPermission == 1;
    }

    /**
     * Maps bid entity numbers to the entity numbers checkPermission uses under npbm. An entity not
     * listed here becomes null.
     */
    private String replaceBeforeTip(String step) {
        String name = null;
        if ("bid_project".equals(step)) {
            name = "rebm_project";
        } else if ("bid_supplierinvitation".equals(step)) {
            name = "npbm_supplierinvitation";
        } else if ("bid_biddocument_edit".equals(step)) {
            name = "npbm_biddocument_edit";
        } else if ("bid_bidpublish".equals(step)) {
            name = "npbm_bidpublish";
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = "npbm_answerquestion_rec";
        } else if ("bid_bidopen".equals(step)) {
            name = "npbm_bidopen";
        } else if ("bid_bidevaluation".equals(step)) {
            name = "npbm_bidevaluation";
        } else if ("bid_bustalk".equals(step)) {
            name = "npbm_bustalk";
        } else if ("bid_decision".equals(step)) {
            name = "npbm_decision";
        } else if ("bid_bottom_make".equals(step)) {
            name = "npbm_bottom_make";
        } else if ("bid_clarificaiton".equals(step)) {
            name = "npbm_clarificaiton";
        } else if ("bid_bidcenter".equals(step)) {
            name = "npbm_bidcenter";
        }
        return name;
    }


    /**
     * 根据显示类型显示表单
     *
     * @param view ：当前主表单视图对象
     * @param parameter ：需要显示的表单参数对象
     */
    public static void processShowForm(IFormView view, FormShowParameter parameter) {
        // 以新窗口形式显示
        if (ShowType.NewWindow.equals(view.getFormShowParameter().getOpenStyle().getShowType())) {
            // When the current view was opened as a new window, the child form also opens as a new
            // window, and no tab is searched for.
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            view.showForm(parameter);
        } else {
            // 找到本表单性质的页签
            IFormView tabView = getTabControlView(view);
            // 找到页签，以新页签形式打开单据
            if (tabView != null) {
                // The form is shown on the ancestor view that owns the "_submaintab_" tab control,
                // as a new tab page inside that control.
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                tabView.showForm(parameter);
                // sendFormAction is called on the current view with the tab view, so the form
                // shown on the ancestor is delivered from the click being handled here.
                view.sendFormAction(tabView);
            } else {
                // When no ancestor owns the tab control, the form falls back to a new window.
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                view.showForm(parameter);
            }
        }
    }

    /**
     * 查上层找到本表单性质的页签视图对象，若找不到返回空
     *
     */
    public static IFormView getTabControlView(IFormView view) {
        // Walks up the chain of parent views and returns the first one that has a "_submaintab_"
        // control. For example: view, then list parent without the control, then grandparent with
        // it, so the grandparent is returned.
        IFormView parentView = view;
        while ((parentView = parentView.getParentView()) != null) {
            // 如果父页面是工作台，则跳出循环
            if ("pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
                // The search stops at the pc_main_console form without checking it for the tab
                // control. Reaching it, or running out of parents, returns null.
                break;
            }
            Control control = parentView.getControl("_submaintab_");
            if (control != null) {
                return parentView;
            }
        }
        return null;
    }

    /**
     *  表单名称到责任人业务事项编码的转换
     * */
    public String getRespBusinessNo(String formId){
        // Matching is exact on the form id, so "bid_answerquestion" maps to "10" but
        // "bid_answerquestion_reco" does not. Any unlisted form returns the four-character string
        // "null", not a null reference.
        switch (formId) {
            case "bid_project": //招标立项
                return "01";
            case "bid_supplierinvitation": //供方入围
                return "02";
            case "bid_biddocument_edit"://标书编制
            case "bid_biddocument_history": //标书编制记录
                return "09";
            case "bid_bidpublish"://发标
            case "bid_bidpublish_history"://发标记录
                return "05";
            case "bid_answerquestion": //答疑
                return "10";
            case "bid_bidopen"://开标
                return "06";
            case "bid_bidevaluation"://评标
                return "07";
            case "bid_decision"://定标
                return "08";
            case "bid_bustalk"://商务谈判
                return "15";
            default:
                return "null";
        }
    }

}
