/*
 * Builds a sign-confirmation form over a purchase decision. Before binding, it reads the decision
 * whose id arrives as the custom parameter decisionId. It then fills the signinfoentry grid with
 * one row per purchase project for each recommended, unsigned supplier of every section not yet
 * signed, splitting the winning bid over those rows. Editing a row's tax-inclusive amount
 * recomputes its tax-exclusive amount. On the confirm operation the single selected row becomes an
 * ec_out_contract or a recon_contractbill, chosen by the rebm integratetactics system parameter;
 * the contract is saved, opened in the parent view when permitted, and results go back to the
 * parent view as a map keyed by callbackStatus plus section name to supplier pk.
 */
package kd.repc.npbm.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.repc.common.util.resm.PermissionUtil;
import kd.repc.rebas.common.util.ReMethodUtil;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.NumberUtil;

/**
 * Lifecycle hooks beforeBindData, afterDoOperation and propertyChanged drive all the work; the
 * class keeps no state besides two constants, so every method reads the view, model or request
 * context directly.
 */
public class BidConfirmSignInfoUI extends AbstractFormPlugin {

    /**
     * Key under which the parent receives the outcome; it is paired with SUCCESS, or in
     * returnDataToParent with "fail" plus an errorMessage entry.
     */
    private static final String CALLBACKSTATUS = "callbackStatus";

