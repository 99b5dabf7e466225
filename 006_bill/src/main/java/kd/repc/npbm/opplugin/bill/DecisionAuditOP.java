/*
 * After a decision bill is audited or unaudited, this walks each bid section's supplier entries.
 * For every recommended supplier it loads the matching official supplier record and sets
 * teamworkstatus on all of that record's org group rows. Audit always writes "1". Unaudit writes
 * "0" only when a query finds no audited decision bill that still references the supplier. Every
 * supplier entry, recommended or not, then has its service org refreshed through
 * SupplierServiceOrgUtil using the bill's org.
 */
package kd.repc.npbm.opplugin.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.util.resm.SupplierServiceOrgUtil;

public class DecisionAuditOP extends AbstractOperationServicePlugIn {
    private static final String ENTITY_TYPE_ID = "npbm_decision";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys added here are loaded into the data entities handed to
        // afterExecuteOperationTransaction, which reads the bid section entry, its supplier entry
        // and the supplier reference.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("supplierentry");
        fieldKeys.add("bidsection");
        fieldKeys.add("supplier");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        BizLog.log(">>> enter into DecisionAuditOP！");
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any other operation key falls through without touching supplier data.
        if ("audit".equals(operationKey)|| "unaudit".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
                for (DynamicObject dynamicObject : bidsection) {
                    DynamicObjectCollection supplierentry = dynamicObject.getDynamicObjectCollection("supplierentry");
                    // A null or empty supplier entry skips the whole section, including the
                    // service-org refresh below.
                    if(null != supplierentry && supplierentry.size() > 0) {
                        for (DynamicObject sup : supplierentry) {
                            Boolean isRecommended = sup.getBoolean("isrecommended");
                            if (isRecommended) {
                                DynamicObject supplier = sup.getDynamicObject("supplier");
                                // The official supplier is loaded by the same primary key as the
                                // supplier referenced on the row, so both records are expected to
                                // share that key.
                                DynamicObject resm_official_supplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "resm_official_supplier");
                                if("audit".equals(operationKey)){
                                    BizLog.log(">>> audit operation！resm_official_supplier=" + resm_official_supplier.get("name"));
                                    DynamicObjectCollection entry_org = resm_official_supplier.getDynamicObjectCollection("entry_org");
                                    for (DynamicObject object : entry_org) {
                                        DynamicObjectCollection entry_org_group = object.getDynamicObjectCollection("entry_org_group");
                                        if(null != entry_org_group && entry_org_group.size() > 0){
                                            for (DynamicObject entry : entry_org_group) {
                                                BizLog.log(">>> set teamworkstatus.");
                                                entry.set("teamworkstatus","1");
                                            }
                                        }
                                        BizLog.log(">>> save official_supplier.");
                                        // This save runs once per org row, after that row's group
                                        // rows are set, and the record is saved again after the
                                        // audit/unaudit branch.
                                        SaveServiceHelper.save(new DynamicObject[]{resm_official_supplier});
                                    }
                                }else{
                                    BizLog.log(">>> unaudit operation！");
                                    // The filter matches the supplier in any supplier entry of any
                                    // bid section, whether that row is recommended or not.
                                    // Combined with the entity type and status "C", it finds the
                                    // audited decision bills still naming the supplier.
                                    QFilter qFilter = new QFilter("bidsection.supplierentry.supplier","=",resm_official_supplier.getPkValue());
                                    QFilter qFilter1 = new QFilter("EntityTypeId","=",ENTITY_TYPE_ID);
                                    QFilter qFilter2 = new QFilter("billstatus","=", "C");
                                    DynamicObjectCollection rebm_decisions = QueryServiceHelper.query(ENTITY_TYPE_ID,"id,bidproject.name",new QFilter[]{qFilter,qFilter1,qFilter2});
                                    // The status is reset to "0" only when no audited ("C")
                                    // decision bill still lists this supplier. With one or
                                    // more matches the org group rows are left as they are.
                                    if(null != rebm_decisions && rebm_decisions.size() == 0){
                                        DynamicObjectCollection entry_org = resm_official_supplier.getDynamicObjectCollection("entry_org");
                                        for (DynamicObject object : entry_org) {
                                            DynamicObjectCollection entry_org_group = object.getDynamicObjectCollection("entry_org_group");
                                            if(null != entry_org_group && entry_org_group.size() > 0){
                                                for (DynamicObject entry : entry_org_group) {
                                                    entry.set("teamworkstatus","0");
                                                }
                                            }
                                        }
                                    }
                                }
                                // Saves the official supplier on both paths, including an unaudit
                                // where matches were found and no row was changed.
                                SaveServiceHelper.save(new DynamicObject[]{resm_official_supplier});
                            }
                            // Runs for each supplier entry regardless of isrecommended, passing
                            // the bill's org key and the row's supplier key.
                            SupplierServiceOrgUtil.updateServiceOrg(dataEntity.getDynamicObject("org").getPkValue(), sup.getDynamicObject("supplier").getPkValue(), null, "resm_official_supplier");
                        }
                    }
                }
            }
        }
    }
}
