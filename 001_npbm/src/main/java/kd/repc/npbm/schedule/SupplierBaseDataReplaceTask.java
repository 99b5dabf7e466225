/*
 * Moves supplier references in bid and tender records from a base supplier to its matching
 * official supplier, found in resm_official_supplier through that entity's syssupplier field.
 * execute calls one sync method per record type in a fixed order. Each method queries every record
 * of one entity through the shared ORM and keeps only records whose entity type id starts with the
 * wanted prefix. It rewrites their supplier fields through replaceSupId or replaceBusTalkFileSupId
 * and saves the whole collection. The last step, syncREBMProjectRollSupplier, relies on
 * syncReplaceREBMProject having already replaced the project's roll-section suppliers in the same
 * run.
 */
package kd.repc.npbm.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 供应商基础资料替换为官方供应商
 *
 */
public class SupplierBaseDataReplaceTask extends AbstractTask {

    /**
     * Shared by every sync method for the first, unfiltered query of each entity. Lookups of
     * single related records go through BusinessDataServiceHelper instead.
     */
    private ORM orm = ORM.create();

    /**
     * Runs each sync step one after another and reads neither the request context nor the
     * parameter map. Each step saves its own entity before the next one starts. The order matters
     * for the final step: it accepts a roll-section supplier only when that supplier's id is an
     * official supplier id, which holds once syncReplaceREBMProject has swapped it.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //项目基本信息
        this.syncReplaceREBMProject();
        //供应商邀请
        this.syncReplaceSupplierInvitation();
        //投标公告
        this.syncReplaceBidPublish();
        //答疑
        this.syncReplaceREBMAnswerquestion();
        //开标
        this.syncReplaceREBMOpen();
        //评标
        this.syncReplaceREBMEvaluation();
        //厘清
        this.syncReplaceREBMClarify();
        //议标
        this.syncReplaceREBMBustalk();
        //缴费
        this.syncReplaceREBMPay();
        //定标
        this.syncReplaceREBMDecision();
        //战略协议
        this.syncReplaceREBMStrategicAgreement();
        //在线投标
        this.syncReplaceREBMOnlineTender();
        //邀请函
        this.syncReplaceREBMInvitation();
        //中标通知函
        this.syncReplaceREBMWinnotice();
        // The steps from here on carry no label of their own. They cover thank-you letters,
        // my-tender records, bargaining upload files, supplier statistics and bid-opening upload
        // files, and end with the roll-supplier source fill.
        this.syncReplaceREBMThanksletter();
        this.syncReplaceREBMTender();
        this.syncReplaceREBMBustTalkFile();
        this.syncReplaceREBMSupStatistic();
        this.syncReplaceREBMSupplierFile();
        // Keep this call after syncReplaceREBMProject. The official-supplier id check inside it
        // only succeeds for suppliers that step has already replaced.
        this.syncREBMProjectRollSupplier();
    }

    /**
     * 项目基本信息，轮次供应商供应商来源，根据供应商带出供应商名称
     */
    public void syncREBMProjectRollSupplier(){
        // A null filter loads every project, with its roll sections, their supplier rows, and the
        // source and name fields that this method fills.
        DynamicObjectCollection bidProjectColl = this.orm.query("rebm_project",
                "id,bidrollsection.id,bidrollsection.supplierentry.id,bidrollsection.supplierentry.supplier.id,entitytypeid,bidrollsection.supplierentry.suppliersource,bidrollsection.supplierentry.suppliername",
                null);
        for(DynamicObject bidPro : bidProjectColl){
            // The prefix is the text before the first underscore of the entity type id. For
            // example, an id of rebm_project gives rebm and is processed, while an id with no
            // underscore is compared whole.
            String entityTypePre = bidPro.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection rollSection = bidPro.getDynamicObjectCollection("bidrollsection");
                for(DynamicObject rollSectionRow : rollSection){
                    DynamicObjectCollection supplierEntry = rollSectionRow.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        String resource = supplierEntryRow.getString("suppliersource");
                        // Only rows with an official supplier and an empty or null source are filled.
                        // Rows that already name a source are left alone, so a rerun does not
                        // overwrite them, and so are suppliers that had no official one to move to.
                        if(supplier != null && (resource == null || "".equals(resource))
                                && BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id",
                                new QFilter[]{new QFilter("id", "=", supplier.getPkValue())}) != null){
                            // The source is set to the official supplier entity key, and the same
                            // supplier object is copied into the name field, so both stay
                            // consistent with the supplier reference.
                            supplierEntryRow.set("suppliersource", "resm_official_supplier");
                            supplierEntryRow.set("suppliername", supplier);
                        }
                    }
                }
            }
        }
        // Every loaded project is written back, including those skipped by the prefix check and
        // those with no changed rows.
        SaveServiceHelper.update(bidProjectColl.toArray(new DynamicObject[0]));
    }

    /**
     * 供应商统计，供应商
     */
    public void syncReplaceREBMSupStatistic(){
        // Loads all supplier statistics with only their id, supplier reference and entity type.
        DynamicObjectCollection supColl = this.orm.query("rebm_supplierstatistic",
                "id,supplier.id,entitytypeid",null);
        for(DynamicObject sup : supColl){
            String entityTypePre = sup.getString("entitytypeid").split("_")[0];
            // Unlike most steps here, this one keeps records whose type prefix is resp rather than
            // rebm.
            if("resp".equals(entityTypePre)){
                // replaceSupId returns the same supplier when the field is null or has no official
                // match, so those records keep their value.
                sup.set("supplier", replaceSupId(sup.getDynamicObject("supplier")));
            }
        }
        // The whole collection is saved, including records skipped by the resp check.
        SaveServiceHelper.update(supColl.toArray(new DynamicObject[0]));
    }

    /**
     * 我的投标，供应商
     */
    public void syncReplaceREBMTender(){
        // Loads every my-tender record, and like the statistics step it keeps records whose prefix
        // is resp.
        DynamicObjectCollection tenderColl = this.orm.query("resp_mytender",
                "id,supplier.id,entitytypeid",null);
        for(DynamicObject tender : tenderColl){
            String entityTypePre = tender.getString("entitytypeid").split("_")[0];
            if("resp".equals(entityTypePre)){
                // A matched supplier is replaced by the loaded official supplier object; an
                // unmatched one is set back unchanged.
                tender.set("supplier", replaceSupId(tender.getDynamicObject("supplier")));
            }
        }
        SaveServiceHelper.update(tenderColl.toArray(new DynamicObject[0]));
    }

    /**
     * 议标BOS文件上传，供应商标识，关联供应商ID
     */
    public void syncReplaceREBMBustTalkFile(){
        // Upload file rows hold the supplier as a plain id in supplierid, not as a reference, and
        // carry no entity type. The type is therefore read from the related bargaining record.
        DynamicObjectCollection bustTalkFileColl = this.orm.query("bid_bustalk_file",
                "id,supplierid,sectionid",null);
        for (DynamicObject file : bustTalkFileColl) {
            // Finds the bid_bustalk whose supplierentry row id equals the file's sectionid. Files
            // with no such record keep their supplierid but are still included in the save.
            DynamicObject busTalk = BusinessDataServiceHelper.loadSingle("bid_bustalk", "id,entitytypeid",
                    new QFilter[]{new QFilter("supplierentry.id", "=", file.get("sectionid"))});
            if(busTalk != null){
                String entityTypePre = busTalk.getString("entitytypeid").split("_")[0];
                if("rebm".equals(entityTypePre)){
                    // replaceBusTalkFileSupId maps the raw id to the official supplier's primary
                    // key, or returns the value unchanged when no official supplier points at it.
                    file.set("supplierid", replaceBusTalkFileSupId(file.get("supplierid")));
                }
            }
        }
        SaveServiceHelper.update(bustTalkFileColl.toArray(new DynamicObject[0]));
    }

    /**
     * 邀请函，邀请供应商
     */
    public void syncReplaceREBMInvitation(){
        // Invitation letters keep their invited suppliers in the supplierentry rows. Each row of
        // an rebm-prefixed letter is converted.
        DynamicObjectCollection InvitColl = this.orm.query("rebm_invitation",
                "id,supplierentry.id,supplierentry.supplier.id,entitytypeid",null);
        for (DynamicObject invi : InvitColl){
            String entityTypePre = invi.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection supplierColl = invi.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntryRow : supplierColl){
                    DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                    // A null supplier stays null, because replaceSupId returns its argument when
                    // there is nothing to look up.
                    supplierEntryRow.set("supplier", replaceSupId(supplier));
                }
            }
        }
        SaveServiceHelper.update(InvitColl.toArray(new DynamicObject[0]));
    }

    /**
     * 中标通知函，供应商
     */
    public void syncReplaceREBMWinnotice(){
        // Award notices share the invitation letter's layout: supplierentry rows with a supplier
        // field, filtered by the rebm prefix.
        DynamicObjectCollection InvitColl = this.orm.query("rebm_winnotice",
                "id,supplierentry.id,supplierentry.supplier.id,entitytypeid",null);
        for (DynamicObject invi : InvitColl){
            String entityTypePre = invi.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection supplierColl = invi.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntryRow : supplierColl){
                    DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                    // Each supplier row is looked up on its own, so a notice with many rows makes
                    // one official-supplier query per row.
                    supplierEntryRow.set("supplier", replaceSupId(supplier));
                }
            }
        }
        SaveServiceHelper.update(InvitColl.toArray(new DynamicObject[0]));
    }

    /**
     * 感谢信，供应商
     */
    public void syncReplaceREBMThanksletter(){
        // Thank-you letters follow the same pattern as invitation letters and award notices.
        DynamicObjectCollection InvitColl = this.orm.query("rebm_thanksletter",
                "id,supplierentry.id,supplierentry.supplier.id,entitytypeid",null);
        for (DynamicObject invi : InvitColl){
            String entityTypePre = invi.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection supplierColl = invi.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntryRow : supplierColl){
                    DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                    supplierEntryRow.set("supplier", replaceSupId(supplier));
                }
            }
        }
        // Letters of other types are saved back as loaded.
        SaveServiceHelper.update(InvitColl.toArray(new DynamicObject[0]));
    }

    /**
     * 在线投标，供应商
     */
    public void syncReplaceREBMOnlineTender(){
        // Loads all online bidding records with their supplier and project reference.
        DynamicObjectCollection respBiddingColl = this.orm.query("resp_bidding",
                "id,supplier.id,bidproject.id,bidproject.entitytypeid",null);
        for (DynamicObject bidding : respBiddingColl) {
            // The type check uses the bid_project loaded by the bidding's project id, not the type
            // path named in the query. Records are kept when the project's prefix is resp.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle("bid_project", "id,entitytypeid",
                    new QFilter[]{new QFilter("id", "=", bidding.getDynamicObject("bidproject").getPkValue())});
            String entityTypePre = bidProject.getString("entitytypeid").split("_")[0];
            if("resp".equals(entityTypePre)){
                DynamicObject supplier = bidding.getDynamicObject("supplier");
                // Only the bidding's own supplier field is rewritten; the project record is read
                // but never saved here.
                bidding.set("supplier", replaceSupId(supplier));
            }
        }
        SaveServiceHelper.update(respBiddingColl.toArray(new DynamicObject[0]));
    }

    /**
     * 项目基本信息，轮次供应商
     */
    public void syncReplaceREBMProject(){
        // Loads every project with its roll sections and their supplier rows. This is the first
        // step of the run, so the later roll-supplier fill sees the replaced suppliers.
        DynamicObjectCollection bidProjectColl = this.orm.query("rebm_project",
                "id,bidrollsection.id,bidrollsection.supplierentry.id,bidrollsection.supplierentry.supplier.id,entitytypeid",
                null);
        for(DynamicObject bidPro : bidProjectColl){
            String entityTypePre = bidPro.getString("entitytypeid").split("_")[0];
            // Only rebm-prefixed projects have their roll-section supplier rows converted.
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection rollSection = bidPro.getDynamicObjectCollection("bidrollsection");
                for(DynamicObject rollSectionRow : rollSection){
                    DynamicObjectCollection supplierEntry = rollSectionRow.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        // Nested loops visit every supplier row of every roll section. An empty
                        // section or entry simply contributes nothing.
                        supplierEntryRow.set("supplier", replaceSupId(supplier));
                    }
                }
            }
        }
        SaveServiceHelper.update(bidProjectColl.toArray(new DynamicObject[0]));
    }

    /**
     * 供应商邀请，轮次供应商、报名轮次供应商
     */
    public void syncReplaceSupplierInvitation(){
        // The query covers two nested structures: section supplier rows and enrolment section
        // rows. Both are converted in a single pass per record.
        DynamicObjectCollection supplierInvitationArr = this.orm.query("rebm_supplierinvitation",
                "id,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,bidenrollsection.id,bidenrollsection.supplierenrollentry.id,bidenrollsection.supplierenrollentry.enrollsupplier.id,entitytypeid",
                null);
        for(DynamicObject  supInv : supplierInvitationArr){
            String entityTypePre = supInv.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                //轮次供应商关联供应商替换为官方供应商
                DynamicObjectCollection bidSection = supInv.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        supplierEntryRow.set("supplier",replaceSupId(supplier));
                    }
                }
                //报名轮次供应商关联供应商替换为官方供应商
                DynamicObjectCollection bidEnrollSection = supInv.getDynamicObjectCollection("bidenrollsection");
                // Enrolment rows keep the supplier in enrollsupplier and are converted the same
                // way as the section rows above.
                for(DynamicObject bidEnrollSectonRow : bidEnrollSection){
                    DynamicObjectCollection supplierEnrollEntry = bidEnrollSectonRow.getDynamicObjectCollection("supplierenrollentry");
                    for(DynamicObject enrollsupplierRow : supplierEnrollEntry){
                        DynamicObject enrollSupplier = enrollsupplierRow.getDynamicObject("enrollsupplier");
                        enrollsupplierRow.set("enrollsupplier",replaceSupId(enrollSupplier));
                    }
                }
            }
        }
        // Both entry structures of a record are saved together through one update of the whole
        // collection.
        SaveServiceHelper.update(supplierInvitationArr.toArray(new DynamicObject[0]));
    }

    /**
     * 投标公告，轮次供应商
     */
    public void syncReplaceBidPublish(){
        // Bid announcements keep their suppliers under bidsection, in the supplierentry rows.
        DynamicObjectCollection bidPublishColl = this.orm.query("rebm_bidpublish",
                "id,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,entitytypeid",
                null);
        for(DynamicObject bidPublish : bidPublishColl){
            String entityTypePre = bidPublish.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection bidSection = bidPublish.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        // An unmatched supplier is written back as the same object, leaving the
                        // row's value as it was.
                        supplierEntryRow.set("supplier", replaceSupId(supplier));
                    }
                }
            }
        }
        SaveServiceHelper.update(bidPublishColl.toArray(new DynamicObject[0]));
    }

    /**
     * 答疑，投标单位
     */
    public void syncReplaceREBMAnswerquestion(){
        // Q&A records keep the bidding unit in the proposedunit field of their
        // bid_answerquestions_list rows.
        DynamicObjectCollection answerQuestionRecoColl = this.orm.query("rebm_answerquestion_reco",
                "id,bid_answerquestions_list.id,bid_answerquestions_list.proposedunit.id,entitytypeid",
                null);
        for(DynamicObject answerQuestionReco : answerQuestionRecoColl){
            String entityTypePre = answerQuestionReco.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection answerQuestionList = answerQuestionReco.getDynamicObjectCollection("bid_answerquestions_list");
                for(DynamicObject answerQuestionListRow : answerQuestionList){
                    DynamicObject proposedunit = answerQuestionListRow.getDynamicObject("proposedunit");
                    // proposedunit is treated as a supplier reference and goes through the same
                    // official-supplier lookup.
                    answerQuestionListRow.set("proposedunit", replaceSupId(proposedunit));
                }
            }
        }
        SaveServiceHelper.update(answerQuestionRecoColl.toArray(new DynamicObject[0]));
    }

    /**
     * 开标，供应商、供应商报价明细
     */
    public void syncReplaceREBMOpen(){
        // Bid opening records hold suppliers in two entries per section: supplierentry.supplier
        // and supplierdetail.pursupplier.
        DynamicObjectCollection bidOpenColl = this.orm.query("rebm_bidopen",
                "id,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,bidsection.supplierdetail.id,bidsection.supplierdetail.pursupplier.id,entitytypeid",
                null);
        for(DynamicObject bidOpen : bidOpenColl){
            String entityTypePre = bidOpen.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection bidSection = bidOpen.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        supplierEntryRow.set("supplier", replaceSupId(supplier));
                    }
                    // The quote detail rows are converted right after the supplier rows of the
                    // same section, so both entries end up pointing at the same official supplier.
                    DynamicObjectCollection supplierDetail = bidSectionRow.getDynamicObjectCollection("supplierdetail");
                    for(DynamicObject supplierDetailRow : supplierDetail){
                        DynamicObject purSupplier = supplierDetailRow.getDynamicObject("pursupplier");
                        supplierDetailRow.set("pursupplier", replaceSupId(purSupplier));
                    }
                }
            }
        }
        SaveServiceHelper.update(bidOpenColl.toArray(new DynamicObject[0]));
    }

    /******
     * 开标BOS文件上传，供应商标识，关联供应商ID
     */
    public void syncReplaceREBMSupplierFile(){
        // Bid-opening upload files, like the bargaining files, store the supplier as a plain id
        // and take their entity type from the related record.
        DynamicObjectCollection bustTalkFileColl = this.orm.query("rebm_supplier_file",
                "id,supplierid,sectionid",null);
        for (DynamicObject file : bustTalkFileColl) {
            // Looks up the rebm_bidopen that has a section whose id equals the file's sectionid.
            // When none exists the file is left unchanged.
            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("rebm_bidopen", "id,entitytypeid",
                    new QFilter[]{new QFilter("bidsection.id", "=", file.get("sectionid"))});
            if(bidOpen != null){
                String entityTypePre = bidOpen.getString("entitytypeid").split("_")[0];
                if("rebm".equals(entityTypePre)){
                    // The stored value becomes the official supplier's primary key, not a loaded
                    // object.
                    file.set("supplierid", replaceBusTalkFileSupId(file.get("supplierid")));
                }
            }
        }
        SaveServiceHelper.update(bustTalkFileColl.toArray(new DynamicObject[0]));
    }

    /**
     * 评标，供应商
     */
    public void syncReplaceREBMEvaluation(){
        // Four entities are converted one after another, each saved before the next query. The
        // type comes from the project of the linked evaluation, not from the detail row itself.
        DynamicObjectCollection onlineScoreDetailColl = this.orm.query("rebm_onlinescoredetail",
                "id,supplier.id,onlinebideval.id,onlinebideval.bidproject.id,onlinebideval.bidproject.entitytypeid",
                null);
        for(DynamicObject onlineScoreDetail : onlineScoreDetailColl){
            DynamicObject onlineBidEval = onlineScoreDetail.getDynamicObject("onlinebideval");
            // Detail rows with no linked evaluation are skipped and saved unchanged.
            if(onlineBidEval != null){
                DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
                // The project reached through the evaluation supplies the prefix; only rebm
                // projects are converted.
                String entityTypePre = bidProject.getString("entitytypeid").split("_")[0];
                if("rebm".equals(entityTypePre)){
                    DynamicObject supplier = onlineScoreDetail.getDynamicObject("supplier");
                    onlineScoreDetail.set("supplier", replaceSupId(supplier));
                }
            }
        }
        // Online score details are saved here, before the online supplier details are queried.
        SaveServiceHelper.update(onlineScoreDetailColl.toArray(new DynamicObject[0]));
        // Online supplier details link to the evaluation through onlinebideval, the same path as
        // the score details.
        DynamicObjectCollection onlineSupplierDetailColl = this.orm.query("rebm_onlinesupplierdetail",
                "id,onlinebideval.id,onlinebideval.bidproject.id,onlinebideval.bidproject.entitytypeid,supplier.id",
                null);
        for(DynamicObject onlineSupllierDetail : onlineSupplierDetailColl){
            DynamicObject onlineBidEval = onlineSupllierDetail.getDynamicObject("onlinebideval");
            if(onlineBidEval != null){
                DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
                String entityTypePre = bidProject.getString("entitytypeid").split("_")[0];
                if("rebm".equals(entityTypePre)){
                    DynamicObject supplier = onlineSupllierDetail.getDynamicObject("supplier");
                    onlineSupllierDetail.set("supplier", replaceSupId(supplier));
                }
            }
        }
        SaveServiceHelper.update(onlineSupplierDetailColl.toArray(new DynamicObject[0]));
        // Evaluation score details link through bidevaluation instead of onlinebideval; the rest
        // of the logic is unchanged.
        DynamicObjectCollection bidevalScoreDetailColl = this.orm.query("rebm_bidevalscoredetail",
                "id,supplier.id,bidevaluation.id,bidevaluation.bidproject.id,bidevaluation.bidproject.entitytypeid",
                null);
        for(DynamicObject bidevalScoreDetail : bidevalScoreDetailColl){
            DynamicObject onlineBidEval = bidevalScoreDetail.getDynamicObject("bidevaluation");
            if(onlineBidEval != null){
                DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
                String entityTypePre = bidProject.getString("entitytypeid").split("_")[0];
                if("rebm".equals(entityTypePre)){
                    DynamicObject supplier = bidevalScoreDetail.getDynamicObject("supplier");
                    bidevalScoreDetail.set("supplier", replaceSupId(supplier));
                }
            }
        }
        SaveServiceHelper.update(bidevalScoreDetailColl.toArray(new DynamicObject[0]));
        // Evaluation entries also link through bidevaluation and are the last of the four entities
        // in this step.
        DynamicObjectCollection bidevaluationEntryColl = this.orm.query("rebm_bidevaluationentry",
                "id,supplier.id,bidevaluation.id,bidevaluation.bidproject.id,bidevaluation.bidproject.entitytypeid",
                null);
        for(DynamicObject bidevaluationEntry : bidevaluationEntryColl){
            DynamicObject onlineBidEval = bidevaluationEntry.getDynamicObject("bidevaluation");
            if(onlineBidEval != null){
                DynamicObject bidProject = onlineBidEval.getDynamicObject("bidproject");
                String entityTypePre = bidProject.getString("entitytypeid").split("_")[0];
                if("rebm".equals(entityTypePre)){
                    DynamicObject supplier = bidevaluationEntry.getDynamicObject("supplier");
                    bidevaluationEntry.set("supplier", replaceSupId(supplier));
                }
            }
        }
        // After this save, all four evaluation entities have been written back.
        SaveServiceHelper.update(bidevaluationEntryColl.toArray(new DynamicObject[0]));
    }

    /**
     * 厘清，投标单位
     */
    public void syncReplaceREBMClarify(){
        // Clarification records have no type of their own here, so the query also loads the linked
        // project's entity type.
        DynamicObjectCollection questionClarifyColl = this.orm.query("rebm_questionclarify",
                "id,bidsection.id,bidsection.supplierdetail.id,bidsection.supplierdetail.pursupplier.id,bidproject.id,bidproject.entitytypeid",
                null);
        for( DynamicObject questionClarify : questionClarifyColl){
            // The prefix is read through the bidproject.entitytypeid path. Only rebm projects have
            // their quote detail suppliers converted.
            String entityTypePre = questionClarify.getString("bidproject.entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
               DynamicObjectCollection bidSection = questionClarify.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierDetail = bidSectionRow.getDynamicObjectCollection("supplierdetail");
                    for(DynamicObject supplierDetailRow : supplierDetail){
                        DynamicObject purSupplier = supplierDetailRow.getDynamicObject("pursupplier");
                        // Only the pursupplier field of the supplierdetail rows is changed.
                        // Clarification has no supplierentry.
                        supplierDetailRow.set("pursupplier", replaceSupId(purSupplier));
                    }
                }
            }
        }
        SaveServiceHelper.update(questionClarifyColl.toArray(new DynamicObject[0]));
    }

    /**
     * 议标，供应商、供应商报价
     */
    public void syncReplaceREBMBustalk(){
        // Bargaining records hold both a supplier entry and a quote detail entry under each
        // section.
        DynamicObjectCollection bustalkColl = this.orm.query("rebm_bustalk",
                "id,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,bidsection.supplierdetail.id,bidsection.supplierdetail.pursupplier.id,entitytypeid",
                null);
        for(DynamicObject bustalk : bustalkColl){
            String entityTypePre = bustalk.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection bidSection = bustalk.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                    // Both entries are fetched before either loop runs, and each is then converted
                    // independently.
                    DynamicObjectCollection supplierDetailEntry = bidSectionRow.getDynamicObjectCollection("supplierdetail");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        supplierEntryRow.set("supplier", replaceSupId(supplier));
                    }
                    for(DynamicObject supplierDetailEntryRow: supplierDetailEntry){
                        DynamicObject supplier = supplierDetailEntryRow.getDynamicObject("pursupplier");
                        // Quote detail rows store the supplier in pursupplier, not supplier.
                        supplierDetailEntryRow.set("pursupplier", replaceSupId(supplier));
                    }
                }
            }
        }
        SaveServiceHelper.update(bustalkColl.toArray(new DynamicObject[0]));
    }

    // 缴费，供应商
    public void syncReplaceREBMPay(){
        // The first half converts payment records through their section supplier rows. The second
        // half converts the payment list entity.
        DynamicObjectCollection payColl = this.orm.query("rebm_pay",
                "id,bidsection.id,bidsection.supplierentry.id,bidsection.supplierentry.supplier.id,entitytypeid",
                null);
        for(DynamicObject pay : payColl){
            String entityTypePre = pay.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection bidSection = pay.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        supplierEntryRow.set("supplier",replaceSupId(supplier));
                    }
                }
            }
        }
        // Payment records are saved before the payment list is queried.
        SaveServiceHelper.update(payColl.toArray(new DynamicObject[0]));
        // Payment list rows carry only a project reference, so the project's type has to be loaded
        // separately.
        DynamicObjectCollection payListColl = this.orm.query("bid_pay_list",
                "id,entitytypeid,supplier.id,bidproject.id",
                null);
        for(DynamicObject pay : payListColl){
            DynamicObject supplier = pay.getDynamicObject("supplier");
            // Loads the rebm_project with the list row's project id. Rows are converted when that
            // project's prefix is rebm.
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle("rebm_project", "id,entitytypeid",
                    new QFilter[]{new QFilter("id", "=", pay.getDynamicObject("bidproject").getPkValue())});
            String entityTypePre = bidProject.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                pay.set("supplier", replaceSupId(supplier));
            }
        }
        SaveServiceHelper.update(payListColl.toArray(new DynamicObject[0]));
    }

    /**
     * 定标，供应商、供应商报价明细
     */
    public void syncReplaceREBMDecision(){
        // Award decisions keep suppliers in three entries per section: supplierentry.supplier,
        // supfinaldetail.lpursupplier and supbackdetail.pursupplier.
        DynamicObjectCollection decisionColl = this.orm.query("rebm_decision",
                "id,entitytypeid,bidsection.id,bidsection.supplierentry.id,bidsection.supfinaldetail.id,bidsection.supbackdetail.id,bidsection.supplierentry.supplier.id," +
                        "bidsection.supfinaldetail.lpursupplier.id,bidsection.supbackdetail.pursupplier.id",
                null);
        for(DynamicObject decision : decisionColl){
            String entityTypePre = decision.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                DynamicObjectCollection bidSection = decision.getDynamicObjectCollection("bidsection");
                for(DynamicObject bidSectionRow : bidSection){
                    DynamicObjectCollection supplierEntry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                    DynamicObjectCollection supplierFinalEntry = bidSectionRow.getDynamicObjectCollection("supfinaldetail");
                    DynamicObjectCollection supplierBackEntry = bidSectionRow.getDynamicObjectCollection("supbackdetail");
                    for(DynamicObject supplierEntryRow : supplierEntry){
                        DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                        supplierEntryRow.set("supplier",replaceSupId(supplier));
                    }
                    for(DynamicObject supplierFinalEntryRow : supplierFinalEntry){
                        // The final detail names its supplier field lpursupplier, unlike the
                        // backup detail below.
                        DynamicObject supplier = supplierFinalEntryRow.getDynamicObject("lpursupplier");
                        supplierFinalEntryRow.set("lpursupplier",replaceSupId(supplier));
                    }
                    for(DynamicObject supplierBackEntryRow : supplierBackEntry){
                        DynamicObject supplier = supplierBackEntryRow.getDynamicObject("pursupplier");
                        supplierBackEntryRow.set("pursupplier",replaceSupId(supplier));
                    }
                }
            }
        }
        // All three entries of each decision are saved in one update.
        SaveServiceHelper.update(decisionColl.toArray(new DynamicObject[0]));
    }

    /**
     * 战略协议，供应商
     */
    public void syncReplaceREBMStrategicAgreement(){
        // Strategic agreements hold the supplier directly in the supplierid field, a reference and
        // not an entry row.
        DynamicObjectCollection strategicAgreementColl = this.orm.query("rebm_strategicagreement",
                "id,supplierid.id,entitytypeid",
                null);
        for(DynamicObject strategicAgreement : strategicAgreementColl){
            String entityTypePre = strategicAgreement.getString("entitytypeid").split("_")[0];
            if("rebm".equals(entityTypePre)){
                // supplierid is read as a reference object here, unlike the plain ids used in the
                // upload file entities.
                DynamicObject supplier = strategicAgreement.getDynamicObject("supplierid");
                strategicAgreement.set("supplierid", replaceSupId(supplier));
            }
        }
        SaveServiceHelper.update(strategicAgreementColl.toArray(new DynamicObject[0]));
    }



    /**
     * 根据供应商基础资料查询对应官方供应商，并替换供应商字段
     */
    private DynamicObject replaceSupId(DynamicObject supplier){
        // A null supplier skips the lookup and is returned as null.
        if(supplier != null){
            // Finds the official supplier whose syssupplier equals this supplier's primary key.
            // For example, a supplier with key 7 is replaced by the official record whose
            // syssupplier is 7.
            DynamicObject officialSupplier = BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id",
                    new QFilter[]{new QFilter("syssupplier", "=", supplier.getPkValue())});
            // With no matching official supplier, control falls through and the original object is
            // returned.
            if(officialSupplier != null){
                return officialSupplier;
            }
        }
        // Returning the argument unchanged means callers can set the field back without checking
        // whether a replacement was found.
        return supplier;
    }

    /**
     * 供应商标识，官方供应商ID
     */
    private Object replaceBusTalkFileSupId(Object supplier){
        // Takes the raw supplierid value rather than a loaded object and matches it directly
        // against syssupplier. When a match exists, the official supplier's id is returned.
        if(supplier != null){
            // The raw value is compared with syssupplier without any conversion.
            DynamicObject officialSupplier = BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id",
                    new QFilter[]{new QFilter("syssupplier", "=", supplier)});
            if(officialSupplier != null){
                // Only the primary key is returned, because the file entities store the supplier
                // as a plain id.
                return officialSupplier.getPkValue();
            }
        }
        // An unmatched or null id comes back as passed, leaving supplierid as it was.
        return supplier;
    }
}