    private static final String SUCCESS = "success";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection signInfoEntry = dataEntity.getDynamicObjectCollection("signinfoentry");
        // Fields requested for the decision load, covering the section entry and its nested
        // supplier entry that getSectionData reads for sign status, flags and prices.
        String selectProperties = String.join(",", "bidsection", "sectionname", "issigned", "supplierentry",
                "supplier", "bidproject", "isrecommended", "issign", "finalprice", "finaltaxrate", "signstatus",
                "finalvat", "finalexceptvat");
        DynamicObject decision = getDecisionData(selectProperties);
        // Rows are appended to the model's signinfoentry collection before binding, so the grid
        // shows them on first display without an explicit view update.
        getSectionData(signInfoEntry, decision);
    }

    /**
     * 描述: 根据标段查询单据信息
     * @param signInfoEntry DynamicObjectCollection 签约信息分录行
     * @param decision DynamicObject 采购决策单
     */
    protected void getSectionData(DynamicObjectCollection signInfoEntry, DynamicObject decision) {
        // Sections are walked in decision order; a section whose signstatus is exactly "signed" is
        // skipped, and any other value counts as unsigned.
        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
        Object projectId = decision.getDynamicObject("bidproject").getPkValue();
        for (int i = 0; i < bidsection.size(); i++) {
            DynamicObject section = bidsection.get(i);
            String signFlag = section.getString("signstatus");
            //未签约的标段
            if (!"signed".equals(signFlag)) {
                //投标供应商分录
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                String selectProperties = String.join(",", "bidsection", "sectionname", "projectentry", "purentryproject");
                // The same rebm_project is loaded again for each unsigned section; the map built
                // from it is keyed by section name, so decision sections and project sections are
                // matched by name, not by id.
                DynamicObject belongProjects = BusinessDataServiceHelper.loadSingle(projectId, "rebm_project", selectProperties);
                Map<String, Set<DynamicObject>> proMap = getBidProject(belongProjects);
                //已中标,未签约的供应商
                for (int j = 0; j < supplierEntry.size(); j++) {
                    DynamicObject supplier = supplierEntry.get(j);
                    boolean isrecommended = supplier.getBoolean("isrecommended");
                    boolean issign = supplier.getBoolean("issign");
                    // Only suppliers that are recommended and not yet signed get rows; a supplier
                    // with either flag the other way contributes nothing.
                    if (isrecommended && !issign) {
                        //一个供应商拆分多行分录
                        createSignInfoEntryRow(signInfoEntry, supplier, proMap, section);
                    }
                }
            }

        }
    }

    /**
     * 描述: 按标段名称归集采购项目
     * @param belongProjects DynamicObject 招采项目单据
     * @return Map<String, Set<DynamicObject>>
     */
    protected Map<String, Set<DynamicObject>> getBidProject(DynamicObject belongProjects) {
        // Maps each project section's name to the distinct purentryproject objects of its project
        // entries.
        Map<String, Set<DynamicObject>> proMap = new HashMap<>();
        DynamicObjectCollection bidsection = belongProjects.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidsection.size(); i++) {
            DynamicObject section = bidsection.get(i);
            String sectionName = section.getString("sectionname");
            DynamicObjectCollection projectEntry = section.getDynamicObjectCollection("projectentry");
            // Sections without project entries are left out of the map, so createSignInfoEntryRow
            // later finds null for them and adds no rows.
            if (projectEntry.size() == 0) {
                continue;
            }
            Set<DynamicObject> purProjects = new HashSet<>();
            for (int j = 0; j < projectEntry.size(); j++) {
                DynamicObject pro = projectEntry.get(j);
                DynamicObject purEntryProject = pro.getDynamicObject("purentryproject");
                // Entries with no purchase project are dropped; if every entry is dropped the
                // section maps to an empty set and yields no rows.
                if (purEntryProject != null) {
                    purProjects.add(purEntryProject);
                }
            }
            // Two sections with the same name share one key, so the later section's set replaces
            // the earlier one.
            proMap.put(sectionName, purProjects);
        }
        return proMap;
    }

    /**
     * 描述: 一个供应商拆分多行分录
     * @param signInfoEntry DynamicObjectCollection 签约信息分录行
     * @param supplier DynamicObject 供应商
     * @param proMap Map<String, Set<DynamicObject>> 标段对应的采购项目
     * @param section DynamicObject 标段
     */
    protected void createSignInfoEntryRow(DynamicObjectCollection signInfoEntry, DynamicObject supplier,
                                          Map<String, Set<DynamicObject>> proMap, DynamicObject section) {
        // Running total of the shares already assigned; it is only accumulated when the bid is
        // split over more than one project.
        BigDecimal sum = BigDecimal.ZERO;
        String sectionName = section.getString("sectionname");
        Set<DynamicObject> purProjects = proMap.get(sectionName);
        if (purProjects == null) {
            return;
        }
        int i = 0;
        // HashSet iteration order is unspecified, so which project receives the last,
        // back-calculated share is not fixed.
        for (DynamicObject purproject : purProjects) {
            DynamicObject signInfoEntryRow = signInfoEntry.addNew();
            signInfoEntryRow.set("sectionname", sectionName);
            signInfoEntryRow.set("bidsupplier", supplier.get("supplier"));
            signInfoEntryRow.set("finalprice", supplier.get("finalprice"));
            signInfoEntryRow.set("taxrate", supplier.get("finaltaxrate"));
            signInfoEntryRow.set("project", purproject);
            //含税金额
            BigDecimal taxrateprice = NumberUtil.divide(supplier.get("finalprice"), purProjects.size());
            if (purProjects.size() > 1) {
                //多个投资经营主体,则最后一行根据中标金额反算,否则会丢失精度
                if (i == purProjects.size() - 1) {
                    // Example: a bid of 100 over 3 projects; if each share comes out as 33.33, the
                    // first two rows get 33.33 and the last gets 100 - 66.66 = 33.34, so the rows
                    // add up to the bid.
                    taxrateprice = NumberUtil.subtract(supplier.get("finalprice"), sum);
                }
                sum = NumberUtil.add(sum, taxrateprice);
            }
            //不含税金额 = 含税金额 / （1+税率）
            BigDecimal notaxrateprice = NumberUtil.divide(taxrateprice, NumberUtil.add(supplier.get("finaltaxrate"), 1));
            signInfoEntryRow.set("taxrateprice", taxrateprice);
            signInfoEntryRow.set("notaxrateprice", notaxrateprice);
            List<Long> userIds = new ArrayList<>();
            // The current user's name is looked up once per row; if the lookup returns nothing,
            // the user cell stays empty.
            userIds.add(Long.parseLong(RequestContext.get().getUserId()));
            List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[] {"name"}, null);
            if (userInfo != null && userInfo.size() > 0) {
                signInfoEntryRow.set("user", userInfo.get(0).get("name"));
            }
            signInfoEntryRow.set("date", new Date());
            // The decision section's pk is kept on the row because the contract builders and
            // setCqConplan need the section id, not only its name.
            signInfoEntryRow.set("sectionid", section.getPkValue());
            i++;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only confirm creates a contract; any other operation falls through to closing this view.
        if ("confirm".equals(operateKey)) {
            EntryGrid signInfo = this.getControl("signinfoentry");
            DynamicObjectCollection signInfoEntry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("signinfoentry");
            // Selected row indexes from the grid are used directly as indexes into the model's
            // entry collection.
            int[] selectRows = signInfo.getSelectRows();
            // Exactly one row must be selected; both early returns below leave this form open so
            // the user can reselect.
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择一条签约数据。");
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification("一个签约单不支持多个项目、多个供应商，请重新选择。");
                return;
            }
            DynamicObject infoEntryRow = signInfoEntry.get(selectRows[0]);
            DynamicObject project = infoEntryRow.getDynamicObject("project");
            // The project's projectsource must match the source implied by the parameter: "REMD"
            // when integratetactics is "1", "ec" for any other value.
            String source = project.getString("projectsource");
            //集成策略：1 为地产项目，其余为建筑项目
            Object systemParameterValue = SystemParamHelper.getSystemParameterValue("rebm", null, "integratetactics");
            String proSource = ("1".equals(systemParameterValue)) ? "REMD" : "ec";
            if (!proSource.equals(source)) {
                getView().showErrorNotification("该项目不是" + getProjectName(proSource) + "，不允许生成合同。");
                return;
            }
            //集成策略为 3 时生成建筑合同，否则生成地产合同
            if ("3".equals(systemParameterValue)) {
                // Value "3" with an ec project builds an ec_out_contract; value "1" with a REMD
                // project, or any other value with an ec project, builds a recon_contractbill.
                createEcContract(infoEntryRow);
            } else {
                //创建地产合同
                createCqcontractData(infoEntryRow);
            }
            // Reached only when contract creation did not throw; a KDBizException from saveData
            // ends the handler before the refresh and the close.
            this.getView().getParentView().invokeOperation("refresh");
        }
        // Closing ends this form after the confirm path finishes or after any other operation; the
        // validation returns above skip it.
        this.getView().close();
    }

    /**
     * 描述：创建地产合同
     * @param infoEntryRow  DynamicObject  签约信息分录行
     */
    protected void createCqcontractData(DynamicObject infoEntryRow) {
        //创建地产合同
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("recon_contractbill_cc");
        // The contract is built on the recon_contractbill_cc entity type, while saveData saves it
        // through the save operation of recon_contractbill.
        DynamicObject contractCC = new DynamicObject(mainType);
        // Links the contract back to the decision and the section this sign row came from.
        contractCC.set("decisionbillid", this.getView().getFormShowParameter().getCustomParam("decisionId"));
        contractCC.set("decisionsectionid", infoEntryRow.get("sectionid"));
        // The row rate is a fraction, while bd_taxrate is matched on the rate times 100, so 0.09
        // is looked up as 9.
        BigDecimal taxRate = NumberUtil.multiply(infoEntryRow.getBigDecimal("taxrate"), new BigDecimal(100));
        //返回结果为空说明系统无该费率
        DynamicObject bdTaxRate = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id",
                new QFilter[] {new QFilter("taxrate", "=", taxRate)});
        // With no matching rate record, the scaled rate itself is stored and the contract is
        // flagged as multi-rate instead of referencing a bd_taxrate.
        if (bdTaxRate == null) {
            contractCC.set("taxrate", taxRate);
            contractCC.set("multitaxrateflag", true);
        } else {
            contractCC.set("bd_taxrate", bdTaxRate);
        }
        // The id is generated up front so the contract can be reloaded by it after saveData, which
        // does not return its save result.
        long id = ORM.create().genLongId(mainType);
        contractCC.set("id", id);

        //保存合同
        saveData(contractCC, infoEntryRow);
        //打开合同编辑页面
        DynamicObject savedContract = BusinessDataServiceHelper.loadSingle("recon_contractbill", "id",
                new QFilter[] {new QFilter("id", "=", id)});
        // The reload shows whether the save stored the contract; after a failed save there is
        // nothing to open, and saveData has already sent the failure to the parent.
        if (savedContract != null) {
            editContract(id, "recon", "recon_contractbill");
        }
    }

    /**
     * 描述: 设置合同字段并保存
     * @param contractCC  DynamicObject       合同对象
     * @param infoEntryRow  DynamicObject     签约信息对象
     */
    protected void saveData(DynamicObject contractCC, DynamicObject infoEntryRow) {
        DynamicObject belongproject = infoEntryRow.getDynamicObject("project");
        Object belongProjectId = belongproject.getPkValue();
        DynamicObject belongManageOrg = belongproject.getDynamicObject("belongmanageorg");
        String selectProperties =
                String.join(",", "id", "fullname");
        // Looks up the master-data project whose purprojectid is the sign row's purchase project
        // and whose isbase flag is set.
        DynamicObject project = BusinessDataServiceHelper.loadSingle("repmd_projectbill", selectProperties,
                new QFilter[] {new QFilter("purprojectid", "=", belongProjectId), new QFilter("isbase", "=", true)});
        // Both checks throw before anything is saved, so a missing project or manage org aborts
        // contract creation and the rest of the confirm handler.
        if (project == null) {
            throw new KDBizException("查询不到关联的主数据项目。");
        }
        if (belongManageOrg == null) {
            throw new KDBizException("归属管理组织为空。");
        }
        contractCC.set("project", project);
        contractCC.set("org", belongManageOrg);
        String number = "";
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("recon_contractbill");
        DynamicObject contractbill = new DynamicObject(mainType);
        String select =
                String.join(",", "org", "billno", "bidsection", "sectionname", "supplierentry", "issign", "bidproject");
        //采购决策单
        DynamicObject dataEntity = getDecisionData(select);
        // The number comes from the recon_contractbill code rule evaluated against this contract,
        // falling back to the decision's billno when no rule is found.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("recon_contractbill", contractCC, null);
        if (null != codeRule) {
            number = CodeRuleServiceHelper.getNumber(codeRule, contractCC);
        } else {
            number = dataEntity.getString("billno");
        }
        contractCC.set("billno", number);
        contractCC.set("billstatus", "A");
        contractCC.set("bizdate", new Date());
        // The contract name is the decision's bid project name followed by the fixed suffix.
        contractCC.set("billname", dataEntity.getDynamicObject("bidproject").getString("name") + "采购合同");
        contractCC.set("bidproject", dataEntity.getDynamicObject("bidproject"));
        contractCC.set("valuationmode", "FixedTotalPrice");
        contractCC.set("partyb", infoEntryRow.getDynamicObject("bidsupplier"));
        contractCC.set("partybname", infoEntryRow.getDynamicObject("bidsupplier").get("name"));
        contractCC.set("creator", RequestContext.get().getUserId());
        contractCC.set("createtime", new Date());
        contractCC.set("bizstatus", "05TODO");
        //金额取中标供应商的中标报价计算，不含税金额： 含税金额 / （1+税率）
        contractCC.set("oriamt", infoEntryRow.get("taxrateprice"));
        contractCC.set("amount", infoEntryRow.get("taxrateprice"));
        contractCC.set("notaxamt", infoEntryRow.get("notaxrateprice"));
        //税额
        contractCC.set("tax", NumberUtil.subtract(infoEntryRow.get("taxrateprice"), infoEntryRow.get("notaxrateprice")));
        //人民币
        contractCC.set("currency", "1");
        //人民币
        contractCC.set("oricurrency", "1");
        contractCC.set("handler", RequestContext.get().getUserId());
        // The business department is the current user's main org, not the project's manage org set
        // above.
        long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(RequestContext.get().getUserId()));
        contractCC.set("bizdepart", mainOrgId);
        contractCC.set("dycostflag", true);
        contractCC.set("valuationmode", "FixedTotalPrice");

        //根据采购类型 填充对应合同类型
        DynamicObject purType = dataEntity.getDynamicObject("bidproject").getDynamicObject("purtype");
        if (purType != null) {
            DynamicObject purTypeObj = BusinessDataServiceHelper.loadSingle(purType.getPkValue(), "npbm_purtype");
            // getContractType picks, from integratetactics, which contract type field of the
            // purchase type to read.
            String contractType = getContractType();
            DynamicObject contractTypeObj = purTypeObj.getDynamicObject(contractType);
            contractCC.set("contracttype", contractTypeObj);
        }
        //保存地产合同
        OperationResult executeOperate =
                OperationServiceHelper.executeOperate("save", "recon_contractbill", new DynamicObject[] {contractCC},
                        OperateOption.create());
        // The cost split is created only after a successful save, because it is keyed by the saved
        // contract's pk. The parent receives the success status and the section-to-supplier
        // pair below only after a successful save; otherwise it receives the failure.
        if (executeOperate.isSuccess()) {
            //生成合同拆分
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            // Passes the decision already loaded here so setCqConplan can resolve the section name
            // from the stored section id.
            setCqConplan(bidProject.getPkValue(), infoEntryRow.get("sectionid"), contractCC.getPkValue(), dataEntity);
        } else {
            // The failure map carries the joined error messages; the success map below is never
            // sent on this branch.
            returnDataToParent(infoEntryRow, contractCC.getLong("id"), executeOperate);
            return;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put(CALLBACKSTATUS, SUCCESS);
        // Besides the status, the map holds one entry keyed by section name whose value is the
        // winning supplier's pk.
        map.put(infoEntryRow.get("sectionname"), infoEntryRow.getDynamicObject("bidsupplier").getPkValue());
        this.getView().returnDataToParent(map);
    }

    /**
     * 描述: 查询采购决策单
     * @param selectProperties String       需要的字段
     * @return  DynamicObject               采购决策单
     */
    protected DynamicObject getDecisionData(String selectProperties) {
        // Each call reloads the decision by the decisionId custom parameter, so callers get a
        // fresh object with the fields they request.
        Object decisionId = this.getView().getFormShowParameter().getCustomParam("decisionId");
        return BusinessDataServiceHelper.loadSingle(decisionId, "npbm_decision", selectProperties);
    }

    /**
     * 描述：项目来源名称
     * @param proSource    String    项目来源
     * @return   String               项目来源名称
     */
    protected String getProjectName(String proSource) {
        // Any source other than "ec" is named a real estate project, matching the REMD branch in
        // afterDoOperation.
        return ("ec".equals(proSource)) ? "建筑项目" : "地产项目";
    }

    /**
     * 描述：创建建筑合同
     * @param infoEntryRow  DynamicObject  签约信息对象
     */
    protected void createEcContract(DynamicObject infoEntryRow) {
        MainEntityType ecOutContract = EntityMetadataCache.getDataEntityType("ec_out_contract");
        DynamicObject contract = new DynamicObject(ecOutContract);
        DynamicObject purproject = infoEntryRow.getDynamicObject("project");
        //采购项目
        Object bdProjectId = purproject.getDynamicObject("bdproject").getPkValue();
        String select = String.join(",", "org", "billno", "bidproject");
        DynamicObject dataEntity = getDecisionData(select);
        //查询关联的建筑项目
        DynamicObject ecProject =
                BusinessDataServiceHelper.loadSingle("ec_project", "id", new QFilter[] {new QFilter("bdproject", "=", bdProjectId)});
        if (ecProject != null) {
            contract.set("project", ecProject);
        }
        long id = ORM.create().genLongId(ecOutContract);
        contract.set("id", id);
        contract.set("org", purproject.get("belongmanageorg"));
        // The decision billno is used as the contract number; no code rule is consulted on this
        // path.
        contract.set("billno", dataEntity.getString("billno"));
        contract.set("billname", dataEntity.getDynamicObject("bidproject").getString("name") + "采购合同");
        contract.set("bidprojectf7", dataEntity.getDynamicObject("bidproject"));
        contract.set("bidsection", infoEntryRow.get("sectionname"));
        contract.set("fiaccountorg", purproject.get("fiaccountorg"));
        //甲方
        contract.set("parta", dataEntity.get("org"));
        //乙方
        contract.set("partb", infoEntryRow.getDynamicObject("bidsupplier").get("syssupplier"));
        contract.set("originaloftaxamount", infoEntryRow.get("taxrateprice"));
        contract.set("totaloftaxamount", infoEntryRow.get("taxrateprice"));
        contract.set("originalamount", infoEntryRow.get("notaxrateprice"));
        contract.set("taxamount", NumberUtil.subtract(infoEntryRow.get("taxrateprice"), infoEntryRow.get("notaxrateprice")));
        contract.set("originalamount", infoEntryRow.get("notaxrateprice"));
        // Same rate handling as the real estate path: 0.13 is looked up as 13, and with no match
        // avgtaxrate holds 13 and ismultirate is set.
        BigDecimal taxRate = NumberUtil.multiply(infoEntryRow.getBigDecimal("taxrate"), new BigDecimal(100));
        //返回结果为空说明系统无该费率
        DynamicObject bdTaxRate = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id",
                new QFilter[] {new QFilter("taxrate", "=", taxRate)});
        if (bdTaxRate == null) {
            contract.set("avgtaxrate", taxRate);
            contract.set("ismultirate", true);
        } else {
            contract.set("taxrate", bdTaxRate);
        }

        //录入时间取其中标供应商中标报价的分录时间
        contract.set("createtime", infoEntryRow.get("date"));
        //A 暂存
        contract.set("billstatus", "A");
        //支出
        contract.set("paydirection", "out");
        //人民币
        contract.set("stdcurrency", "1");
        contract.set("currency", "1");
        contract.set("creator", RequestContext.get().getUserId());
        //合同类型
        DynamicObject purType = dataEntity.getDynamicObject("bidproject").getDynamicObject("purtype");
        // With no purchase type on the bid project, nothing is saved and nothing is returned to
        // the parent.
        if (purType != null) {
            DynamicObject purTypeObj = BusinessDataServiceHelper.loadSingle(purType.getPkValue(), "npbm_purtype");
            String contractType = getContractType();
            DynamicObject contractTypeObj = purTypeObj.getDynamicObject(contractType);
            // Without a contract type for the current integratetactics, the contract is written
            // directly by SaveServiceHelper rather than the save operation, reported as success
            // and opened.
            if (contractTypeObj == null) {
                SaveServiceHelper.save(new DynamicObject[] {contract});
                Map<Object, Object> returnData = new HashMap<>();
                //回填标段中标供应商
                returnData.put(infoEntryRow.get("sectionname"), infoEntryRow.getDynamicObject("bidsupplier").getPkValue());
                returnData.put(CALLBACKSTATUS, SUCCESS);
                editContract(id, "cont", "ec_out_contract");
                this.getView().returnDataToParent(returnData);
                return;
            }
            contract.set("contracttype", contractTypeObj);
            // With a contract type the save operation runs, and returnDataToParent reports the
            // result and opens the contract only when it succeeded.
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("save", "ec_out_contract", new DynamicObject[] {contract},
                            OperateOption.create());
            returnDataToParent(infoEntryRow, id, operationResult);
        }

    }

    /**
     * 描述: 回传数据至签约面板
     * @param infoEntryRow  DynamicObject 签约信息对象
     * @param contractId    long          合同id
     * @param operationResult   OperationResult 是否成功
     */

    protected void returnDataToParent(DynamicObject infoEntryRow, long contractId, OperationResult operationResult) {
        Map<Object, Object> returnData = new HashMap<>();
        // On success the row's status becomes "S", the section-to-supplier pair and the success
        // status are sent, and the contract is opened as an ec_out_contract in the cont app.
        if (operationResult.isSuccess()) {
            infoEntryRow.set("status", "S");
            returnData.put(infoEntryRow.get("sectionname"), infoEntryRow.getDynamicObject("bidsupplier").getPkValue());
            returnData.put(CALLBACKSTATUS, SUCCESS);
            editContract(contractId, "cont", "ec_out_contract");
        } else {
            returnData.put(CALLBACKSTATUS, "fail");
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuffer splitMsg = new StringBuffer();
            allErrorOrValidateInfo.forEach(e -> {
                String errorMsg = e.getMessage();
                if (!errorMsg.isEmpty()) {
                    // Each non-empty message contributes only the text after its last colon, so
                    // "Field: amount required" adds " amount required"; a message without a colon
                    // is added whole, and parts are joined with no separator.
                    String[] errorMsgInfo = errorMsg.split(":");
                    splitMsg.append(errorMsgInfo[errorMsgInfo.length - 1]);
                }
            });
            returnData.put("errorMessage", splitMsg);
        }
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 描述:合同新开
     * @param curContractId  Object 生成合同Id
     * @param appId   String  应用id
     * @param entityName   String 合同实体
     */
    protected void editContract(Object curContractId, String appId, String entityName) {
        String userId = RequestContext.get().getUserId();
        long orgId = RequestContext.get().getOrgId();
        // Without the QXX0002 permission for this user and the current org in the given app and
        // entity, the method returns silently and the saved contract is simply not opened.
        boolean haspermission =
                PermissionUtil.checkPermission("QXX0002", Long.parseLong(userId), orgId, appId, entityName);
        if (!haspermission) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityName);
        // The form is shown from the parent view in a new main tab, in edit status; the parent
        // stays open after this form closes in afterDoOperation.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(curContractId);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        this.getView().getParentView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is examined.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();// 新值
        Object oldVal = cd.getOldValue(); // 旧值
        // An unchanged non-null value exits early; a null new value never exits here.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        //编辑含税金额，不含税金额等于含税金额/1+税率
        if ("taxrateprice".equals(fieldKey)) {
            EntryGrid infoEntry = this.getControl("signinfoentry");
            DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("signinfoentry");
            // The amount recomputed is on the row index taken from the change set. For example,
            // 109 at rate 0.09 gives 100.
            DynamicObject entryRow = entry.get(cd.getRowIndex());
            // Uses the row's own taxrate, so editing the amount leaves the rate as it is.
            BigDecimal notaxrateprice = NumberUtil.divide(newVal, NumberUtil.add(entryRow.get("taxrate"), 1));
            entryRow.set("notaxrateprice", notaxrateprice);
            // The entry is refreshed so the recomputed amount shows in the grid.
            this.getView().updateView("signinfoentry");
        }
    }

    /**
     * 描述：根据标段设置地产拆分表
     * @param bidProjectId  Object    招采项目id
     * @param sectionId     Object    标段id
     * @param contractId    Object    地产合同id
     * @param decisionBill  DynamicObject    采购决策单
     */
    protected void setCqConplan(Object bidProjectId, Object sectionId, Object contractId, DynamicObject decisionBill) {
        DynamicObjectCollection sectionEntryColl = decisionBill.getDynamicObjectCollection("bidsection");
        String sectionName = null;
        // The section id from the sign row is resolved to a name in the decision; the rebm_project
        // sections are then matched by that name.
        for (DynamicObject sectionEntry : sectionEntryColl) {
            if (sectionId.equals(sectionEntry.getPkValue())) {
                sectionName = sectionEntry.getString("sectionname");
                break;
            }
        }
        // An id not found in the decision ends here, and no contract split is initialised.
        if (null == sectionName) {
            return;
        }

        DynamicObject bidProjectBill = BusinessDataServiceHelper.loadSingle(bidProjectId, "rebm_project");
        DynamicObjectCollection bidSectionEntryColl = bidProjectBill.getDynamicObjectCollection("bidsection");
        final Set<Object> conPlanIdSet = new HashSet<Object>();
        for (DynamicObject bidSectionEntry : bidSectionEntryColl) {
            String bidSetcionName = bidSectionEntry.getString("sectionname");
            // Every project section with that name contributes; cqprogcon pks go into a set, so a
            // plan listed twice is passed once.
            if (sectionName.equals(bidSetcionName)) {
                DynamicObjectCollection projectEntryColl = bidSectionEntry.getDynamicObjectCollection("projectentry");
                for (DynamicObject projectEntry : projectEntryColl) {
                    DynamicObject conPlan = projectEntry.getDynamicObject("cqprogcon");
                    if (null != conPlan) {
                        conPlanIdSet.add(conPlan.getPkValue());
                    }

                }
            }
        }
        // Calls initContractSplitObj reflectively by class name with the contract pk and the plan
        // id set, which may be empty.
        ReMethodUtil.invokeMethod("kd.repc.recos.servicehelper.ReCostSplitServiceHelper", "initContractSplitObj",
                new Object[] {contractId, conPlanIdSet});
    }

    protected String getContractType() {
        String type = "";
        // String.valueOf turns a null parameter into "null", which falls to the default branch.
        String systemParameterValue = String.valueOf(SystemParamHelper.getSystemParameterValue("rebm", null, "integratetactics"));
        // Maps "1", "2" and "3" to the contract type field names read from npbm_purtype; any other
        // value yields an empty name.
        switch (systemParameterValue) {
            case "1":
                type = "contracttype_cq";
                break;
            case "2":
                type = "contracttype";
                break;
            case "3":
                type = "contracttype_ec";
                break;
            default:
                break;
        }
        return type;
    }
}
