/*
 * Lets the user choose the owning project of a bid decision, either per unsigned section or once
 * for the whole decision, and then signs the decision. The caller passes bidProjectId,
 * bidDecisionId and enableMultiSection as custom params, which the prefill, picker and save steps
 * read. afterCreateNewData prefills choices from the purchase projects on the bid project's
 * sections, and beforeF7Select narrows the project picker to purchase projects. On save,
 * beforeDoOperation checks each chosen project's source, writes the choices back to the decision
 * sections, runs the decision's signexc operation and opens a modal wait page. closedCallBack then
 * reports signSuccess or signFailed to the parent and closes this form.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.bid.common.enums.BidDecisionSectionStatusEnum;

public class BidBelongProjectUI extends AbstractFormPlugin implements BeforeF7SelectListener {
    // 分标分录
    private static final String TABLE_SECTIONENTITY = "sectionentity";
    /**
     * Holds the primary key of the decision section a row was created from; save loads that
     * section by this key to write the choice back.
     */
    private static final String KEY_SECTIONENTITY_ID = "sectionid";
    private static final String KEY_SECTIONNAME = "sectionname";
    // 字段
    private static final String KEY_BELONGPROJECT = "belongproject"; // 归属项目

    public BidBelongProjectUI() {}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置基础资料过滤
        BasedataEdit belongProjectEdit = getView().getControl(KEY_BELONGPROJECT);
        // Registering here makes beforeF7Select run when the project picker opens; that method
        // filters only when the field name is belongproject.
        belongProjectEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object bidProId = getView().getFormShowParameter().getCustomParam("bidProjectId");
        Object bidDecisionId = getView().getFormShowParameter().getCustomParam("bidDecisionId");
        // enableMultiSection must be passed, or the unboxing fails with a NullPointerException.
        boolean enableMultiSection = (boolean) getView().getFormShowParameter().getCustomParam("enableMultiSection");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProId, "npbm_project");
        // Without a bid project or a decision, nothing is prefilled and the form opens empty.
        if (bidProject == null) {
            return;
        }
        // Loads only the name, owning project and sign status of each decision section, which is
        // all the prefill reads.
        DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionId, "npbm_decision", "id,bidsection.sectionname,bidsection.belongproject,bidsection.signstatus");
        if (bidDecision == null) {
            return;
        }
        DynamicObjectCollection sections = bidDecision.getDynamicObjectCollection("bidsection");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        if (enableMultiSection) {
            //分标情况下默认带出相同分标名称的未签订的分标项目

            // 未签订的分标
            DynamicObjectCollection toSignSection = new DynamicObjectCollection();
            // Signed sections get no row, so a decision with three sections, one of them SIGNED,
            // yields two rows.
            for (int i = 0; i < sections.size(); i++) {
                DynamicObject section = sections.get(i);
                if (!BidDecisionSectionStatusEnum.SIGNED.getVal().equals(section.getString("signstatus"))) {
                    toSignSection.add(section);
                }
            }

            int size = toSignSection.size();
            DynamicObjectCollection bidProjectSectionCol = bidProject.getDynamicObjectCollection("bidsection");
            // All rows are created in one batch first, so row i always matches toSignSection entry
            // i.
            model.batchCreateNewEntryRow(TABLE_SECTIONENTITY, size);
            for (int i = 0; i < size; i++) {

                DynamicObject section = toSignSection.get(i);
                String sectionName = section.getString("sectionname");
                // 在项目的分标里找相同名称的分标
                for (int j = 0; j < bidProjectSectionCol.size(); j++) {
                    DynamicObject bidProjectSection = bidProjectSectionCol.get(j);
                    if (StringUtils.equals(sectionName, bidProjectSection.getString("sectionname"))) {
                        DynamicObjectCollection purplanCol = bidProjectSection.getDynamicObjectCollection("projectentry");
                        if (purplanCol != null && purplanCol.size() > 0) {
                            DynamicObject pro = purplanCol.get(0);
                            DynamicObject purProject = pro.getDynamicObject("purentryproject");
                            if (purProject != null) {
                                getModel().setValue("belongproject", purProject.getPkValue(), i);
                                break;
                            }
                        }
                    }
                }

                // Name and id are set on every row even when no project was found, so save can
                // still load and write back each section.
                model.setValue("sectionname", section.get("sectionname"), i);
                model.setValue("sectionid", section.getPkValue(), i);
            }

            // Refreshes the grid so the batch-created rows and their values show.
            getView().updateView(TABLE_SECTIONENTITY);
        } else {
            //尝试带出总标能带出的项目
            DynamicObjectCollection sectionCol = bidProject.getDynamicObjectCollection("bidsection");
            if (sectionCol != null && sectionCol.size() > 0) {
                DynamicObject section = sectionCol.get(0);
                DynamicObjectCollection purplanCol = section.getDynamicObjectCollection("projectentry");
                if (purplanCol != null && purplanCol.size() > 0) {
                    DynamicObject pro = purplanCol.get(0);
                    DynamicObject purProject = pro.getDynamicObject("purentryproject");
                    if (purProject != null) {
                        getModel().setValue(KEY_BELONGPROJECT, purProject.getPkValue());
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        // Only the belongproject picker is filtered; this plugin leaves other pickers unchanged.
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, KEY_BELONGPROJECT)) {
            Object bidProId = getView().getFormShowParameter().getCustomParam("bidProjectId");
            // The picker's choices come from the bid_project entity, while the prefill reads
            // npbm_project.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProId, "bid_project");
            // 分标时，联动分录的带出设置其所属项目的过滤
            boolean enableMultiSection = (Boolean)getView().getFormShowParameter().getCustomParam("enableMultiSection");
            Set<Object> purProIds = null;
            if (enableMultiSection) {
                // 如果当前是分录行
                int rowIndex = paramBeforeF7SelectEvent.getRow();
                // A row index of -1 means the picker was not opened from an entry row; purProIds
                // then stays null and no filter is set.
                if (rowIndex != -1) {
                    DynamicObject sectionEntry = (DynamicObject)this.getModel().getEntryRowEntity(TABLE_SECTIONENTITY, rowIndex);
                    String sectionName = sectionEntry.getString(KEY_SECTIONNAME);
                    // A row without a section name gets no filter.
                    if (StringUtils.isBlank(sectionName)) {
                        return;
                    }

                    DynamicObjectCollection sections = (DynamicObjectCollection)project.getDynamicObjectCollection("bidsection");
                    Iterator iterator = sections.iterator();
                    DynamicObject section;

                    while(iterator.hasNext()) {
                        section = (DynamicObject)iterator.next();
                        // The first bid project section with a matching name decides; null
                        // purchase projects are dropped before their ids are collected.
                        if (sectionName.equals(section.getString("sectionname"))) {
                            purProIds = (Set)section.getDynamicObjectCollection("projectentry").stream().map((purDetail) -> {
                                return purDetail.getDynamicObject("purentryproject");
                            }).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                            break;
                        }
                    }
                }
            } else {
                // Without sections, purchase projects from every bid project section are allowed,
                // and the set drops ids shared by several sections.
                purProIds = (Set)project.getDynamicObjectCollection("bidsection").stream().flatMap((section) -> {
                    return section.getDynamicObjectCollection("projectentry").stream();
                }).map((purDetail) -> {
                    return purDetail.getDynamicObject("purentryproject");
                }).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            }

            // An empty set leaves the picker unfiltered rather than showing an empty list.
            if (purProIds == null || purProIds.size() == 0) {
                return;
            }

            QFilter qFilter = new QFilter("id", "in", purProIds);
            ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
            // Sets the id-in filter on the list the picker opens; for example, ids {11, 12} let
            // only those two projects be chosen.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the save operation runs the checks, write-back and signing below.
        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            // Clears any cancel flag set before this point, including one set by the superclass
            // call; each failed check below sets it back to true.
            args.setCancel(false);
            boolean partSign = false; // 是否分标签订
            boolean enableMultiSection = (boolean) getView().getFormShowParameter().getCustomParam("enableMultiSection");
            Object bidDecisionId = getView().getFormShowParameter().getCustomParam("bidDecisionId");
            // Collects the ids of sections that got a project; the wait page receives them as
            // sectionids.
            List<Object> signSectionIdList = new ArrayList<>();
            if (enableMultiSection) {
                // 回写各分标的归属项目，至少需选择一个项目
                boolean noProj = true;
                DynamicObjectCollection sections = getModel().getEntryEntity(TABLE_SECTIONENTITY);
                // Each row is checked and saved in turn, so rows before a rejected one are already
                // written when the operation is cancelled.
                for (int i = 0; i < sections.size(); i++) {
                    DynamicObject section = (DynamicObject) sections.get(i);
                    String sectionId = section.getString(KEY_SECTIONENTITY_ID);
                    DynamicObject belongProj = section.getDynamicObject("belongproject");
                    // 1.校验项目来源
                    String source = belongProj == null ? null : belongProj.getString("projectsource");
                    // A row without a project has a null source and passes this check.
                    if(easProjectFlag(source)) {
                        getView().showTipNotification("项目\"" + ((DynamicObject) belongProj).getString("name") + "\"不是EAS项目，不允许生成EAS合同。");
                        args.setCancel(true);
                        return;
                    }
                    // 2.回写分标的归属项目
                    section = BusinessDataServiceHelper.loadSingle(sectionId, "rebm_decisionsection", "belongproject,signstatus");
                    if (belongProj == null) {
                        // A row left empty clears any project already stored on its section.
                        section.set("belongproject", null);
                    } else {
                        section.set("belongproject", belongProj.getPkValue());
                        signSectionIdList.add(sectionId);
                        if (noProj) {
                            noProj = false;
                        }
                    }
                    BusinessDataServiceHelper.save(section.getDataEntityType(), new DynamicObject[]{section}); // 保存反写结果
                }

                // Cancels when no row has a project; the sections written above stay saved.
                if (noProj) {
                    getView().showTipNotification("请选择归属”工程项目“。");
                    args.setCancel(true);
                    return;
                }
            } else {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject belongproject = (DynamicObject)dataEntity.getDynamicObject("belongproject");
                String projectSource = belongproject == null ? null : belongproject.getString("projectsource");
                // A null project passes this check and is caught by the empty check below.
                if (easProjectFlag(projectSource)) {
                    getView().showTipNotification("该项目不是EAS项目，不允许生成EAS合同。");
                    args.setCancel(true);
                    return;
                }

                DynamicObject purPro = (DynamicObject) getModel().getValue(KEY_BELONGPROJECT);
                if (purPro == null) {
                    getView().showTipNotification("请选择归属”工程项目“。");
                    args.setCancel(true);
                    return;
                }
                // 给分标上的项目赋值
                DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionId, "npbm_decision", "id,bidsection.belongproject");
                bidDecision.getDynamicObjectCollection("bidsection").stream().forEach((section) -> {
                    section.set(KEY_BELONGPROJECT, purPro.getPkValue());
                    signSectionIdList.add(section.getPkValue());
                });
                BusinessDataServiceHelper.save(bidDecision.getDataEntityType(), new DynamicObject[]{bidDecision}); // 保存反写结果
            }

            // 执行决策的签订操作
            DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionId, "npbm_decision");
            OperationServiceHelper.executeOperate("signexc", "npbm_decision", new DynamicObject[]{bidDecision}, OperateOption.create());
            // 打开等待页面,显示签订结果

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rebm_pagetowait");
            showParameter.setCustomParam("sectionids", signSectionIdList);
            showParameter.setCustomParam("decisionId", bidDecisionId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            // closedCallBack matches the action id toClose to recognise the wait page closing.
            CloseCallBack callback = new CloseCallBack(this, "toClose");
            showParameter.setCloseCallBack(callback);
            getView().showForm(showParameter);
        }
    }

    // 来源为ec、REMD或addnew的项目不是EAS项目
    protected boolean easProjectFlag(String proSource) {
        // A null source or any other source returns false, so only these three sources are
        // rejected.
        return "ec".equals(proSource) || "REMD".equals(proSource) || "addnew".equals(proSource);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String id = closedCallBackEvent.getActionId();
        // Handles only the wait page callback.
        if(StringUtils.equals("toClose", id)){
            @SuppressWarnings("unchecked")
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
            // No return data leaves this form open without telling the parent.
            if (returnData == null) {
                return;
            }
            // A success value of "true" reports signSuccess and "false" reports signFailed; any
            // other value leaves the form open and the parent is not told.
            if("true".equals(returnData.get("success"))){
                Map<String, Object> map = new HashMap<>();
                map.put("success", "signSuccess");
                getView().returnDataToParent(map);
                getView().close();
            }else if("false".equals(returnData.get("success"))){
                Map<String, Object> map = new HashMap<>();
                map.put("success", "signFailed");
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }
}
