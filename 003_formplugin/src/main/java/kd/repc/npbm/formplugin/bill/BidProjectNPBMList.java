/*
 * Customises the bid project list: it sends child forms to their npbm variants and adds checks to
 * three operations. Audit and submit are refused when more than one row is selected. For a single
 * row, the project is loaded and setSupplier runs before the operation continues, promoting
 * potential suppliers to the official suppliers they have become. New is refused when no default
 * purchasing org can be resolved from the app and the selected main orgs. setSupplier saves the
 * project itself, so its changes are stored before the operation runs.
 */
package kd.repc.npbm.formplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.entity.DefaultOrgReg;
import kd.repc.common.util.DefaultOrgUtil;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.formplugin.bill.BidProjectListUI;

public class BidProjectNPBMList extends BidProjectListUI {


    /**
     * Returns a fixed role id string, used as it stands.
     */
    public String getBidAdminRoleID() {
        return "/V6OAY0JH+8R";
    }


    /**
     * Maps base form keys to npbm form ids; other keys give null.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "adjustpromsg":
                return "npbm_adjustpromsg";
            case "projectprocess":
                return "npbm_projectprocess";
            case "announcement":
                return "npbm_announcement";
            case "announcement_preview":
                return "npbm_announcement_preview";
            default:
                return null;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class checks run first; the checks below can still cancel the operation.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "audit")) {
            ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification("审核不允许多选。");
                args.setCancel(true);
                return;
            }
            // With exactly one row, that project is reloaded in full and handed to setSupplier.
            ListSelectedRow data = src.get(0);
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "npbm_project");
            setSupplier(bidProject);
        }

        if (StringUtils.equals(operateKey, "submit")) {
            ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification("提交不允许多选。");
                args.setCancel(true);
                return;
            }
            ListSelectedRow data = src.get(0);
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(), "npbm_project");
            setSupplier(bidProject);
        }
        if(StringUtils.equals(operateKey, "new")){
            String appId = this.getView().getFormShowParameter().getAppId();
            // The default org is resolved from this app, the npbm_project entity and the selected
            // main orgs.
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", "npbm_project", this.getSelectedMainOrgIds());
            Long orgId = DefaultOrgUtil.getListUIDefaultOrg(defaultOrgReg);
            if(orgId == null){
                this.getView().showTipNotification("请先选择一个采购组织。");
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Rewrites each supplier entry whose source is not resm_official_supplier into an
     * official-supplier entry. This happens only when an official supplier links back to it
     * through regsupplier and belongs to the project's org. The project is saved once, with a tip,
     * only if at least one entry changed.
     */
    public void setSupplier(DynamicObject bidProject) {
        DynamicObjectCollection rollSection = bidProject.getDynamicObjectCollection("bidrollsection");
        boolean flag = false;
        DynamicObject org = bidProject.getDynamicObject("org");
        String currentOrgPk = org.getPkValue().toString();

        for (DynamicObject section : rollSection) {
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int i = 0; i < supplierEntry.size(); ++i) {
                    DynamicObject supplier = (DynamicObject) supplierEntry.get(i);
                    Object source = supplier.get("suppliersource");
                    DynamicObject sup = supplier.getDynamicObject("suppliername");
                    if (!"resm_official_supplier".equals(source) && sup != null) {
                        // Only the first official supplier found for the registered one is
                        // considered.
                        DynamicObject[] sups = BusinessDataServiceHelper.load("resm_official_supplier", "id,createorg,entry_org,entry_org.belongorg", new QFilter[]{new QFilter("regsupplier.id", "=", sup.getPkValue())});
                        if (sups != null && sups.length > 0) {
                            DynamicObject offSup = sups[0];
                            String createOrgPk = ((DynamicObject) offSup.get("createorg")).getPkValue().toString();
                            boolean matched = false;
                            // A supplier created by the project's org matches straight away; the
                            // entry_org check below runs only otherwise.
                            if (createOrgPk.equals(currentOrgPk)) {
                                matched = true;
                            } else {
                                DynamicObjectCollection entryOrgCollection = offSup.getDynamicObjectCollection("entry_org");
                                if (!CollectionUtils.isEmpty(entryOrgCollection)) {
                                    // 正式供应商的使用组织中包含当前组织也视为匹配
                                    for (DynamicObject entryOrg : entryOrgCollection) {
                                        String belongOrgPk = entryOrg.getDynamicObject("belongorg").getPkValue().toString();
                                        if (currentOrgPk.equals(belongOrgPk)) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (matched) {
                                // Both suppliername and supplier point at the official record.
                                // supplierstatistic takes the id of its statistic record from the
                                // entity named by the app id plus _supplierstatistic, and the
                                // entry is flagged isnew and isfromproject.
                                supplier.set("suppliersource", "resm_official_supplier");
                                supplier.set("suppliername", offSup);
                                supplier.set("supplier", offSup);
                                ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
                                String appId = this.getModel().getDataEntityType().getAppId();
                                DynamicObject supplierStatistic = suppStatService.getSupplierStatistic((Long) offSup.getPkValue(), appId + "_supplierstatistic");
                                supplier.set("supplierstatistic", supplierStatistic.get("id"));
                                supplier.set("isnew", true);
                                supplier.set("isfromproject", true);
                                flag = true;
                            }
                        }
                    }
                }
            }
        }
        // Nothing is saved when no entry matched, so an unchanged project is not written back.
        if (flag == true) {
            SaveServiceHelper.save(new DynamicObject[]{bidProject});
            this.getView().showTipNotification("该立项单中的潜在供应商已审查通过，成为正式供应商");
        }
    }
}
